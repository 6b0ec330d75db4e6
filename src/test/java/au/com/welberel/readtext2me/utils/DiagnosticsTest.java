/*
 * Exercises LogUtils' diagnostics log in external storage: starting, writing, flushing, clearing,
 * and reopening after a simulated restart. Before each test restartTheApp resets LogUtils' static
 * writer and flag by reflection and the file is deleted, and after each test clearDiagnostics
 * removes it, so no test sees another test's file or open writer. The tests read the file directly
 * and also through its FileProvider, and they simulate a new process by resetting the statics and
 * sending SmsReceiver an intent.
 */
package au.com.welberel.readtext2me.utils;

import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static au.com.welberel.readtext2me.AppDriver.app;
import static au.com.welberel.readtext2me.AppDriver.grant;
import static au.com.welberel.readtext2me.AppDriver.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import au.com.welberel.readtext2me.services.SmsReceiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The diagnostics log, its restart after the app is started again, and its provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    /**
     * Every test reads and checks this one file.
     */
    private final File log = new File(Environment.getExternalStorageDirectory(), "readtext2me.log");

    @Before
    public void startWithNoLog() {
        // Statics are reset before deleting, so no writer left by an earlier test still holds the
        // file.
        restartTheApp();
        log.delete();
    }

    @After
    public void closeTheLog() {
        LogUtils.clearDiagnostics(app());
    }

    /** The log's writer lives as long as the app's process. */
    private static void restartTheApp() {
        // Clearing these two static fields is what stands for a new process; the names must match
        // the fields in LogUtils.
        ReflectionHelpers.setStaticField(LogUtils.class, "writer", null);
        ReflectionHelpers.setStaticField(LogUtils.class, "diagnosticsEnabled", false);
    }

    private String logText() throws IOException {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void diagnosticsLogIsWrittenAppendedAndServedByItsProvider() throws IOException {
        // The granted READ_SMS and the stored retries of 4 are expected in the header as
        // ReadSms=true and PromptRetries=4.
        grant(READ_SMS);
        preferences().edit().putInt("sms_prompt_retries", 4).commit();
        LogUtils.startDiagnostics(app());
        LogUtils.d("Tag", "a debug line");
        LogUtils.w("Tag", "a warning");
        // Flushing with true adds a "Sending diagnostics" line, while false adds "Flushing
        // diagnostics", as the next test checks.
        LogUtils.flushDiagnostics(true);

        String text = logText();
        assertTrue(text.startsWith("Read Text 2me Diagnostics at "));
        for (String line : new String[] { "Version 2.7.8", "Build 889", "ReadSms=true", "SendSms=false",
                "PromptRetries=4", "SmsReply=false", "Enabled=true", "AutoResponses=3", " - driving",
                "[DEBUG] Tag: a debug line", "[WARN] Tag: a warning", "] Sending diagnostics" }) {
            assertTrue(line, text.contains(line));
        }
        assertTrue(PreferencesUtils.diagnosticsEnabled(app()));

        // The authority must match the one registered for the app's FileProvider.
        Uri uri = FileProvider.getUriForFile(app(), "au.com.welberel.readtext2me.diagnostics", log);
        assertEquals("content", uri.getScheme());
        try (InputStream served = app().getContentResolver().openInputStream(uri)) {
            // The provider must serve exactly the bytes that are on disk.
            assertEquals(text, new String(served.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void clearingClosesAndDeletesTheLogAndTurnsItOff() throws IOException {
        LogUtils.startDiagnostics(app());
        LogUtils.flushDiagnostics(false);
        assertTrue(logText().contains("] Flushing diagnostics"));

        LogUtils.clearDiagnostics(app());
        assertFalse(log.exists());
        assertFalse(PreferencesUtils.diagnosticsEnabled(app()));
        // After clearing, logging writes nothing and does not create the file again.
        LogUtils.i("Tag", "not written");
        assertFalse(log.exists());
    }

    @Test
    public void aRestartReopensTheLogOnlyWithStoragePermission() throws IOException {
        LogUtils.startDiagnostics(app());
        LogUtils.i("Tag", "before the restart");
        restartTheApp();

        grant(WRITE_EXTERNAL_STORAGE);
        // Any intent, even an unknown action, is expected to reopen the log while diagnostics are
        // on and storage permission is held.
        new SmsReceiver().onReceive(app(), new Intent("nothing"));
        LogUtils.i("Tag", "after the restart");
        String text = logText();
        assertTrue(text.contains("before the restart"));
        // On reopening, a fresh header with WriteExternal=true is appended after the earlier text
        // and before the next log line.
        assertTrue(text.indexOf("WriteExternal=true") < text.indexOf("after the restart"));
        assertTrue(LogUtils.isRunningDiagnostics());

        restartTheApp();
        // Without storage permission the log cannot be reopened, so diagnostics are turned off
        // both in preferences and in LogUtils.
        shadowOf(app()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        new SmsReceiver().onReceive(app(), new Intent("nothing"));
        assertFalse(PreferencesUtils.diagnosticsEnabled(app()));
        assertFalse(LogUtils.isRunningDiagnostics());
    }
}
