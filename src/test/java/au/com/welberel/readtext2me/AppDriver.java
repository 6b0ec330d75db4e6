package au.com.welberel.readtext2me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Plays the phone around the app in tests: delivers broadcasts, starts the services that the app
 * asks for (keeping each running until it stops itself), completes the speech engine's start and
 * collects what was spoken.
 */
public class AppDriver {

    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int heard;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /**
     * Delivers the broadcast as the system would, to each receiver that the manifest declares for
     * it, and runs every service that follows from it. (Robolectric registers manifest receivers
     * without their filters' MIME types, so its sendBroadcast misses typed intents.)
     */
    public void broadcast(Intent intent) {
        for (ResolveInfo receiver : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app(), intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        runServices();
    }

    /**
     * Starts (or hands on to the running instance of) each service the app has asked for, and
     * destroys each that has stopped itself, as the system does.
     */
    @SuppressWarnings("unchecked")
    public void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        destroyStopped();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    running.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            controller.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            destroyStopped();
        }
    }

    private void destroyStopped() {
        Iterator<ServiceController<? extends Service>> services = running.values().iterator();
        while (services.hasNext()) {
            ServiceController<? extends Service> controller = services.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Reports the speech engine as ready, as it does some time after the reader creates it. */
    public void completeSpeechEngineStart() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    public static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? new ArrayList<String>() : new ArrayList<>(shadowOf(tts).getSpokenTextList());
    }

    /**
     * Waits for the reader's speaking thread until the newest words spoken are lastWords, running
     * the main looper (utterances finish there) and any services started meanwhile; returns what
     * was spoken since the previous call.
     */
    public List<String> awaitSpoken(String lastWords) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            runServices();
            List<String> spoken = spoken();
            if (spoken.size() > heard && spoken.get(spoken.size() - 1).equals(lastWords)) {
                List<String> news = spoken.subList(heard, spoken.size());
                heard = spoken.size();
                return news;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("never spoken last: " + lastWords + ", spoken: " + spoken());
    }

    /** The analytics events logged by the Firebase stand-in, one a line. */
    public static String analytics() {
        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.append(item.msg).append('\n');
        }
        return events.toString();
    }

    /** An SMS_RECEIVED broadcast carrying the PDUs of one message. */
    public static Intent smsReceived(byte[]... pdus) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", (Object[]) pdus);
        intent.putExtra("format", "3gpp");
        return intent;
    }

    /**
     * A GSM SMS-DELIVER PDU from a national number, in the 7-bit default alphabet (plain letters,
     * digits and spaces), with an optional user data header.
     */
    public static byte[] deliverPdu(String from, String text, int dataCodingScheme, byte[] userDataHeader) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04 | (userDataHeader != null ? 0x40 : 0)); // SMS-DELIVER, no more messages
        pdu.write(from.length());
        pdu.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            int low = from.charAt(i) - '0';
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00); // protocol id
        pdu.write(dataCodingScheme);
        pdu.write(new byte[] { 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00 }, 0, 7); // 16/12/26 12:00:00
        int headerBytes = userDataHeader == null ? 0 : userDataHeader.length;
        int headerSeptets = (headerBytes * 8 + 6) / 7;
        int septets = headerSeptets + text.length();
        byte[] userData = new byte[(septets * 7 + 7) / 8];
        for (int i = 0; i < headerBytes; i++) {
            userData[i] = userDataHeader[i];
        }
        for (int c = 0; c < text.length(); c++) {
            int bit = (headerSeptets + c) * 7;
            for (int b = 0; b < 7; b++, bit++) {
                if ((text.charAt(c) >> b & 1) != 0) {
                    userData[bit / 8] |= (byte) (1 << (bit % 8));
                }
            }
        }
        pdu.write(septets);
        pdu.write(userData, 0, userData.length);
        return pdu.toByteArray();
    }
}
