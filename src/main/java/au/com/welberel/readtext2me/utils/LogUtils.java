/*
 * Sends log calls to Logcat and, while diagnostics are on, also to one log file on external
 * storage. A static PrintWriter and a diagnosticsEnabled flag hold this state for the whole
 * process. startDiagnostics opens the file fresh and writes a full header with device, permission
 * and preference details. checkDiagnostics reopens it in append mode when the stored preference is
 * on but no writer exists. flushDiagnostics writes a timestamp marker and flushes, and
 * clearDiagnostics turns diagnostics off, closes the writer and deletes the file.
 */
package au.com.welberel.readtext2me.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.provider.Telephony;
import android.speech.SpeechRecognizer;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import au.com.welberel.readtext2me.R;
import au.com.welberel.readtext2me.entities.KeyValuePair;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.RECEIVE_MMS;
import static android.Manifest.permission.RECEIVE_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class LogUtils {

    /**
     * Secure settings key read for the default messaging app on releases before KitKat.
     */
    private static final String SMS_DEFAULT_APPLICATION = "sms_default_application";

    /**
     * Pattern gives a day-month-year date with a 24-hour time, shared by the start header and
     * every log line.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    /**
     * Controls whether d, i, w and e write to the file; Logcat output from i, w and e does not
     * depend on it.
     */
    private static boolean diagnosticsEnabled = false;

    /**
     * Created with autoFlush on, so each println reaches the file; print alone stays buffered
     * until a println or flush.
     */
    private static PrintWriter writer;

    public static boolean isRunningDiagnostics() {
        return diagnosticsEnabled;
    }

    public static void checkDiagnostics(Context context) {
        // Does nothing once a writer exists, so repeated calls after a successful open add no more
        // headers.
        if (PreferencesUtils.diagnosticsEnabled(context) && writer == null) {
            int writeExternalCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), WRITE_EXTERNAL_STORAGE);

            if (writeExternalCheck == PackageManager.PERMISSION_GRANTED) {
                File file = new File(Environment.getExternalStorageDirectory(), "readtext2me.log");

                try {
                    // The true passed to FileOutputStream appends, so an existing log keeps its
                    // earlier entries. The only IOException here is the file failing to open,
                    // since PrintWriter does not throw on write errors.
                    writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true))), true);

                    writer.println(" -------------------------------- ");
                    writer.println(" -------------------------------- ");

                    // This header is shorter than the one in startDiagnostics: it has only the
                    // version, build and permission states.
                    writer.println(context.getString(R.string.about_version, "2.7.8"));
                    writer.println(context.getString(R.string.about_build, 889));
                    writer.println(" -------------------------------- ");

                    int permCheck;
                    writer.println("Permissions");
                    writer.println(" -------------------------------- ");

                    permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), RECEIVE_SMS);
                    writer.println("ReceiveSms=" + (permCheck == PackageManager.PERMISSION_GRANTED));

                    permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), RECEIVE_MMS);
                    writer.println("ReceiveMms=" + (permCheck == PackageManager.PERMISSION_GRANTED));

                    permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), READ_SMS);
                    writer.println("ReadSms=" + (permCheck == PackageManager.PERMISSION_GRANTED));

                    permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), READ_CONTACTS);
                    writer.println("ReadContacts=" + (permCheck == PackageManager.PERMISSION_GRANTED));

                    permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.SEND_SMS);
                    writer.println("SendSms=" + (permCheck == PackageManager.PERMISSION_GRANTED));

                    permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), READ_PHONE_STATE);
                    writer.println("ReadPhoneState=" + (permCheck == PackageManager.PERMISSION_GRANTED));

                    permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.RECORD_AUDIO);
                    writer.println("RecordAudio=" + (permCheck == PackageManager.PERMISSION_GRANTED));

                    // Must run after the writer is assigned, because checkGoogleRecordAudio writes
                    // straight to it.
                    checkGoogleRecordAudio(context);

                    permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), WRITE_EXTERNAL_STORAGE);
                    writer.println("WriteExternal=" + (permCheck == PackageManager.PERMISSION_GRANTED));
                    writer.println(" -------------------------------- ");

                    diagnosticsEnabled = true;
                } catch (IOException e) {
                    // The stored preference is switched off so later calls do not keep trying to
                    // open the file.
                    PreferencesUtils.setDiagnosticsEnabled(context, false);
                }
            } else {
                // Without storage permission there is nowhere to write, so both the flag and the
                // stored preference are switched off.
                diagnosticsEnabled = false;
                PreferencesUtils.setDiagnosticsEnabled(context, diagnosticsEnabled);
            }
        }
    }

    public static void startDiagnostics(Context context) {
        // The flag and preference are set before the file is opened, so they stay on even if the
        // open below fails.
        diagnosticsEnabled = true;
        PreferencesUtils.setDiagnosticsEnabled(context, diagnosticsEnabled);

        File file = new File(Environment.getExternalStorageDirectory(), "readtext2me.log");

        int permCheck;
        try {
            // A writer that checkDiagnostics or an earlier start opened is closed first
            if (writer != null) {
                writer.close();
            }
            // No append flag, so an existing log file is truncated and each start begins a new
            // file.
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file))), true);

            writer.println("Read Text 2me Diagnostics at " + dateFormat.format(new Date()));
            writer.println(context.getString(R.string.about_version, "2.7.8"));
            writer.println(context.getString(R.string.about_build, 889));
            writer.println("Manufacturer: " + Build.MANUFACTURER);
            writer.println("Model: " + Build.MODEL);
            writer.println("SDK Version: " + Build.VERSION.SDK_INT);
            writer.println("Release: " + Build.VERSION.RELEASE);
            writer.println("Messaging Client: " + determineDefaultMessagingClient(context));
            writer.println("Locale: " + Locale.getDefault().toString());
            writer.println(" -------------------------------- ");

            writer.println("Permissions");
            writer.println(" -------------------------------- ");

            permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), RECEIVE_SMS);
            writer.println("ReceiveSms=" + (permCheck == PackageManager.PERMISSION_GRANTED));

            permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), RECEIVE_MMS);
            writer.println("ReceiveMms=" + (permCheck == PackageManager.PERMISSION_GRANTED));

            permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), READ_SMS);
            writer.println("ReadSms=" + (permCheck == PackageManager.PERMISSION_GRANTED));

            permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), READ_CONTACTS);
            writer.println("ReadContacts=" + (permCheck == PackageManager.PERMISSION_GRANTED));

            permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.SEND_SMS);
            writer.println("SendSms=" + (permCheck == PackageManager.PERMISSION_GRANTED));

            permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), READ_PHONE_STATE);
            writer.println("ReadPhoneState=" + (permCheck == PackageManager.PERMISSION_GRANTED));

            permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.RECORD_AUDIO);
            writer.println("RecordAudio=" + (permCheck == PackageManager.PERMISSION_GRANTED));

            checkGoogleRecordAudio(context);

            permCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), WRITE_EXTERNAL_STORAGE);
            writer.println("WriteExternal=" + (permCheck == PackageManager.PERMISSION_GRANTED));

            // Also reports whether a speech recognition service is available on the device.
            writer.println("SpeechRecognition=" + SpeechRecognizer.isRecognitionAvailable(context));

            writer.println(" -------------------------------- ");

            writer.println("Preferences");
            writer.println(" -------------------------------- ");

            writer.println("Upgrade=" + PreferencesUtils.userHasPremiumUpgrade(context));
            writer.println("RequiresBluetooth=" + PreferencesUtils.requiresBluetooth(context));
            writer.println("SmsRequiresPrompt=" + PreferencesUtils.checkSmsRequiresPrompt(context));
            writer.println("SmsReply=" + PreferencesUtils.isSmsReplyEnabled(context));
            writer.println("SmsPromptMessage=" + PreferencesUtils.getSmsPromptMessage(context));
            writer.println("SmsReplyPromptMessage=" + PreferencesUtils.getSmsReplyPromptMessage(context));
            writer.println("SmsReplyPromptAdditional=" + PreferencesUtils.includeCustomVsAutoInReplyPrompt(context));
            writer.println("AffirmativePromptList=" + PreferencesUtils.getAffirmativePromptList(context));
            writer.println("AutoResponsePromptList=" + PreferencesUtils.getSendAutoResponsePromptList(context));
            writer.println("CustomResponsePromptList=" + PreferencesUtils.getSendCustomResponsePromptList(context));
            writer.println("PromptRetries=" + PreferencesUtils.getSmsPromptRetriesCount(context));
            writer.println("PromptBeep=" + PreferencesUtils.requiresAudibleBeep(context));
            writer.println("SpeechDelay=" + PreferencesUtils.getSpeechDelayDurationInMs(context));
            writer.println("SpeechAudioVolume=" + PreferencesUtils.getSpeechAudioVolume(context));
            writer.println("SpeechRate=" + PreferencesUtils.getSpeechRate(context));
            writer.println("AudioChannel=" + PreferencesUtils.getSpeechAudioChannelFlag(context));
            writer.println("BluetoothAudioChannel=" + PreferencesUtils.getSpeechBluetoothAudioChannelFlag(context));
            writer.println("Enabled=" + PreferencesUtils.enabled(context));
            writer.println("EnabledDays=" + PreferencesUtils.enabledDayOfWeek(context));
            writer.println("EnabledTimes=" + PreferencesUtils.enabledTimeOfDay(context));
            writer.println("SupportVoiceRecognition=" + PreferencesUtils.supportVoiceRecognition(context));
            writer.println("UseContactDetails=" + PreferencesUtils.canUseContactDetails(context));
            writer.println("ReadNewSms=" + PreferencesUtils.readNewSmsMessages(context));
            writer.println("ReadNewMms=" + PreferencesUtils.readNewMmsMessages(context));
            writer.println("ReadMessageTime=" + PreferencesUtils.readMessageTimeForNewMessages(context));
            writer.println("BluetoothDevicesAllowed=" + PreferencesUtils.getBluetoothDevicesAllowed(context));
            // Only the count of translations is logged; for auto-responses the keys are listed as
            // well, but not their values.
            writer.println("Translations=" + PreferencesUtils.getTranslations(context).size());

            List<KeyValuePair> autoResponses = PreferencesUtils.getAutoResponses(context);
            writer.println("AutoResponses=" + autoResponses.size());
            for (KeyValuePair keyValuePair : autoResponses) {
                writer.println(" - " + keyValuePair.getKey());
            }
            writer.println();

            writer.println(" -------------------------------- ");
        } catch (IOException e) {
            // nothing
        }
    }

    /**
     * From KitKat on the Telephony API supplies the package name; before it the Secure setting is
     * read. Any Throwable from either path leaves "Unknown".
     */
    private static String determineDefaultMessagingClient(Context context) {
        String defaultPackage = "Unknown";

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                defaultPackage = Telephony.Sms.getDefaultSmsPackage(context);
            } else {
                defaultPackage = Settings.Secure.getString(context.getContentResolver(),
                        SMS_DEFAULT_APPLICATION);
            }
        } catch (Throwable e) {
            // nothing
        }

        return defaultPackage;
    }

    /**
     * Logs whether a fixed package holds the record-audio permission. If the package is not
     * installed, NameNotFoundException is caught and no line is written. Callers must assign the
     * writer before calling it.
     */
    private static void checkGoogleRecordAudio(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.googlequicksearchbox", PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                writer.println("GoogleRecordAudio=" +
                        (packageManager.checkPermission(Manifest.permission.RECORD_AUDIO, packageInfo.packageName) == PackageManager.PERMISSION_GRANTED));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
    }

    public static void clearDiagnostics(Context context) {
        // The flag is cleared first, so log calls stop writing before the writer is closed.
        diagnosticsEnabled = false;

        PreferencesUtils.setDiagnosticsEnabled(context, diagnosticsEnabled);
        if (writer != null) {
            writer.close();
        }

        File file = new File(Environment.getExternalStorageDirectory(), "readtext2me.log");
        // File.delete returns false rather than throwing when the file cannot be removed,
        // including when it does not exist.
        if (!file.delete()) {
            LogUtils.d("Diagnostics", "Unable to delete diagnostics file: " + file.getAbsolutePath() + " - exists=" + file.exists());
        }
    }

    public static void flushDiagnostics(boolean sending) {
        // Needs both the flag and a writer; with either missing, nothing is written.
        if (LogUtils.diagnosticsEnabled && writer != null) {
            try {
                writer.print('[');
                writer.print(dateFormat.format(new Date()));
                if (sending) {
                    writer.println("] Sending diagnostics");
                } else {
                    writer.println("] Flushing diagnostics");
                }
                // The marker ends with println, which already flushes with autoFlush on; this
                // flush also pushes out anything written earlier with print alone.
                writer.flush();
            } catch (Throwable e) {
                // nothing
            }
        }
    }

    /**
     * Writes one line shaped like "[dd-MM-yyyy HH:mm:ss] [WARN] Tag: message" and, when tr is
     * given, its stack trace on the lines after it.
     */
    private static void writeDiagnosticsMessage(String level, String tag, String msg, Throwable tr) {
        if (writer != null) {
            writer.print('[');
            writer.print(dateFormat.format(new Date()));
            writer.print("] ");
            writer.print('[');
            writer.print(level);
            writer.print("] ");
            writer.print(tag);
            writer.print(": ");
            writer.println(msg);

            if (tr != null) {
                tr.printStackTrace(writer);
            }
        }
    }

    /**
     * Unlike the other levels, debug messages go only to the diagnostics file and never to Logcat.
     */
    public static void d(String tag, String message) {
        if (diagnosticsEnabled) {
            writeDiagnosticsMessage("DEBUG", tag, message, null);
        }
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);

        if (diagnosticsEnabled) {
            writeDiagnosticsMessage("INFO", tag, message, null);
        }
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);

        if (diagnosticsEnabled) {
            writeDiagnosticsMessage("WARN", tag, message, null);
        }
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);

        if (diagnosticsEnabled) {
            writeDiagnosticsMessage("ERROR", tag, message, null);
        }
    }

    /**
     * The throwable goes to Logcat and, while diagnostics are on, its stack trace also goes to the
     * file under the message line.
     */
    public static void e(String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);

        if (diagnosticsEnabled) {
            writeDiagnosticsMessage("ERROR", tag, message, tr);
        }
    }
}
