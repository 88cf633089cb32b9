/*
 * Tests the two settings screens against the "Save_settings" preferences. ExtraSettingActivity
 * must load its checkboxes from the stored flags. Its save button must store the four flags and
 * close the screen, and its cancel button must close the screen without storing.
 * PasswordSettingActivity must store the four digits as one string with each empty field as 0. Its
 * save button keeps the screen open, and its close button stores nothing.
 */
package com.gardeno.jojo.smartstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Save_settings", Context.MODE_PRIVATE);
    }

    @Test
    public void extraSettingsLoadSaveAndCancel() {
        // Stored before the screen is built, so the lamp box must load already checked.
        prefs.edit().putBoolean("auto_lamp_enabled", true).commit();
        ExtraSettingActivity screen = Robolectric.buildActivity(ExtraSettingActivity.class).setup().get();
        assertTrue(((CheckBox) screen.findViewById(R.id.check_autolamp)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.check_autostart)).isChecked());
        ((CheckBox) screen.findViewById(R.id.check_autostart)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.check_autoconnection)).setChecked(true);
        screen.findViewById(R.id.btn_extrasettingsave).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(prefs.getBoolean("auto_start_enabled", false));
        assertTrue(prefs.getBoolean("auto_lamp_enabled", false));
        assertTrue(prefs.getBoolean("auto_connection_enabled", false));
        // Read with a default of true, so false proves that save wrote the unchecked unlock box.
        assertFalse(prefs.getBoolean("auto_unlock_enabled", true));

        screen = Robolectric.buildActivity(ExtraSettingActivity.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.check_autostart)).setChecked(false);
        // Cancel closes the screen without saving, so the start flag keeps the true stored by the
        // first save.
        screen.findViewById(R.id.btn_extracancel).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(prefs.getBoolean("auto_start_enabled", false));
    }

    /**
     * Fills the four digit fields in order. An empty string leaves a field blank.
     */
    private static void type(PasswordSettingActivity screen, String... digits) {
        int[] fields = {R.id.txtPassword1_1, R.id.txtPassword1_2, R.id.txtPassword1_3, R.id.txtPassword1_4};
        for (int i = 0; i < fields.length; i++) ((EditText) screen.findViewById(fields[i])).setText(digits[i]);
    }

    @Test
    public void passwordSaveFillsEmptyFieldsAndCloseSavesNothing() {
        PasswordSettingActivity screen = Robolectric.buildActivity(PasswordSettingActivity.class).setup().get();
        // "1", "", "3", "" is expected to be stored as "1030".
        type(screen, "1", "", "3", "");
        screen.findViewById(R.id.pass_save_button).performClick();
        assertEquals("1030", prefs.getString("password_save", null));
        // Save keeps the screen open.
        assertFalse(screen.isFinishing());

        type(screen, "9", "9", "9", "9");
        screen.findViewById(R.id.pass_close_button).performClick();
        assertTrue(screen.isFinishing());
        // Close finishes the screen and leaves the stored "1030" unchanged, even though "9999" was
        // typed.
        assertEquals("1030", prefs.getString("password_save", null));
    }
}
