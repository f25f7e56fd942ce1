package bos.consoar.imagestitch.ui.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import bos.consoar.fi.R;

/**
 * The options that AppSettings reads, written to the preferences file it opens.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("bos.consoar.imagestitch_preferences");
        addPreferencesFromResource(R.xml.preferences);
    }
}
