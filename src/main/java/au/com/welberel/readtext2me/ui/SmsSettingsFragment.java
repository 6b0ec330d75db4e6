/*
 * Shows the SMS and MMS reading settings screen and keeps it consistent with permissions, premium
 * status and Bluetooth headset state. onCreate loads the preference XML, attaches change listeners
 * and fills in the computed summaries. Switches that need runtime permissions ask for them with
 * request codes, and onRequestPermissionsResult routes each answer back to the matching preference
 * key and then refreshes the summaries. A headset profile proxy, obtained asynchronously in
 * onActivityCreated, supplies the device list and connection states. A broadcast receiver
 * registered while that proxy is connected keeps the Bluetooth summaries current until
 * onServiceDisconnected or onDestroy unregisters it.
 */
package au.com.welberel.readtext2me.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import au.com.welberel.readtext2me.MainActivity;
import au.com.welberel.readtext2me.R;
import au.com.welberel.readtext2me.utils.CollectionUtils;
import au.com.welberel.readtext2me.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class SmsSettingsFragment extends SettingsFragment {

    /**
     * Each request code ties a permission answer in onRequestPermissionsResult back to one
     * preference key, so the values must stay distinct from each other and from codes the
     * superclass handles in its default branch.
     */
    private static final int REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSION = 124;
    private static final int REQUEST_CODE_ASK_RECORD_AUDIO_AND_SEND_SMS_PERMISSIONS = 127;
    private static final int REQUEST_CODE_READ_SMS_PERMISSION = 126;
    private static final int REQUEST_CODE_READ_MMS_PERMISSION = 128;
    private static final int REQUEST_CODE_SEND_SMS_WORKAROUND_PERMISSION = 129;

    /**
     * Default adapter captured in onActivityCreated; it stays null on devices without Bluetooth,
     * and onDestroy then skips all Bluetooth cleanup.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Headset profile proxy, set only by the service listener once the system connects it and
     * cleared on disconnect. Until then the device list holds only the all-devices entry and
     * device summaries show no devices.
     */
    private BluetoothHeadset bluetoothHeadset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_sms);
        // Listeners are attached before the summaries are filled in, and both need the preferences
        // that addPreferencesFromResource has just inflated.
        prepareChangeListeners();
        updateDynamicSummaries();
    }

    @Override
    protected void prepareChangeListeners() {
        Preference preference = findPreference("sms_prompt");
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Turning a switch off never needs checks, so it is accepted at once; the cast
                    // assumes the preference delivers a Boolean.
                    if (!(boolean) newValue) {
                        return true;
                    }
                    if (!doesDeviceSupportVoiceRecognition()) {
                        String deviceSpeechNotSupported = getString(R.string.speech_not_supported);
                        CharSequence summary = preference.getSummary();
                        // The toast is shown only when the summary does not yet hold the
                        // not-supported text, so repeated taps on an unsupported device change the
                        // summary once and show the toast once.
                        if (!deviceSpeechNotSupported.equals(summary != null ? summary.toString() : null)) {
                            Toast.makeText(getActivity(), deviceSpeechNotSupported, Toast.LENGTH_SHORT).show();
                            preference.setSummary(deviceSpeechNotSupported);
                        }
                        // Returning false rejects the change, so the switch stays off.
                        return false;
                    }
                    // The boolean from checkPermissions decides whether the switch turns on now;
                    // if a request goes out, its answer arrives in onRequestPermissionsResult
                    // under REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSION.
                    return checkPermissions(Manifest.permission.RECORD_AUDIO, R.string.pref_permissions_prompt_to_read_new, REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSION);
                }
            });
        }

        preference = findPreference("sms_bluetooth");
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    updateBluetoothSummary();
                    return true;
                }
            });
        }

        preference = findPreference("sms_reply");
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(boolean) newValue) {
                        return true;
                    }
                    // Replying is a premium feature: without the upgrade the change is rejected
                    // even when no view exists to host the Snackbar.
                    if (!PreferencesUtils.userHasPremiumUpgrade(getActivity())) {
                        if (getView() != null) {
                            Snackbar snackbar = Snackbar.make(getView(), R.string.pref_sms_reply_requires_premium, Snackbar.LENGTH_LONG);
                            // The Snackbar action opens the About screen through
                            // accessAboutListener.
                            snackbar.setAction("About", accessAboutListener);
                            snackbar.show();
                        }

                        return false;
                    }
                    // Both SEND_SMS and RECORD_AUDIO are requested together, with one explanation
                    // string per permission at the same index.
                    return checkMultiplePermissions(
                            new String[] { Manifest.permission.SEND_SMS, Manifest.permission.RECORD_AUDIO },
                            new int[] { R.string.pref_permissions_sms_reply, R.string.pref_permissions_prompt_to_read_new },
                            REQUEST_CODE_ASK_RECORD_AUDIO_AND_SEND_SMS_PERMISSIONS);
                }
            });
        }

        preference = findPreference("sms_reply_workaround");
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(boolean) newValue) {
                        return true;
                    }
                    // The same premium gate as sms_reply, but it asks for READ_PHONE_STATE under
                    // its own request code.
                    if (!PreferencesUtils.userHasPremiumUpgrade(getActivity())) {
                        if (getView() != null) {
                            Snackbar snackbar = Snackbar.make(getView(), R.string.pref_sms_reply_requires_premium, Snackbar.LENGTH_LONG);
                            snackbar.setAction("About", accessAboutListener);
                            snackbar.show();
                        }

                        return false;
                    }
                    return checkPermissions(Manifest.permission.READ_PHONE_STATE, R.string.pref_permissions_sms_reply_workaround, REQUEST_CODE_SEND_SMS_WORKAROUND_PERMISSION);
                }
            });
        }

        preference = findPreference("sms_new_messages");
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(boolean) newValue) {
                        return true;
                    }
                    // SMS reading needs READ_SMS and RECEIVE_SMS; the MMS switch below reuses
                    // READ_SMS with RECEIVE_MMS under a different request code, so each answer
                    // updates the right switch.
                    return checkMultiplePermissions(
                            new String[] { Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS },
                            new int[] { R.string.pref_permissions_read_sms, R.string.pref_permissions_receive_sms },
                            REQUEST_CODE_READ_SMS_PERMISSION);
                }
            });
        }

        preference = findPreference("mms_new_messages");
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(boolean) newValue) {
                        return true;
                    }
                    return checkMultiplePermissions(
                            new String[] { Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_MMS },
                            new int[] { R.string.pref_permissions_read_sms, R.string.pref_permissions_receive_mms },
                            REQUEST_CODE_READ_MMS_PERMISSION);
                }
            });
        }

        NumberPickerPreference np = (NumberPickerPreference) findPreference("sms_prompt_retries");
        if (np != null) {
            np.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is parsed from its string form; a value that is not an integer
                    // would throw NumberFormatException here.
                    updateSmsRetriesCountSummary(Integer.valueOf(newValue.toString()));
                    return true;
                }
            });
        }

        MultiSelectListPreference multiPref = (MultiSelectListPreference) findPreference("sms_bluetooth_devices");
        if (multiPref != null) {
            multiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new selection is passed in directly because the stored values are not
                    // yet updated while the listener runs.
                    updateBluetoothDeviceSummaryWithValues(preference, (Set<String>) newValue);
                    return true;
                }
            });
        }

        EditTextPreference ep = (EditTextPreference) findPreference("sms_prompt_message");
        if (ep != null) {
            ep.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A null new value makes the summary helper fall back to the preference's
                    // current text.
                    updateSmsPromptMessageSummary(newValue != null ? newValue.toString() : null);
                    return true;
                }
            });
        }

        ep = (EditTextPreference) findPreference("sms_reply_prompt");
        if (ep != null) {
            ep.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    updateSmsReplyPromptMessageSummary(newValue != null ? newValue.toString() : null);
                    return true;
                }
            });
        }
    }

    private void updateDynamicSummaries() {
        updateBluetoothSummary();
        // -1 tells updateSmsRetriesCountSummary to read the stored picker value instead of using a
        // new one.
        updateSmsRetriesCountSummary(-1);
        // When this runs from onCreate the headset proxy is usually not connected yet, so the list
        // gets only the all-devices entry; onServiceConnected rebuilds it.
        buildBluetoothHeadsetDeviceList(getBluetoothDeviceList());
        updateSmsPromptMessageSummary(PreferencesUtils.getSmsPromptMessage(getActivity().getApplicationContext()));
        updateSmsReplyPromptMessageSummary(PreferencesUtils.getSmsReplyPromptMessage(getActivity().getApplicationContext()));
        updateAutoResponsesSummary();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // The proxy arrives later through bluetoothHeadsetProfileListener, not as a return
            // value.
            bluetoothAdapter.getProfileProxy(getActivity(), bluetoothHeadsetProfileListener, BluetoothProfile.HEADSET);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is registered only after the proxy connects, so it is unregistered and the
        // proxy closed only when both adapter and proxy exist.
        if (bluetoothAdapter != null && bluetoothHeadset != null) {
            unregisterBroadcastReceiver(headsetBroadcastReceiver);
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        }
    }

    private void updateSmsRetriesCountSummary(int newValue) {
        NumberPickerPreference np = (NumberPickerPreference) findPreference("sms_prompt_retries");
        if (np != null) {
            // With -1 the summary shows the picker's current value; for a change, the listener
            // passes the new value because the stored one has not yet been updated.
            np.setSummary(getString(R.string.pref_description_prompt_retries, newValue == -1 ? np.getValue() : newValue));
        }
    }

    private void updateSmsPromptMessageSummary(String newValue) {
        EditTextPreference ep = (EditTextPreference) findPreference("sms_prompt_message");
        if (ep != null) {
            // A null argument means no change is in progress, so the stored text is used; empty
            // text is shown as the default spoken prompt.
            if (newValue == null) {
                newValue = ep.getText();
            }
            ep.setSummary(getString(R.string.pref_description_prompt_message, TextUtils.isEmpty(newValue) ? getString(R.string.speech_prompt_for_message) : newValue));
        }
    }

    private void updateSmsReplyPromptMessageSummary(String newValue) {
        EditTextPreference ep = (EditTextPreference) findPreference("sms_reply_prompt");
        if (ep != null) {
            // Same fallback as the prompt message: null reads the stored text, and empty shows the
            // default reply prompt.
            if (newValue == null) {
                newValue = ep.getText();
            }
            ep.setSummary(getString(R.string.pref_description_sms_reply_prompt_message, TextUtils.isEmpty(newValue) ? getString(R.string.speech_reply_to_message) : newValue));
        }
    }

    private void updateAutoResponsesSummary() {
        Preference preference = findPreference("sms_auto_replies");
        if (preference != null) {
            // Both stored lists are comma-separated strings, formatted for display before being
            // placed into the summary template.
            String predefinedResponseList = formatPromptList(PreferencesUtils.getSendAutoResponsePromptList(getActivity()));
            String customResponseList = formatPromptList(PreferencesUtils.getSendCustomResponsePromptList(getActivity()));

            preference.setSummary(getString(R.string.pref_auto_responses_summary, customResponseList, predefinedResponseList));
        }
    }

    /**
     * Joins a comma-separated list into quoted readable text, with the localized separator word
     * before the last item. For "Yes,No,Later" the loop gives 'Yes', then ", 'No'", then the
     * separator and 'Later'. One item gives just 'Yes', and an empty string gives ''. The argument
     * must not be null.
     */
    private String formatPromptList(String autoResponseList) {
        List<String> parts = Arrays.asList(autoResponseList.split(","));

        // The input length is only a starting capacity; quotes and separators make the result
        // longer.
        StringBuilder formatedList = new StringBuilder(autoResponseList.length());
        for (int i = 0; i < parts.size(); i++) {
            if (i != 0) {
                // Middle items get a comma; only the last item, when there are at least two, gets
                // the separator word.
                if (i != parts.size() - 1) {
                    formatedList.append(", ");
                }
                else {
                    formatedList.append(' ')
                            .append(getString(R.string.pref_auto_responses_summary_word_separator))
                            .append(' ');
                }
            }

            formatedList.append('\'')
                    .append(parts.get(i))
                    .append('\'');
        }

        return formatedList.toString();
    }

    private void updateBluetoothSummary() {
        Preference preference = findPreference("sms_bluetooth");
        if (preference != null) {
            // A fresh default adapter is used here rather than the field, which may not be set yet
            // when onCreate calls this; with no adapter the summary stays unchanged.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                // The summary reports the headset profile's overall connection state, with
                // unmatched states shown as unknown by getConnectionState.
                preference.setSummary(
                        getString(R.string.pref_description_sms_requires_bluetooth,
                                getConnectionState(bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET))));
            }
        }
    }

    private void updateBluetoothDeviceSummary() {
        MultiSelectListPreference multiPref = (MultiSelectListPreference) findPreference("sms_bluetooth_devices");
        if (multiPref != null) {
            // Reads the saved selection, for refreshes that happen outside a change listener.
            updateBluetoothDeviceSummaryWithValues(multiPref, multiPref.getValues());
        }
    }

    private void updateBluetoothDeviceSummaryWithValues(Preference pref, Set<String> values) {
        if (pref != null) {
            StringBuilder summaryText = new StringBuilder(getString(R.string.pref_description_sms_bluetooth_devices));

            // When PreferencesUtils.isAnyBluetoothDeviceAllowed accepts the set, only the
            // any-device text is added and no per-device lines are listed.
            if (PreferencesUtils.isAnyBluetoothDeviceAllowed(values)) {
                summaryText.append(getString(R.string.pref_description_sms_bluetooth_devices_any_device));
            }
            else if (bluetoothHeadset != null) {
                // All four connection states are requested, so paired headsets appear whether
                // connected or not.
                List<BluetoothDevice> devices = bluetoothHeadset.getDevicesMatchingConnectionStates(
                        new int[] {
                                BluetoothProfile.STATE_CONNECTED,
                                BluetoothProfile.STATE_CONNECTING,
                                BluetoothProfile.STATE_DISCONNECTED,
                                BluetoothProfile.STATE_DISCONNECTING
                        });

                // For each saved address, the first headset device with that address adds a line
                // with its name and current state; saved addresses with no matching device add
                // nothing. Without a proxy only the base text remains.
                for (String address : values) {
                    for (BluetoothDevice device : devices) {
                        if (address.equals(device.getAddress())) {
                            summaryText.append("\n\t")
                                    .append(device.getName())
                                    .append(" - ")
                                    .append(getConnectionState(bluetoothHeadset.getConnectionState(device)));
                            break;
                        }
                    }
                }
            }

            pref.setSummary(summaryText.toString());
        }
    }

    /**
     * Builds parallel entry and value arrays for the multi-select list; position 0 is always the
     * all-devices entry with an empty-string value.
     */
    private void buildBluetoothHeadsetDeviceList(List<BluetoothDevice> deviceList) {
        MultiSelectListPreference multiPref = (MultiSelectListPreference) findPreference("sms_bluetooth_devices");
        if (multiPref != null) {
            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();
            keys.add(getString(R.string.pref_sms_bluetooth_all_devices));
            values.add("");

            // A null or empty list, as returned while no proxy is connected, leaves only the
            // all-devices entry.
            if (!CollectionUtils.isEmpty(deviceList)) {
                    for (BluetoothDevice device : deviceList) {
                        // Null devices are skipped in both lists together, so names and addresses
                        // stay at matching indexes.
                        if (device != null) {
                            keys.add(device.getName());
                            values.add(device.getAddress());
                        }
                    }
            }

            multiPref.setEntries(keys.toArray(new CharSequence[0]));
            multiPref.setEntryValues(values.toArray(new CharSequence[0]));
            // The summary is refreshed after the entries change because it depends on which saved
            // addresses match a known device.
            updateBluetoothDeviceSummary();
        }
    }

    private List<BluetoothDevice> getBluetoothDeviceList() {
        if (bluetoothHeadset != null) {
            // Same four states as the summary lookup, so the selectable list and the summary see
            // the same devices.
            return bluetoothHeadset.getDevicesMatchingConnectionStates(
                    new int[] {
                            BluetoothProfile.STATE_CONNECTED,
                            BluetoothProfile.STATE_CONNECTING,
                            BluetoothProfile.STATE_DISCONNECTED,
                            BluetoothProfile.STATE_DISCONNECTING
                    });
        }
        return null;
    }

    /**
     * Maps a BluetoothProfile connection state to display text; any other value, such as a state
     * this switch does not list, shows as unknown.
     */
    private String getConnectionState(int state) {
        String stateText;
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                stateText = getString(R.string.pref_bluetooth_status_connected);
                break;

            case BluetoothProfile.STATE_CONNECTING:
                stateText = getString(R.string.pref_bluetooth_status_connecting);
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                stateText = getString(R.string.pref_bluetooth_status_disconnected);
                break;

            case BluetoothProfile.STATE_DISCONNECTING:
                stateText = getString(R.string.pref_bluetooth_status_disconnecting);
                break;

            default:
                stateText = getString(R.string.pref_bluetooth_status_unknown);
                break;
        }

        return stateText;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Headset state may have changed while the screen was hidden, so both Bluetooth summaries
        // are recomputed on return.
        updateBluetoothSummary();
        updateBluetoothDeviceSummary();
    }

    /**
     * Receives the asynchronous headset proxy requested in onActivityCreated and tracks its
     * connection.
     */
    private final BluetoothProfile.ServiceListener bluetoothHeadsetProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                bluetoothHeadset = (BluetoothHeadset) proxy;
                Activity activity = getActivity();

                // Registration and the list rebuild need a live activity; without one the proxy is
                // kept but no receiver is registered.
                if (bluetoothHeadset != null && activity != null) {
                    IntentFilter intentFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                    // From here headsetBroadcastReceiver gets headset connection changes until it
                    // is unregistered on disconnect or in onDestroy.
                    activity.registerReceiver(headsetBroadcastReceiver, intentFilter);

                    buildBluetoothHeadsetDeviceList(getBluetoothDeviceList());
                    updateBluetoothSummary();
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                // Clearing the proxy first makes the following summary refresh drop the per-device
                // lines.
                bluetoothHeadset = null;
                Activity activity = getActivity();
                if (activity != null) {
                    unregisterBroadcastReceiver(headsetBroadcastReceiver);
                    updateBluetoothSummary();
                    updateBluetoothDeviceSummary();
                }
            }
        }
    };

    private final BroadcastReceiver headsetBroadcastReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Activity activity = getActivity();

            // Only headset connection changes refresh the screen, and only while the fragment is
            // still attached to an activity.
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action) && activity != null) {
                updateBluetoothSummary();
                updateBluetoothDeviceSummary();
            }
        }
    };

    private final View.OnClickListener accessAboutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens MainActivity with the Main.ShowAbout extra set, then finishes the activity
            // hosting these settings.
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("Main.ShowAbout", true);
            startActivity(intent);
            getActivity().finish();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Becomes true only when a superclass helper reports that a preference was updated from a
        // permission answer.
        boolean updatePrompts = false;

        switch (requestCode) {
            case REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSION:
                // Each code maps to the key whose listener asked for it; pref_sms is passed so the
                // helper can work with this screen's preference resource.
                updatePrompts = updatePreferenceAfterPermissionsGranted("sms_prompt", grantResults, R.xml.pref_sms);
                break;

            case REQUEST_CODE_ASK_RECORD_AUDIO_AND_SEND_SMS_PERMISSIONS:
                // Only the reply switch asked for two permissions at once, so only it uses the
                // multiple-permission helper, which also needs the permission names.
                updatePrompts = updatePreferenceAfterMultiplePermissionsGranted("sms_reply", permissions, grantResults, R.xml.pref_sms);
                break;

            case REQUEST_CODE_READ_SMS_PERMISSION:
                updatePrompts = updatePreferenceAfterPermissionsGranted("sms_new_messages", grantResults, R.xml.pref_sms);
                break;

            case REQUEST_CODE_READ_MMS_PERMISSION:
                updatePrompts = updatePreferenceAfterPermissionsGranted("mms_new_messages", grantResults, R.xml.pref_sms);
                break;

            case REQUEST_CODE_SEND_SMS_WORKAROUND_PERMISSION:
                updatePrompts = updatePreferenceAfterPermissionsGranted("sms_reply_workaround", grantResults, R.xml.pref_sms);
                break;

            default:
                // Codes not issued by this fragment go to the superclass unchanged and leave
                // updatePrompts false.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        if (updatePrompts) {
            // Summaries are rebuilt only after a change, so they match whatever preference state
            // the helper left.
            updateDynamicSummaries();
        }
    }
}
