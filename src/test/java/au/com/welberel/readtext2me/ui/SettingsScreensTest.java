/*
 * Drives the settings activity under Robolectric the way a user would. Each test opens one
 * preference screen through open, which stores the activity and its first fragment in fields that
 * find, click and answerPermissionRequest then use, so open must run before any of them. Clicks
 * and dialog button presses idle the main looper so that posted work, dialogs and permission
 * callbacks finish before the asserts. Runtime permission requests are read back from the activity
 * started for result and answered with granted or denied results, and on a grant the permissions
 * are given to the app first. Assertions check both what the screen shows and what
 * PreferencesUtils reads back from storage.
 */
package au.com.welberel.readtext2me.ui;

import static au.com.welberel.readtext2me.AppDriver.app;
import static au.com.welberel.readtext2me.AppDriver.grant;
import static au.com.welberel.readtext2me.AppDriver.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.speech.RecognitionService;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import au.com.welberel.readtext2me.MainActivity;
import au.com.welberel.readtext2me.R;
import au.com.welberel.readtext2me.SettingsActivity;
import au.com.welberel.readtext2me.entities.KeyValuePair;
import au.com.welberel.readtext2me.utils.AutoResponseJsonUtils;
import au.com.welberel.readtext2me.utils.PreferencesUtils;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screens, driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Set by each call to open and replaced when a test opens a second screen, so every helper
     * acts on the latest activity.
     */
    private SettingsActivity activity;
    /**
     * The fragment that open takes to be the screen it asked for; find and click look preferences
     * up here.
     */
    private PreferenceFragment fragment;

    /**
     * BLUETOOTH is granted before each test, as an install-time permission would be, so only
     * runtime permissions reach answerPermissionRequest.
     */
    @Before
    public void grantInstallTimePermissions() {
        grant(Manifest.permission.BLUETOOTH);
    }

    private void open(Class<? extends PreferenceFragment> screen) {
        // EXTRA_SHOW_FRAGMENT takes the fragment's class name and makes the PreferenceActivity
        // show that screen directly.
        Intent intent = new Intent(app(), SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen.getName());
        // setup takes the activity through create, start and resume, so the fragment is already
        // attached when the next line reads it.
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The cast relies on the requested screen being the first fragment the manager holds.
        fragment = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private Preference find(String key) {
        // Gives null for a key the current screen doesn't hold, so callers chaining on the result
        // would throw NullPointerException.
        return fragment.findPreference(key);
    }

    private void click(String key) {
        // Clicking through the preference screen lets the preference run its own click handling,
        // such as toggling a switch or opening its dialog.
        find(key).performClick(fragment.getPreferenceScreen());
        // Idling runs whatever the click posted, such as a permission request or a dialog, before
        // the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the permission request that the screen made, as the user would. */
    private void answerPermissionRequest(boolean granted) {
        // Takes the request the screen started; if no request was started this is null and the
        // next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The names come from the request intent, so the helper answers whatever set the screen
        // asked for, one result per name.
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting before the result is delivered makes later permission checks by the screen
        // agree with the result it receives.
        if (granted) {
            grant(permissions);
        }
        // Delivers the answer in the same shape as the system permission dialog does, as an
        // activity result carrying both names and results.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(android.app.Dialog dialog, int button) {
        // The framework and support-library AlertDialog share no type with getButton, so the
        // button is looked up on whichever kind the dialog is.
        View view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        // Idling lets the button's listener and any dialog it opens or dismisses finish before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opening a second screen replaces activity and fragment, so the home item goes to the second
     * activity, which is expected to finish.
     */
    @Test
    public void headersOpenEachScreenAndHomeActsAsBack() {
        open(SmsSettingsFragment.class);
        assertTrue(find("sms_auto_replies") instanceof AutoResponsesDialogPreference);
        open(GeneralSettingsFragment.class);
        assertTrue(find("translations") instanceof TranslationsDialogPreference);

        activity.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    /**
     * The first click is denied and the switch must stay off; then each switch in the loop stays
     * off until its own request is granted, showing that the checked state waits on the permission
     * result.
     */
    @Test
    public void smsSwitchesAreOnOnceTheirPermissionsAreGranted() {
        // A device with a recogniser, and a user with the premium upgrade, as only a test sets it.
        ComponentName recogniser = new ComponentName("com.example.voice", "com.example.voice.Recogniser");
        // Registering a service that answers the RecognitionService intent lets the prompt switch
        // find speech recognition; promptIsRefusedWithoutVoiceRecognition covers the case without
        // one.
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(recogniser);
        shadowOf(app().getPackageManager()).addIntentFilterForService(recogniser, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // commit, not apply, so the value is written before the screen reads it.
        preferences().edit().putBoolean("premium_upgrade", true).commit();
        open(SmsSettingsFragment.class);

        click("sms_new_messages");
        answerPermissionRequest(false);
        assertFalse(((TwoStatePreference) find("sms_new_messages")).isChecked());

        // sms_new_messages is clicked again after the denial, so this time it goes through the
        // granted path.
        for (String key : new String[] { "sms_new_messages", "mms_new_messages", "sms_prompt", "sms_reply", "sms_reply_workaround" }) {
            click(key);
            assertFalse(key, ((TwoStatePreference) find(key)).isChecked());
            answerPermissionRequest(true);
            assertTrue(key, ((TwoStatePreference) find(key)).isChecked());
        }
        assertTrue(PreferencesUtils.readNewSmsMessages(app()));
        assertTrue(PreferencesUtils.isSmsReplyEnabled(app()));
    }

    /**
     * With no recogniser registered, the switch is refused by a toast and a summary, and no
     * permission request is started.
     */
    @Test
    public void promptIsRefusedWithoutVoiceRecognition() {
        open(SmsSettingsFragment.class);
        click("sms_prompt");

        assertEquals("Voice recognition is not supported on this device", ShadowToast.getTextOfLatestToast());
        assertEquals("Voice recognition is not supported on this device", find("sms_prompt").getSummary());
        assertFalse(((TwoStatePreference) find("sms_prompt")).isChecked());
        // A null here proves the refusal happened before any permission request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * premium_upgrade is never stored in this test, so both reply switches stay off and a snackbar
     * offers the way to the about text.
     */
    @Test
    public void replyWithoutPremiumLeadsToTheAboutText() {
        open(SmsSettingsFragment.class);
        click("sms_reply_workaround");
        assertFalse(((TwoStatePreference) find("sms_reply_workaround")).isChecked());
        click("sms_reply");
        assertFalse(((TwoStatePreference) find("sms_reply")).isChecked());

        TextView snackbarText = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Replies need the premium upgrade", snackbarText.getText().toString());
        // Pressing the snackbar action is expected to finish settings and start MainActivity,
        // which is then built from that same intent.
        activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertTrue(activity.isFinishing());

        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), about.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, about).setup().get();
        TextView aboutText = main.findViewById(R.id.about_text);
        assertEquals(View.VISIBLE, aboutText.getVisibility());
        assertEquals("Version 2.7.8\nBuild 889", aboutText.getText().toString());
    }

    @Test
    public void smsSummariesShowTheStoredValues() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter reports a connected headset profile whose proxy lists one device named Car,
        // and Car's address is also stored as selected, so the summaries show it as connected.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        shadowOf(headset).addConnectedDevice(car);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        preferences().edit()
                .putString("sms_prompt_message", "Shall I read it?")
                .putString("sms_auto_response_words", "auto,canned,stock")
                .putStringSet("sms_bluetooth_devices", java.util.Collections.singleton("00:11:22:33:44:55"))
                .commit();
        open(SmsSettingsFragment.class);

        assertEquals("Only read while a Bluetooth headset is connected (connected)", find("sms_bluetooth").getSummary());
        assertEquals("Read through:\n\tCar - connected", find("sms_bluetooth_devices").getSummary());
        // Car is expected at index 1, so one entry comes ahead of the connected devices.
        assertEquals("Car", ((MultiSelectListPreference) find("sms_bluetooth_devices")).getEntries()[1]);
        assertEquals("Asks: Shall I read it?", find("sms_prompt_message").getSummary());
        // sms_reply_prompt is not stored, so its summary shows the default prompt.
        assertEquals("Asks: Would you like to reply?", find("sms_reply_prompt").getSummary());
        assertEquals("Say 'auto', 'canned' or 'stock' for an auto response or 'custom' or 'dictate' for a custom reply",
                find("sms_auto_replies").getSummary());
        // No retry count is stored, so 2 is the default that the summary shows.
        assertEquals("Listens again 2 times when no answer is heard", find("sms_prompt_retries").getSummary());

        click("sms_prompt_retries");
        // The retries dialog holds a NumberPicker somewhere in its view tree; findPicker finds it,
        // the value is set to 5, and pressing OK stores 5 and updates the summary.
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        findPicker(picker.getWindow().getDecorView()).setValue(5);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Listens again 5 times when no answer is heard", find("sms_prompt_retries").getSummary());
        assertEquals(5, PreferencesUtils.getSmsPromptRetriesCount(app()));
    }

    /**
     * Depth-first search that returns the first NumberPicker in child order, or null when the tree
     * holds none, in which case the caller's setValue would throw.
     */
    private static NumberPicker findPicker(View view) {
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                NumberPicker picker = findPicker(group.getChildAt(i));
                if (picker != null) {
                    return picker;
                }
            }
        }
        return null;
    }

    @Test
    public void generalSettingsAreStoredWhereTheAppReadsThem() {
        open(GeneralSettingsFragment.class);

        // One click leaves the app disabled as PreferencesUtils reads it.
        click("enabled");
        assertFalse(PreferencesUtils.enabled(app()));

        click("enabled_days");
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the test takes row day - 1 to
        // be that day; on a Wednesday it is 4 and row 3 is clicked. Unticking that row leaves 6
        // days, and today is no longer enabled.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        shadowOf(days.getListView()).performItemClick(today - 1);
        press(days, DialogInterface.BUTTON_POSITIVE);
        assertFalse(PreferencesUtils.checkEnabledForDayOfWeek(app()));
        assertEquals(6, PreferencesUtils.enabledDayOfWeek(app()).size());

        ((ListPreference) find("speech_rate")).setValue("1.5");
        ((ListPreference) find("speech_volume")).setValue("0.5");
        ((ListPreference) find("speech_audio_channel")).setValue("4");
        ((ListPreference) find("speech_bluetooth_audio_channel")).setValue("3");
        ((ListPreference) find("speech_delay")).setValue("1000");
        ((MultiSelectListPreference) find("enabled_times")).setValues(java.util.Collections.singleton("99"));
        // Each setValue above writes its string, and the getters parse it back: "1.5" reads as
        // 1.5f and "4" as the int 4.
        assertEquals(1.5f, PreferencesUtils.getSpeechRate(app()), 0);
        assertEquals(0.5f, PreferencesUtils.getSpeechAudioVolume(app()), 0);
        assertEquals(4, PreferencesUtils.getSpeechAudioChannelFlag(app()));
        assertEquals(3, PreferencesUtils.getSpeechBluetoothAudioChannelFlag(app()));
        assertEquals(1000, PreferencesUtils.getSpeechDelayDurationInMs(app()));
        assertFalse(PreferencesUtils.checkEnabledForTimeOfDay(app()));
    }

    @Test
    public void diagnosticsSwitchStartsAndClearsTheLog() {
        open(GeneralSettingsFragment.class);
        // The same path that DiagnosticsTest reads; it must not exist until storage permission is
        // answered.
        File log = new File(Environment.getExternalStorageDirectory(), "readtext2me.log");

        click("diagnostics");
        // The switch waits for the permission answer before it creates the log.
        assertFalse(log.exists());
        answerPermissionRequest(true);
        assertTrue(((TwoStatePreference) find("diagnostics")).isChecked());
        assertTrue(log.exists());

        // Switching off is expected to delete the file and clear the stored flag without asking
        // for anything.
        click("diagnostics");
        assertFalse(log.exists());
        assertFalse(PreferencesUtils.diagnosticsEnabled(app()));
    }

    /** Opens the list dialog of key, adds a pair through the add dialog and presses button. */
    private ListView addPair(String key, String addTag, int keyField, int valueField, int listId, String pairKey, String pairValue, int button) {
        click(key);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // The add button differs by screen: translations uses add_translation, and any other key
        // uses add_auto_response.
        list.findViewById(key.equals("translations") ? R.id.add_translation : R.id.add_auto_response).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add dialog is a DialogFragment found by its tag, so addTag must match the tag used
        // when it is shown.
        android.app.Dialog add = ((DialogFragment) activity.getFragmentManager().findFragmentByTag(addTag)).getDialog();
        ((EditText) add.findViewById(keyField)).setText(pairKey);
        ((EditText) add.findViewById(valueField)).setText(pairValue);
        press(add, DialogInterface.BUTTON_POSITIVE);
        ListView listView = list.findViewById(listId);
        int count = listView.getAdapter().getCount();
        // The new pair is expected last in the list's adapter before the list dialog is closed.
        assertEquals(pairKey, ((KeyValuePair) listView.getAdapter().getItem(count - 1)).getKey());
        // button decides the outcome: positive saves the list with the new pair, and negative
        // drops it.
        press(list, button);
        return listView;
    }

    @Test
    public void autoResponsesAreListedAddedAndPersistedOnOk() {
        open(SmsSettingsFragment.class);
        click("sms_auto_replies");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // With nothing stored, the list shows three entries from the bundled defaults.
        assertEquals(3, ((ListView) list.findViewById(R.id.auto_responses)).getAdapter().getCount());
        press(list, DialogInterface.BUTTON_POSITIVE);
        // A list equal to the bundled defaults is stored as nothing.
        assertNull(preferences().getString("sms_auto_replies", null));

        addPair("sms_auto_replies", "addautoresponse", R.id.add_auto_response_key, R.id.add_auto_response_value,
                R.id.auto_responses, "home", "I'm home", DialogInterface.BUTTON_POSITIVE);
        List<KeyValuePair> stored = PreferencesUtils.getAutoResponses(app());
        // Three defaults plus "home" make 4, with the new pair at index 3.
        assertEquals(4, stored.size());
        assertEquals("I'm home", stored.get(3).getValue());

        addPair("sms_auto_replies", "addautoresponse", R.id.add_auto_response_key, R.id.add_auto_response_value,
                R.id.auto_responses, "gym", "At the gym", DialogInterface.BUTTON_NEGATIVE);
        // Adding "gym" and then cancelling leaves the 4 stored pairs unchanged.
        assertEquals(4, PreferencesUtils.getAutoResponses(app()).size());
        // JSON that could not be read gives no auto responses, as malformed JSON does.
        assertTrue(AutoResponseJsonUtils.convertJsonToList(null).isEmpty());
    }

    @Test
    public void translationsAreAddedAndPersistedOnOk() {
        open(GeneralSettingsFragment.class);
        addPair("translations", "addtranslation", R.id.add_translation_key, R.id.add_translation_value,
                R.id.translations, "gr8", "great", DialogInterface.BUTTON_POSITIVE);
        List<KeyValuePair> stored = PreferencesUtils.getTranslations(app());
        // Three existing translations plus "gr8" make 4, with the new one last.
        assertEquals(4, stored.size());
        assertEquals("great", stored.get(3).getValue());
    }
}
