/*
 * Captures a figure's transform states through execute and replays them later, each stored state
 * restoring its own transform.
 */
package com.minodor.animatemefree.structure.figure;

import com.minodor.animatemefree.structure.segments.Transform;

import java.util.ArrayList;
import java.util.List;

public class FigureState {
    private FigureState() {
    }

    public static FigureState create(Figure f) {
        final FigureState fs = new FigureState();

        // Entries keep the order in which execute supplies transforms.
        f.execute(new Transform.IExecutor() {
            @Override
            public boolean execute(Transform t) {
                fs.states.add(t.getState());
                return false;
            }
        });

        return fs;
    }

    public void apply(Figure target) {
        for (Transform.State s : states) {
            s.apply();
        }
    }

    List<Transform.State> states = new ArrayList<Transform.State>();
}
