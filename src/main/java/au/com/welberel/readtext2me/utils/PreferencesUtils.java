/*
 * Gives typed access to the app's settings in the default shared preferences, one method per
 * setting, each with its default for when nothing is stored. List settings stored as strings are
 * parsed into numbers. The day and time limits are checked against the current calendar. Chosen
 * Bluetooth headsets are matched against the connected devices. Comma separated word lists are
 * split into lowercase lists. Auto responses and translations are read as JSON, falling back to
 * bundled defaults. The only setting written here is the diagnostics switch.
 */
package au.com.welberel.readtext2me.utils;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import au.com.welberel.readtext2me.R;
import au.com.welberel.readtext2me.entities.KeyValuePair;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the settings stored by the preference screens (R.xml.pref_general and R.xml.pref_sms)
 * under the same keys, with the same defaults.
 */
public class PreferencesUtils {

    /**
     * If a key here differs from the one in the preference XML, reads quietly return the default
     * instead of the user's choice.
     */
    private static final String ENABLED = "enabled";
    private static final String ENABLED_DAYS = "enabled_days";
    private static final String ENABLED_TIMES = "enabled_times";
    private static final String SPEECH_RATE = "speech_rate";
    private static final String SPEECH_VOLUME = "speech_volume";
    private static final String SPEECH_AUDIO_CHANNEL = "speech_audio_channel";
    private static final String SPEECH_BLUETOOTH_AUDIO_CHANNEL = "speech_bluetooth_audio_channel";
    private static final String SPEECH_DELAY = "speech_delay";
    private static final String DIAGNOSTICS = "diagnostics";
    private static final String TRANSLATIONS = "translations";
    private static final String SMS_NEW_MESSAGES = "sms_new_messages";
    private static final String MMS_NEW_MESSAGES = "mms_new_messages";
    private static final String SMS_MESSAGE_TIME = "sms_message_time";
    private static final String SMS_BLUETOOTH = "sms_bluetooth";
    private static final String SMS_BLUETOOTH_DEVICES = "sms_bluetooth_devices";
    private static final String SMS_PROMPT = "sms_prompt";
    private static final String SMS_PROMPT_MESSAGE = "sms_prompt_message";
    private static final String SMS_PROMPT_RETRIES = "sms_prompt_retries";
    private static final String SMS_PROMPT_BEEP = "sms_prompt_beep";
    private static final String SMS_AFFIRMATIVE_LIST = "sms_affirmative_list";
    private static final String SMS_REPLY = "sms_reply";
    private static final String SMS_REPLY_PROMPT = "sms_reply_prompt";
    private static final String SMS_REPLY_PROMPT_HINT = "sms_reply_prompt_hint";
    private static final String SMS_AUTO_RESPONSE_WORDS = "sms_auto_response_words";
    private static final String SMS_CUSTOM_RESPONSE_WORDS = "sms_custom_response_words";
    private static final String SMS_AUTO_REPLIES = "sms_auto_replies";
    /**
     * Set only by the purchase of the premium upgrade; nothing in the app writes it.
     */
    private static final String PREMIUM_UPGRADE = "premium_upgrade";

    private static SharedPreferences preferences(Context context) {
        // No instance is kept; each method looks the preferences up from the context it is given.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean enabled(Context context) {
        // Reading is on unless the user has turned it off.
        return preferences(context).getBoolean(ENABLED, true);
    }

    /**
     * The java.util.Calendar day numbers on which messages are read; all seven by default.
     */
    public static Set<String> enabledDayOfWeek(Context context) {
        // The default set is built from the same array the day picker offers.
        return preferences(context).getStringSet(ENABLED_DAYS,
                new HashSet<>(Arrays.asList(context.getResources().getStringArray(R.array.pref_days_values))));
    }

    /**
     * The first hours (0, 6, 12, 18) of the six-hour periods in which messages are read; all four
     * by default.
     */
    public static Set<String> enabledTimeOfDay(Context context) {
        return preferences(context).getStringSet(ENABLED_TIMES,
                new HashSet<>(Arrays.asList(context.getResources().getStringArray(R.array.pref_times_values))));
    }

    public static boolean checkEnabledForDayOfWeek(Context context) {
        // Calendar numbers the days from Sunday as 1 to Saturday as 7, so on a Monday this looks
        // for "2" in the set.
        return enabledDayOfWeek(context).contains(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)));
    }

    public static boolean checkEnabledForTimeOfDay(Context context) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Integer division rounds the hour down to the start of its period: at 14:30 the hour is
        // 14, and 14 / 6 * 6 is 12, so the check looks for "12".
        return enabledTimeOfDay(context).contains(String.valueOf(hour / 6 * 6));
    }

    /**
     * 0 leaves the speech engine's own rate.
     */
    public static float getSpeechRate(Context context) {
        // List preferences store strings, so the number is parsed here; a stored value that is not
        // a number throws NumberFormatException.
        return Float.parseFloat(preferences(context).getString(SPEECH_RATE, "0"));
    }

    public static float getSpeechAudioVolume(Context context) {
        // Full volume, 1.0, unless the user sets it lower.
        return Float.parseFloat(preferences(context).getString(SPEECH_VOLUME, "1.0"));
    }

    /**
     * An AudioManager stream; music by default.
     */
    public static int getSpeechAudioChannelFlag(Context context) {
        return Integer.parseInt(preferences(context).getString(SPEECH_AUDIO_CHANNEL, "3"));
    }

    /**
     * The AudioManager stream used while Bluetooth SCO is on; voice call by default.
     */
    public static int getSpeechBluetoothAudioChannelFlag(Context context) {
        return Integer.parseInt(preferences(context).getString(SPEECH_BLUETOOTH_AUDIO_CHANNEL, "0"));
    }

    public static int getSpeechDelayDurationInMs(Context context) {
        // 0 means there is no wait before speaking.
        return Integer.parseInt(preferences(context).getString(SPEECH_DELAY, "0"));
    }

    public static boolean diagnosticsEnabled(Context context) {
        return preferences(context).getBoolean(DIAGNOSTICS, false);
    }

    public static void setDiagnosticsEnabled(Context context, boolean enabled) {
        // apply saves in the background, but the new value is visible to reads straight away.
        preferences(context).edit().putBoolean(DIAGNOSTICS, enabled).apply();
    }

    public static boolean readNewSmsMessages(Context context) {
        // New SMS and new MMS are each read only after the user turns them on.
        return preferences(context).getBoolean(SMS_NEW_MESSAGES, false);
    }

    public static boolean readNewMmsMessages(Context context) {
        return preferences(context).getBoolean(MMS_NEW_MESSAGES, false);
    }

    public static boolean readMessageTimeForNewMessages(Context context) {
        return preferences(context).getBoolean(SMS_MESSAGE_TIME, false);
    }

    public static boolean requiresBluetooth(Context context) {
        return preferences(context).getBoolean(SMS_BLUETOOTH, false);
    }

    /**
     * The addresses of the headsets chosen; empty, or holding "" (all devices), allows any.
     */
    public static Set<String> getBluetoothDevicesAllowed(Context context) {
        // With nothing stored, the empty set is returned, which counts as any device.
        return preferences(context).getStringSet(SMS_BLUETOOTH_DEVICES, Collections.<String>emptySet());
    }

    public static boolean isAnyBluetoothDeviceAllowed(Set<String> allowedDevices) {
        // A null set counts as empty and so also allows any device.
        return CollectionUtils.isEmpty(allowedDevices) || allowedDevices.contains("");
    }

    public static boolean isSpecificBluetoothDeviceExpected(Context context) {
        // True only when at least one address was chosen and "" is not among the choices.
        return !isAnyBluetoothDeviceAllowed(getBluetoothDevicesAllowed(context));
    }

    /**
     * True when a device is connected and it is one of the chosen headsets, or any is allowed.
     */
    public static boolean isBluetoothConnectionEstablishedWithPreferredDevice(Context context, List<BluetoothDevice> connectedDevices) {
        if (CollectionUtils.isEmpty(connectedDevices)) {
            // Without a connected device the answer is false, even when any device would be
            // allowed.
            return false;
        }
        Set<String> allowedDevices = getBluetoothDevicesAllowed(context);
        if (isAnyBluetoothDeviceAllowed(allowedDevices)) {
            return true;
        }
        for (BluetoothDevice device : connectedDevices) {
            // Devices are matched by hardware address, exactly as stored.
            if (allowedDevices.contains(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkSmsRequiresPrompt(Context context) {
        return preferences(context).getBoolean(SMS_PROMPT, false);
    }

    public static String getSmsPromptMessage(Context context) {
        String message = preferences(context).getString(SMS_PROMPT_MESSAGE, null);
        // A stored empty message falls back to the built-in prompt, just as a missing one does.
        return TextUtils.isEmpty(message) ? context.getString(R.string.speech_prompt_for_message) : message;
    }

    public static int getSmsPromptRetriesCount(Context context) {
        // Read as an int, unlike the list settings above, which are stored as strings; 2 retries
        // unless changed.
        return preferences(context).getInt(SMS_PROMPT_RETRIES, 2);
    }

    public static boolean requiresAudibleBeep(Context context) {
        return preferences(context).getBoolean(SMS_PROMPT_BEEP, false);
    }

    /**
     * The user's comma separated words for yes; empty when the built-in words apply.
     */
    public static String getAffirmativePromptList(Context context) {
        return preferences(context).getString(SMS_AFFIRMATIVE_LIST, "");
    }

    public static boolean isSmsReplyEnabled(Context context) {
        return preferences(context).getBoolean(SMS_REPLY, false);
    }

    public static String getSmsReplyPromptMessage(Context context) {
        String message = preferences(context).getString(SMS_REPLY_PROMPT, null);
        return TextUtils.isEmpty(message) ? context.getString(R.string.speech_reply_to_message) : message;
    }

    public static boolean includeCustomVsAutoInReplyPrompt(Context context) {
        // On by default, unlike the other switches read here.
        return preferences(context).getBoolean(SMS_REPLY_PROMPT_HINT, true);
    }

    public static String getSendAutoResponsePromptList(Context context) {
        // The stored text is returned as typed; a stored empty value does not bring back the
        // default words.
        return preferences(context).getString(SMS_AUTO_RESPONSE_WORDS, context.getString(R.string.speech_keywords_auto_reply));
    }

    public static String getSendCustomResponsePromptList(Context context) {
        return preferences(context).getString(SMS_CUSTOM_RESPONSE_WORDS, context.getString(R.string.speech_keywords_custom_reply));
    }

    public static List<String> getAutoResponseWordList(Context context) {
        // Lowercased in the default locale and split on commas with any spaces around them: "Yes ,
        // OK" gives ["yes", "ok"]. Spaces at the very start or end of the whole text are kept. The
        // result is fixed-size, so callers cannot add to it or remove from it.
        return Arrays.asList(getSendAutoResponsePromptList(context).toLowerCase(Locale.getDefault()).split("\\s*,\\s*"));
    }

    public static List<String> getCustomResponseWordList(Context context) {
        // Split the same way as the auto response words.
        return Arrays.asList(getSendCustomResponsePromptList(context).toLowerCase(Locale.getDefault()).split("\\s*,\\s*"));
    }

    /**
     * The stored auto responses, or the bundled defaults when none are stored.
     */
    public static List<KeyValuePair> getAutoResponses(Context context) {
        String json = preferences(context).getString(SMS_AUTO_REPLIES, null);
        // Only a missing value brings in the bundled defaults; a stored empty string is still
        // passed to the parser.
        return AutoResponseJsonUtils.convertJsonToList(json != null ? json : AutoResponseJsonUtils.readDefaultAutoResponses(context));
    }

    /**
     * The stored translations, or the bundled defaults when none are stored.
     */
    public static List<KeyValuePair> getTranslations(Context context) {
        String json = preferences(context).getString(TRANSLATIONS, null);
        // As with auto responses, the defaults apply only when no value is stored.
        return TranslationJsonUtils.convertJsonToList(json != null ? json : TranslationJsonUtils.readDefaultTranslations(context));
    }

    public static boolean userHasPremiumUpgrade(Context context) {
        return preferences(context).getBoolean(PREMIUM_UPGRADE, false);
    }

    public static boolean supportVoiceRecognition(Context context) {
        // Asks the platform whether a speech recognition service is available; the settings
        // screens reach this through SettingsFragment.
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    /**
     * Senders' names are looked up in the contacts only with READ_CONTACTS granted.
     */
    public static boolean canUseContactDetails(Context context) {
        // Checked on every call, since the permission can be revoked at any time.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }
}
