/*
 * Stores a color int. A click opens a color dialog and persists the choice. The initial value is
 * restored from storage, or taken from the default and persisted.
 */
package com.minodor.animatemefree.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.minodor.animatemefree.dialogs.Dialogs;

public class Color extends Preference {
	int color;

	public Color(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		super.onClick();
		Dialogs.selectColor(getContext(), new Dialogs.OnColorSelected() {
			@Override
			public void onColorSelected(int chosen_color) {
				color = chosen_color;
				persistInt(color);
			}
		});
	}


	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue){
			color = getPersistedInt(0xffff0000);
		}
		else{
			// Needs an Integer default; a null `defaultValue` throws when unboxed.
			color = (Integer)defaultValue;
			persistInt(color);
		}
	}
}
