package com.valvania.lan.scanner.main;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valvania.lan.scanner.R;

/**
 * The settings that the app reads (night_mode, disabled_notification) and the report mail.
 */
public class ActivitySettings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
