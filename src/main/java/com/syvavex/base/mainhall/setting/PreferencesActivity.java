/*
 * A single check box bound to the allowUndo setting. It starts from the stored value, and each
 * toggle writes the new value straight back with no separate save step.
 */
package com.syvavex.base.mainhall.setting;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.syvavex.base.R;
import com.syvavex.base.data.preferences.SettingPreferences;

/** The user's settings: whether cards laid to the crib may be dragged back. */
public class PreferencesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SettingPreferences settings = SettingPreferences.Companion.getInstance();
        CheckBox allowUndo = new CheckBox(this);
        allowUndo.setText(R.string.prefs_allow_undo);
        allowUndo.setChecked(settings.getAllowUndo());
        // The listener is attached after setChecked, so showing the stored value does not write it
        // back.
        allowUndo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setAllowUndo(isChecked);
            }
        });
        setContentView(allowUndo);
    }
}
