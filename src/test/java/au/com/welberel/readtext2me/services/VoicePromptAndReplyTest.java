/*
 * Conversation tests in which a received SMS makes the reader speak, and enabling the prompt or
 * reply preference makes the voice recognition service listen. answer() plays the user: it runs
 * pending services, injects recogniser results, and runs the services that those results start.
 * Each test checks the exact utterances that follow, the SmsManager's last recorded send and
 * analytics lines. setUp grants every permission the flow uses, registers a fake radio SMS service
 * so that SmsManager can choose a subscription, and resets the shared SmsManager's record.
 */
package au.com.welberel.readtext2me.services;

import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.SEND_SMS;
import static au.com.welberel.readtext2me.AppDriver.app;
import static au.com.welberel.readtext2me.AppDriver.deliverPdu;
import static au.com.welberel.readtext2me.AppDriver.grant;
import static au.com.welberel.readtext2me.AppDriver.preferences;
import static au.com.welberel.readtext2me.AppDriver.smsReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.SpeechRecognizer;
import android.telephony.SmsManager;

import au.com.welberel.readtext2me.AppDriver;
import com.android.internal.telephony.ISms;
import au.com.welberel.readtext2me.TestProviders;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reader and the voice recognition service hand the message back and forth by intents while
 * the test answers as the user.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicePromptAndReplyTest {

    private static final String ALICE = "0412345678";
    private static final String PROMPT = "Would you like me to read it?";
    private static final String REPLY_PROMPT = "Would you like to reply? Say auto for an auto response or custom for a custom reply.";
    /**
     * This is the exact text expected when the user picks the auto response by saying "Driving",
     * both in the confirmation and in the sent SMS.
     */
    private static final String DRIVING = "I'm driving at the moment, I'll get back to you soon.";

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        grant(BLUETOOTH, READ_SMS, READ_CONTACTS, RECORD_AUDIO, SEND_SMS);
        preferences().edit().putBoolean("sms_new_messages", true).commit();
        Robolectric.setupContentProvider(TestProviders.Contacts.class, ContactsContract.AUTHORITY);
        // The names map is static and only added to here; putting the same entry again is
        // harmless.
        TestProviders.Contacts.names.put(ALICE, "Alice");
        // A phone: SmsManager asks the radio's SMS service which subscription sends (the first).
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] { ISms.class }, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : ReflectionHelpers.defaultValueForType(method.getReturnType().getName())));
        // The default SmsManager outlives a test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    private void receive(String text) {
        driver.broadcast(smsReceived(deliverPdu(ALICE, text, 0x00, null)));
    }

    /** The user's answer, as the recogniser hears it. */
    private void answer(String... words) {
        // Running services first lets the listening service create its recogniser before results
        // arrive. Running them afterwards carries out the intents those results caused.
        driver.runServices();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        // The results go to the most recently created recogniser.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        driver.runServices();
    }

    private void promptFirst() throws Exception {
        preferences().edit().putBoolean("sms_prompt", true).commit();
        receive("Dinner is ready");
        driver.completeSpeechEngineStart();
        // With sms_prompt on, the prompt follows the announcement and the body is not yet spoken.
        assertEquals(Arrays.asList("Message from Alice", PROMPT), driver.awaitSpoken(PROMPT));
    }

    @Test
    public void yesToThePromptReadsTheMessage() throws Exception {
        promptFirst();
        answer("yes");
        assertEquals(Arrays.asList("Message", "Dinner is ready"), driver.awaitSpoken("Dinner is ready"));
        assertTrue(AppDriver.analytics().contains("item_id=voice_prompt"));
    }

    @Test
    public void promptAnswersFollowTheWordLists() throws Exception {
        promptFirst();
        // "say again" repeats the announcement and the prompt, and "no" then skips the message.
        answer("say again");
        assertEquals(Arrays.asList("Message from Alice", PROMPT), driver.awaitSpoken(PROMPT));
        answer("no");
        assertEquals(Arrays.asList("Skipping message"), driver.awaitSpoken("Skipping message"));

        // The user's own words for yes replace the built-in ones, in any case.
        preferences().edit().putString("sms_affirmative_list", "Go Ahead, fine").commit();
        receive("Second one");
        driver.awaitSpoken(PROMPT);
        answer("yes");
        driver.awaitSpoken("Skipping message");
        receive("Third one");
        driver.awaitSpoken(PROMPT);
        answer("GO AHEAD");
        driver.awaitSpoken("Third one");
    }

    @Test
    public void errorsAndTimeoutsShareTheRetryLimit() throws Exception {
        promptFirst();
        driver.runServices();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Two misses are sent back to back; the unchanged spoken list below shows that they were
        // retried without any new speech.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        driver.runServices();
        assertEquals(Arrays.asList("Message from Alice", PROMPT), AppDriver.spoken());
        // The third miss, a listener that never got ready, is one more than the two retries allowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Arrays.asList("Skipping message"), driver.awaitSpoken("Skipping message"));
    }

    @Test
    public void withoutRecordAudioThePermissionsLineIsSpokenAndTheMessageRead() throws Exception {
        // Without RECORD_AUDIO, no prompt is spoken. A permissions line is spoken instead, and the
        // message is read anyway.
        shadowOf(app()).denyPermissions(RECORD_AUDIO);
        preferences().edit().putBoolean("sms_prompt", true).commit();
        receive("Private words");
        driver.completeSpeechEngineStart();
        String permissions = "I need permission to record audio before I can ask you";
        assertEquals(Arrays.asList("Message from Alice", permissions, "Message", "Private words"),
                driver.awaitSpoken("Private words"));
    }

    private void readThenAskToReply() throws Exception {
        // sms_reply makes the reader ask about a reply once the body has been read.
        preferences().edit().putBoolean("sms_reply", true).commit();
        receive("Where are you");
        driver.completeSpeechEngineStart();
        assertEquals(Arrays.asList("Message from Alice", "Message", "Where are you", REPLY_PROMPT),
                driver.awaitSpoken(REPLY_PROMPT));
    }

    @Test
    public void autoResponseChosenByKeyIsSentOnceConfirmed() throws Exception {
        readThenAskToReply();
        answer("auto");
        driver.awaitSpoken("Which auto response?");
        // The key is matched without regard to case. The confirmation names the key in lower case,
        // followed by the response text.
        answer("Driving");
        assertEquals(Arrays.asList("Sending driving: " + DRIVING, "OK to send?"), driver.awaitSpoken("OK to send?"));
        answer("yes");

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(ALICE, sms.getDestinationAddress());
        assertEquals(DRIVING, sms.getText());
        // Firing the sent intent with RESULT_OK stands in for the radio's report, and the app then
        // speaks "Reply sent".
        sms.getSentIntent().send(Activity.RESULT_OK);
        assertEquals(Arrays.asList("Reply sent"), driver.awaitSpoken("Reply sent"));
        assertTrue(AppDriver.analytics().contains("item_id=send_reply"));
    }

    @Test
    public void customReplyIsDictatedAndAFailedSendSpoken() throws Exception {
        readThenAskToReply();
        answer("custom");
        driver.awaitSpoken("What is your reply?");
        answer("on my way");
        assertEquals(Arrays.asList("Sending: on my way", "OK to send?"), driver.awaitSpoken("OK to send?"));
        // "okay" is accepted as a yes at the confirmation.
        answer("okay");

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("on my way", sms.getText());
        // A generic failure result makes the app speak the failure line instead of "Reply sent".
        sms.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        driver.awaitSpoken("The reply failed to send");
        assertTrue(AppDriver.analytics().contains("item_id=custom_reply"));
    }

    @Test
    public void aReplySentInTwoPartsIsReportedOnce() throws Exception {
        readThenAskToReply();
        answer("custom");
        driver.awaitSpoken("What is your reply?");
        // The reply has 13 + 10 × 16 + 9 = 182 characters, more than the 160 that fit in one 7-bit
        // SMS, so it is sent in parts.
        String reply = "running late " + String.join(" ", Collections.nCopies(10, "sorry about that"));
        answer(reply);
        driver.awaitSpoken("OK to send?");
        answer("yes");

        // Both parts share the sent intent, and each reports.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The last recorded send holds only a trailing piece of the reply, which shows it was
        // split.
        assertTrue(sms.getText().length() < reply.length() && reply.endsWith(sms.getText()));
        sms.getSentIntent().send(Activity.RESULT_OK);
        sms.getSentIntent().send(Activity.RESULT_OK);
        driver.awaitSpoken("Reply sent");
        // The pause and the extra run give a second "Reply sent", if one were queued, time to be
        // spoken before the count.
        Thread.sleep(200);
        driver.runServices();
        assertEquals(1, Collections.frequency(AppDriver.spoken(), "Reply sent"));
    }

    @Test
    public void replyAnswersThatMatchNothingAbortOrLackPermission() throws Exception {
        readThenAskToReply();
        answer("auto");
        driver.awaitSpoken("Which auto response?");
        // An unmatched word repeats the question with a no-match lead-in, and "busy" then matches.
        answer("banana");
        driver.awaitSpoken("No auto response matched. Which auto response?");
        answer("busy");
        driver.awaitSpoken("OK to send?");
        // "cancel" at the confirmation aborts, so no SMS is recorded.
        answer("cancel");
        driver.awaitSpoken("Skipping reply");
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // With SEND_SMS denied, the dialogue still reaches the confirmation, but "yes" yields a
        // spoken refusal and nothing is sent.
        shadowOf(app()).denyPermissions(SEND_SMS);
        receive("Again");
        driver.awaitSpoken(REPLY_PROMPT);
        answer("auto");
        driver.awaitSpoken("Which auto response?");
        answer("meeting");
        driver.awaitSpoken("OK to send?");
        answer("yes");
        driver.awaitSpoken("The reply was not sent. I need permission to send SMS");
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
