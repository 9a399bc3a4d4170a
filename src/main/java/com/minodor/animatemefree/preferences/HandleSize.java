/*
 * Stores a float handle size. A click opens a size dialog, given the handle color from `Settings`,
 * and persists the chosen size. The initial value is restored from storage, or taken from the
 * default and persisted.
 */
package com.minodor.animatemefree.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.minodor.animatemefree.activities.Settings;
import com.minodor.animatemefree.dialogs.Dialogs;

public class HandleSize extends Preference {
	float size;

	public HandleSize(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		super.onClick();
		int color = Settings.getHandleColor(getContext());
		Dialogs.selectHandleSize(getContext(), new Dialogs.HandleSizeSelected() {
			@Override
			public void onSizeSelected(float chosen_size) {
				persistFloat(chosen_size);
			}
		}, color);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue){
			size = getPersistedFloat(0.21f);
		}
		else{
			// Needs a Float default; a null `defaultValue` throws when unboxed.
			size = (Float)defaultValue;
			persistFloat(size);
		}
	}
}
