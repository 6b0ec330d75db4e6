/*
 * Shows the settings screen as a preference activity whose headers come from an XML resource, with
 * an up arrow in the action bar. Headers are laid out in two panes only on extra large screens.
 * Only three fragment classes may be opened from them. The volume keys are tied to the audio
 * stream chosen for speech, so users adjust speech loudness while changing settings.
 */
package au.com.welberel.readtext2me;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import au.com.welberel.readtext2me.ui.GeneralSettingsFragment;
import au.com.welberel.readtext2me.ui.SettingsFragment;
import au.com.welberel.readtext2me.ui.SmsSettingsFragment;
import au.com.welberel.readtext2me.ui.utils.DisplayUtils;
import au.com.welberel.readtext2me.utils.PreferencesUtils;

import java.util.List;

public class SettingsActivity extends AppCompatPreferenceActivity {
    private static boolean isXLargeTablet() {
        // An extra large screen, and that alone, turns on the two-pane header layout.
        return DisplayUtils.getScreenLayoutSize() >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // The stream flag is read from preferences, so the volume keys act on the same stream the
        // speech output is played on.
        setVolumeControlStream(PreferencesUtils.getSpeechAudioChannelFlag(this));
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Any item but the up arrow goes to the base class; the up arrow behaves exactly like Back
        // and is reported as consumed.
        if (item.getItemId() != android.R.id.home) {
            return super.onMenuItemSelected(featureId, item);
        }
        super.onBackPressed();
        return true;
    }

    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Allow-list of fragment classes the headers may launch; for any other class name this
        // returns false, and the framework then refuses to instantiate it.
        return SettingsFragment.class.getName().equals(fragmentName) || GeneralSettingsFragment.class.getName().equals(fragmentName) || SmsSettingsFragment.class.getName().equals(fragmentName);
    }
}
