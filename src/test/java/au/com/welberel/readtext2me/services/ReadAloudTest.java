/*
 * End-to-end tests that push SMS PDUs and MMS WAP-push broadcasts through AppDriver, start the
 * speech engine, and compare the exact utterances, notifications and analytics log lines that
 * follow. Each test starts from openAllGates, with permissions granted, new-message preferences on
 * and the phone idle, plus a contacts provider that names ALICE. A test then closes a single
 * condition or changes a single preference to check its effect. awaitSpoken returns only the
 * utterances since its previous call, so successive waits in one test see only new speech.
 */
package au.com.welberel.readtext2me.services;

import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_SMS;
import static au.com.welberel.readtext2me.AppDriver.app;
import static au.com.welberel.readtext2me.AppDriver.deliverPdu;
import static au.com.welberel.readtext2me.AppDriver.grant;
import static au.com.welberel.readtext2me.AppDriver.preferences;
import static au.com.welberel.readtext2me.AppDriver.smsReceived;
import static au.com.welberel.readtext2me.AppDriver.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import au.com.welberel.readtext2me.AppDriver;
import au.com.welberel.readtext2me.TestProviders;
import au.com.welberel.readtext2me.entities.KeyValuePair;
import au.com.welberel.readtext2me.utils.TranslationJsonUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * A new SMS or MMS broadcast is read aloud through the receiver, the receiver service and the
 * reader, as the manifest joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

    /**
     * The number is digits only, which deliverPdu needs because it packs each character as a
     * decimal digit. It is also the key into the contacts map.
     */
    private static final String ALICE = "0412345678";

    /**
     * A single driver per test keeps the running services and the count of utterances already
     * returned.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        openAllGates();
        Robolectric.setupContentProvider(TestProviders.Contacts.class, ContactsContract.AUTHORITY);
        // The names map is static, so it is cleared here to drop entries left by other tests.
        TestProviders.Contacts.names.clear();
        TestProviders.Contacts.names.put(ALICE, "Alice");
    }

    private static void openAllGates() {
        grant(BLUETOOTH, READ_SMS, READ_CONTACTS);
        // clear() wipes every preference first, so changes from earlier tests, or from an earlier
        // gate in the loop, do not carry over. Only the two new-message flags are then set.
        preferences().edit().clear().putBoolean("sms_new_messages", true).putBoolean("mms_new_messages", true).commit();
        // An idle call state is part of the open state, because a ringing phone is one of the
        // closed gates.
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void smsIsReadAloudWithTheContactNameInTheForeground() throws Exception {
        // Data coding scheme 0x00 is the GSM default 7-bit alphabet with no message class, so this
        // is an ordinary SMS.
        driver.broadcast(smsReceived(deliverPdu(ALICE, "See you at six", 0x00, null)));
        // This must follow the broadcast: the speech engine instance only exists once the reader
        // has been started, and speech waits until it is reported ready.
        driver.completeSpeechEngineStart();

        List<String> spoken = driver.awaitSpoken("See you at six");
        // Three utterances are expected: the announcement with the contact's name, the "Message"
        // header, and the body.
        assertEquals(Arrays.asList("Message from Alice", "Message", "See you at six"), spoken);

        TextMessageReaderService reader = driver.service(TextMessageReaderService.class);
        Notification foreground = shadowOf(reader).getLastForegroundNotification();
        assertEquals(WakefulService.READ_TEXT_2ME_CHANNEL, foreground.getChannelId());
        // The foreground notification starts with the listening text; the assertions below read
        // the same notification id back from the manager to see its updated text.
        assertEquals("Listening for new messages", shadowOf(foreground).getContentText());
        NotificationManager notificationManager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification updated = shadowOf(notificationManager).getNotification(shadowOf(reader).getLastForegroundNotificationId());
        assertEquals("Reading message from Alice", shadowOf(updated).getContentText());
        assertTrue(AppDriver.analytics().contains("item_id=read_new_sms"));
    }

    @Test
    public void applicationStartInitialisesTheAdsSdk() throws Exception {
        // This polls up to about 5 seconds (500 checks, 10 ms apart) for the first log under the
        // MobileAds tag, then requires its exact text.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("MobileAds").isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("initialize au.com.welberel.readtext2me ca-app-pub-0000000000000000~0000000000",
                ShadowLog.getLogsForTag("MobileAds").get(0).msg);
    }

    @Test
    public void multipartSmsIsJoinedWithItsTimeAndTheSenderNamedByNumberWithoutContacts() throws Exception {
        // Without READ_CONTACTS no lookup is made, so even a known sender is named by number.
        shadowOf(app()).denyPermissions(READ_CONTACTS);
        preferences().edit().putBoolean("sms_message_time", true).commit();
        // Both PDUs carry a user data header that differs only in its last byte. The expectation
        // below shows the two bodies joined in order.
        byte[] part1 = deliverPdu(ALICE, "Running late", 0x00, new byte[] { 0x05, 0x00, 0x03, 0x11, 0x02, 0x01 });
        byte[] part2 = deliverPdu(ALICE, "sorry", 0x00, new byte[] { 0x05, 0x00, 0x03, 0x11, 0x02, 0x02 });
        driver.broadcast(smsReceived(part1, part2));
        driver.completeSpeechEngineStart();

        // The awaited text must match exactly, including its leading space.
        List<String> spoken = driver.awaitSpoken(" Running late sorry");
        // With contacts denied, the announcement uses the number as PhoneNumberUtils formats it,
        // not the name "Alice".
        assertEquals("Message from " + PhoneNumberUtils.formatNumber(ALICE), spoken.get(0));
        // The time text varies from run to run, so only its prefix is checked; the
        // sms_message_time preference turned it on.
        assertTrue(spoken.get(1).startsWith("Received at "));
    }

    @Test
    public void nothingIsSpokenWhenAGateIsClosed() {
        // Each runnable closes one condition. The index i in the failure message shows which one
        // let a reader start.
        Runnable[] gates = new Runnable[] {
                () -> preferences().edit().putBoolean("enabled", false).commit(),
                () -> preferences().edit().putStringSet("enabled_days", Collections.<String>emptySet()).commit(),
                () -> preferences().edit().putStringSet("enabled_times", Collections.<String>emptySet()).commit(),
                () -> preferences().edit().putBoolean("sms_new_messages", false).commit(),
                () -> shadowOf(app()).denyPermissions(READ_SMS),
                () -> preferences().edit().putBoolean("sms_bluetooth", true).commit(),
                () -> shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING),
        };
        for (int i = 0; i < gates.length; i++) {
            gates[i].run();
            // A fresh driver for each gate means service() sees only what this broadcast started,
            // never a reader left from an earlier iteration.
            AppDriver gatedDriver = new AppDriver();
            gatedDriver.broadcast(smsReceived(deliverPdu(ALICE, "Hello", 0x00, null)));
            assertNull("gate " + i, gatedDriver.service(TextMessageReaderService.class));
            // Reopening everything before the next runnable keeps exactly one gate closed at a
            // time.
            openAllGates();
        }
        // A class 0 (flash) message is not read either.
        driver.broadcast(smsReceived(deliverPdu(ALICE, "Flash", 0x10, null)));
        assertNull(driver.service(TextMessageReaderService.class));
    }

    @Test
    public void translationsSwapWholeWordsInAnyCaseUnlessIgnored() throws Exception {
        // The bundled default translations swap lol, brb and thx.
        driver.broadcast(smsReceived(deliverPdu(ALICE, "LOL brb lollipop", 0x00, null)));
        driver.completeSpeechEngineStart();
        // Matching ignores case, so LOL is swapped, while lollipop stays because only whole words
        // are replaced.
        driver.awaitSpoken("laugh out loud be right back lollipop");
        assertTrue(AppDriver.analytics().contains("item_id=use_translations"));

        // Starting the reader directly with ADDITIONAL_WORDS speaks text without any broadcast;
        // awaitSpoken runs the started service through runServices. IGNORE_TRANSLATIONS leaves
        // "thx lol" as it is, while the next start without that flag translates it.
        app().startService(new Intent(app(), TextMessageReaderService.class)
                .putExtra(TextMessageReaderService.ADDITIONAL_WORDS, "thx lol")
                .putExtra(TextMessageReaderService.IGNORE_TRANSLATIONS, true));
        driver.awaitSpoken("thx lol");
        app().startService(new Intent(app(), TextMessageReaderService.class)
                .putExtra(TextMessageReaderService.ADDITIONAL_WORDS, "thx lol"));
        driver.awaitSpoken("thanks laugh out loud");

        // A replacement is plain text, dollar signs and backslashes included.
        preferences().edit().putString("translations", TranslationJsonUtils.convertListToJson(
                Arrays.asList(new KeyValuePair("tenner", "$10 \\o/")))).commit();
        app().startService(new Intent(app(), TextMessageReaderService.class)
                .putExtra(TextMessageReaderService.ADDITIONAL_WORDS, "a tenner"));
        driver.awaitSpoken("a $10 \\o/");
    }

    @Test
    public void newestMmsIsReadWithItsTextAndAttachments() throws Exception {
        Robolectric.setupContentProvider(TestProviders.Mms.class, "mms");
        // The store holds a SMIL part, two text parts and three attachments. The expectation shows
        // no SMIL text, one line per attachment in part order, then the two text parts joined with
        // a space.
        TestProviders.Mms.store(7, ALICE,
                new String[] { "application/smil", "<smil/>" },
                new String[] { "text/plain", "Look at this" },
                new String[] { "image/jpeg", null },
                new String[] { "text/plain", "and this" },
                new String[] { "audio/amr", null },
                new String[] { "video/mp4", null });
        driver.broadcast(mmsReceived());
        driver.completeSpeechEngineStart();

        assertEquals(Arrays.asList("Message from Alice", "The message has an image", "The message has audio",
                "The message has a video", "Message", "Look at this and this"), driver.awaitSpoken("Look at this and this"));
        assertTrue(AppDriver.analytics().contains("item_id=read_new_mms"));
    }

    @Test
    public void emptyMmsStoreIsLoggedAndNothingSpoken() {
        Robolectric.setupContentProvider(TestProviders.Mms.class, "mms");
        // Storing id 0 empties the inbox, so the receiver service finds no message to read.
        TestProviders.Mms.store(0, null);
        driver.broadcast(mmsReceived());

        // No reader is started and nothing is spoken; the warning checked below under the receiver
        // service's log tag is the only trace.
        assertNull(driver.service(TextMessageReaderService.class));
        assertTrue(spoken().isEmpty());
        boolean warned = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TextMessageReceiverService")) {
            warned |= item.msg.equals("Unable to create TextMessageDetails from MMS!");
        }
        assertTrue(warned);
    }

    private static Intent mmsReceived() {
        Intent intent = new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION);
        // The type is required because AppDriver.broadcast resolves receivers from the manifest,
        // and this receiver's filter matches on the MIME type. The data extra is empty because the
        // message is read from the MMS provider.
        intent.setType("application/vnd.wap.mms-message");
        intent.putExtra("data", new byte[0]);
        return intent;
    }
}
