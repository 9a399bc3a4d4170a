/*
 * Rendering contract for figure parts: a main pass with a ghostly flag, plus an overlay pass.
 */
package com.minodor.animatemefree.structure.figure;

import com.minodor.animatemefree.rendering.RenderCalls;

public interface IRender {
    public abstract void render(RenderCalls renderCalls, boolean ghostly);
    public void renderOverlay(RenderCalls renderCalls);
}
