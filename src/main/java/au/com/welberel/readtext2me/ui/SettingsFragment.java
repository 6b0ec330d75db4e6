package au.com.welberel.readtext2me.ui;

import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import au.com.welberel.readtext2me.utils.LogUtils;
import au.com.welberel.readtext2me.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the settings screens: asks for the runtime permissions a switch needs, and once they
 * are granted turns the switch on and reloads the screen.
 */
public abstract class SettingsFragment extends PreferenceFragment {

    private static final String LOG_TAG = "SettingsFragment";

    /**
     * Sets the listeners of the screen's preferences; called again whenever the screen is
     * reloaded.
     */
    protected abstract void prepareChangeListeners();

    /**
     * True when the permission is already held. Otherwise it is requested (with its rationale
     * shown where the user refused it before) and the answer arrives in
     * onRequestPermissionsResult under requestCode.
     */
    protected boolean checkPermissions(String permission, int rationaleResId, int requestCode) {
        return checkMultiplePermissions(new String[] { permission }, new int[] { rationaleResId }, requestCode);
    }

    /**
     * As checkPermissions, for several permissions with their rationales in the same order.
     */
    protected boolean checkMultiplePermissions(String[] permissions, int[] rationaleResIds, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        List<String> missingPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permissions[i]);
                if (shouldShowRequestPermissionRationale(permissions[i])) {
                    Toast.makeText(getActivity(), rationaleResIds[i], Toast.LENGTH_LONG).show();
                }
            }
        }
        if (missingPermissions.isEmpty()) {
            return true;
        }
        requestPermissions(missingPermissions.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * When every permission asked for was granted, the switch under key is stored as on and the
     * screen is reloaded from preferencesResId so that it shows it.
     */
    protected boolean updatePreferenceAfterPermissionsGranted(String key, int[] grantResults, int preferencesResId) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        getPreferenceManager().getSharedPreferences().edit().putBoolean(key, true).apply();
        getPreferenceScreen().removeAll();
        addPreferencesFromResource(preferencesResId);
        prepareChangeListeners();
        return true;
    }

    protected boolean updatePreferenceAfterMultiplePermissionsGranted(String key, String[] permissions, int[] grantResults, int preferencesResId) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                LogUtils.i(LOG_TAG, "Permission denied: " + permissions[i]);
            }
        }
        return updatePreferenceAfterPermissionsGranted(key, grantResults, preferencesResId);
    }

    protected void unregisterBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ignore) {
        }
    }

    protected boolean doesDeviceSupportVoiceRecognition() {
        return PreferencesUtils.supportVoiceRecognition(getActivity());
    }
}
