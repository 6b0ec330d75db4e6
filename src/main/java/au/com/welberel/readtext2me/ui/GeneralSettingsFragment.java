/*
 * Loads the general settings screen and ties its diagnostics switch to the diagnostics log.
 * Turning the switch off clears the log at once. Turning it on first checks the external storage
 * write permission through the base class. If the permission must be requested, the change is
 * refused. When the grant arrives, onRequestPermissionsResult has the base class store the switch
 * as on and reload the screen, then starts the log.
 */
package au.com.welberel.readtext2me.ui;

import android.Manifest;
import android.os.Bundle;
import android.preference.Preference;
import android.support.annotation.NonNull;

import au.com.welberel.readtext2me.R;
import au.com.welberel.readtext2me.utils.LogUtils;

/**
 * Settings screen for when and how messages are spoken, the translations and the diagnostics log.
 */
public class GeneralSettingsFragment extends SettingsFragment {

    /**
     * Marks this fragment's storage permission request so its answer can be told apart; any other
     * request code goes to the base class.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 130;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_general);
        // Listeners are attached only after the screen is loaded, since findPreference finds
        // nothing before then.
        prepareChangeListeners();
    }

    @Override
    protected void prepareChangeListeners() {
        Preference preference = findPreference("diagnostics");
        // The guard lets the screen load even if the resource has no diagnostics switch.
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(boolean) newValue) {
                        LogUtils.clearDiagnostics(getActivity());
                        return true;
                    }
                    // The log is written to external storage, so it starts only with that
                    // permission; a grant that comes later starts it in onRequestPermissionsResult.
                    if (!checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.pref_permissions_diagnostics, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION)) {
                        // Returning false leaves the switch off while the permission dialog is
                        // showing.
                        return false;
                    }
                    LogUtils.startDiagnostics(getActivity());
                    return true;
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION) {
            // True only when every requested permission was granted; a denial leaves the switch
            // off and the log stopped.
            if (updatePreferenceAfterPermissionsGranted("diagnostics", grantResults, R.xml.pref_general)) {
                LogUtils.startDiagnostics(getActivity());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
