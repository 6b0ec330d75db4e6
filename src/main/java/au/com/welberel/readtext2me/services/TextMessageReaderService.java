package au.com.welberel.readtext2me.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import au.com.welberel.readtext2me.R;
import au.com.welberel.readtext2me.entities.KeyValuePair;
import au.com.welberel.readtext2me.entities.TextMessageDetails;
import au.com.welberel.readtext2me.entities.TextMessageReaderContainer;
import au.com.welberel.readtext2me.utils.AdMobUtils;
import au.com.welberel.readtext2me.utils.CollectionUtils;
import au.com.welberel.readtext2me.utils.LogUtils;
import au.com.welberel.readtext2me.utils.PreferencesUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Acts as its own TTS init listener, so onInit learns whether the engine started. It is also the
 * focus listener passed to requestAudioFocus in checkBluetoothAudioAvailability.
 */
public class TextMessageReaderService extends WakefulService implements TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Extras keys read by prepareQueueFromNewRequest. A request with ADDITIONAL_WORDS queues a
     * spoken announcement, and IGNORE_TRANSLATIONS set to true keeps translateWords off that
     * announcement.
     */
    public static final String ADDITIONAL_WORDS = "ADDITIONAL_WORDS";
    public static final String IGNORE_TRANSLATIONS = "IGNORE_TRANSLATIONS";

    /**
     * Fixed utterance ids let PromptUtteranceProgressListener.onDone tell a finished prompt from
     * ordinary speech. Generated ids built from hashCode and utteranceCounter never equal these,
     * so ordinary utterances pass through without a handoff.
     */
    private static final String UTTERANCE_ID_FOR_READ_PROMPT = TextMessageReaderService.class.getName() + "-READ-PROMPT";
    private static final String UTTERANCE_ID_FOR_REPLY_PROMPT = TextMessageReaderService.class.getName() + "-REPLY-PROMPT";
    /**
     * The custom-reply prompt also speaks under this id, so onDone sends both auto and custom
     * selection prompts through promptForReplySelection.
     */
    private static final String UTTERANCE_ID_FOR_AUTO_REPLY_SELECTION = TextMessageReaderService.class.getName() + "-REPLY-SELECT";
    private static final String UTTERANCE_ID_FOR_SENDING_RESPONSE = TextMessageReaderService.class.getName() + "-SEND-PROMPT";

    // Labels used when logging the parts of a conversation
    public static final String REDACTED_PROMPT = "Prompt";
    /**
     * Each label is written into the log line by speakWordsWithTranslations, so a redacted
     * utterance still shows which part of the conversation was spoken.
     */
    public static final String REDACTED_PERMISSIONS = "Permissions";
    public static final String REDACTED_WHICH_CUSTOM = "WhichCustom";
    public static final String REDACTED_WHICH_AUTO = "WhichAuto";
    public static final String REDACTED_NO_AUTO_MATCH = "NoAutoMatch";
    public static final String REDACTED_SEND_REPLY = "SendReply";
    public static final String REDACTED_CUSTOM_RESPONSE = "CustomResponse";
    public static final String REDACTED_AUTO_RESPONSE = "AutoResponse";
    public static final String REDACTED_OK_TO_SEND = "OKToSend";
    public static final String REDACTED_ADDITIONAL = "Additional";
    public static final String REDACTED_FROM = "From";
    public static final String REDACTED_TIME = "Time";
    public static final String REDACTED_IMAGE = "Image";
    public static final String REDACTED_AUDIO = "Audio";
    public static final String REDACTED_VIDEO = "Video";
    public static final String REDACTED_MESSAGE = "Message";

    /**
     * Upper bound on idle time, measured from timeOfLastRequest. Once exceeded, shutdownRunnable
     * stops the service even if messages or a prompt are still pending.
     */
    private static final int FIVE_MINUTES_IN_MILLISECONDS = 5 * 60 * 1000;

    private static final String LOG_TAG = "TextReaderService";

    /**
     * Concurrent queue: prepareQueueFromNewRequest adds to it, the speak thread peeks and polls
     * it, and shutdownRunnable reads isEmpty on the handler thread without taking the service
     * lock.
     */
    private Queue<TextMessageReaderContainer> queue;
    private TextToSpeech textToSpeech;
    private boolean ttsInitialised = false;
    /**
     * True from onCreate until onInit runs, whatever the outcome. While it is set,
     * shutdownRunnable keeps rescheduling instead of stopping.
     */
    private boolean ttsInitialising = false;
    /**
     * Guards the one-time audio setup in checkBluetoothAudioAvailability: the focus request, SCO
     * receiver registration and startBluetoothSco. It is reset only in onDestroy.
     */
    private boolean audioInitialised = false;
    /**
     * True once SCO reports connected or bypassAudioRequirements has run. readyToSpeak needs it
     * either way.
     */
    private boolean audioScoInitialised = false;
    private boolean headsetConnected = false;
    /**
     * readyToSpeak accepts either headsetConnected or this flag. A headset that dropped during the
     * service's life therefore does not hold the queue back forever.
     */
    private boolean headsetDisconnectedDuring = false;
    /**
     * Set when a specific Bluetooth device is expected but another headset connected. The
     * following address is kept only for logging in speak.
     */
    private boolean incorrectBluetoothHeadsetConnected = false;
    private String incorrectBluetoothHeadset = "";
    /**
     * True from the moment a prepare-prompt method clears the queue until
     * prepareQueueFromNewRequest processes the returned prompt results. While true, readyToSpeak
     * returns false.
     */
    private boolean prompting = false;
    /**
     * Lets performSpeechDelayIfRequired add its delay only before the first message spoken in this
     * service's life.
     */
    private boolean firstSpeechReady = false;
    private Handler handler;
    private AudioManager audioManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset bluetoothHeadset;
    private FirebaseAnalytics firebaseAnalytics;
    private long timeOfLastRequest = 0;
    /**
     * Incremented before each utterance or pause so that generated ids stay unique within this
     * instance.
     */
    private long utteranceCounter = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the engine is constructed because onInit arrives asynchronously, and
        // shutdownRunnable must not stop the service in between.
        ttsInitialising = true;
        queue = new ConcurrentLinkedQueue<>();
        textToSpeech = new TextToSpeech(this, this);
        // The Handler has no Looper argument, so it binds to the thread running onCreate. Every
        // shutdownRunnable check is posted there.
        handler = new Handler();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // getDefaultAdapter returns null on hardware without Bluetooth. In that case no profile
        // proxy is requested, bluetoothHeadset stays null and the headset receiver is never
        // registered.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Listen for the Bluetooth headset profile
        //noinspection ConstantConditions,ConstantConditions
        if (bluetoothAdapter != null) {
            //noinspection ConstantConditions
            bluetoothAdapter.getProfileProxy(this, bluetoothHeadsetProfileListener, BluetoothProfile.HEADSET);
        }
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        // Recorded on every request so that shutdownRunnable's five-minute idle limit counts from
        // the latest one.
        timeOfLastRequest = System.currentTimeMillis();
        // Drops any pending shutdown check, so only the one re-posted at the end of this method
        // stays in the chain.
        handler.removeCallbacksAndMessages(null);
        // When a particular device is expected, audio setup is left to the headset listener and
        // receiver, which start it only after confirming the preferred device is connected.
        if (!PreferencesUtils.isSpecificBluetoothDeviceExpected(this)) {
            checkBluetoothAudioAvailability();
        }
        prepareQueueFromNewRequest(intent);
        // Informational only. The message is already queued and waits until readyToSpeak turns
        // true once prompting is cleared.
        if (prompting) {
            LogUtils.i(LOG_TAG, "Holding message - waiting for prompt");
        }
        if (readyToSpeak()) {
            asyncSpeak();
        }
        // First idle check, 5 s after this request. shutdownRunnable re-posts itself while there
        // is still work.
        handler.postDelayed(shutdownRunnable, 5000);
    }

    /**
     * Returns true only on the call that actually starts audio setup. In speak, a true result
     * means the loop proceeds only if readyToSpeak also holds. A false result (setup already done,
     * or SCO unavailable and bypassed) lets the loop proceed.
     */
    private boolean checkBluetoothAudioAvailability() {
        // Returns true only when the Bluetooth audio is being prepared by this call
        boolean preparing = false;
        // Without SCO support off-call the Bluetooth route is skipped entirely, and speech uses
        // the non-Bluetooth channel chosen in ttsGreater21 or ttsUnder20.
        if (audioManager.isBluetoothScoAvailableOffCall()) {
            LogUtils.i(LOG_TAG, "Preparing Bluetooth - audio in mode: " + audioManager.getMode());

            // Setup runs once per service life. Later calls skip straight to returning false.
            if (!audioInitialised) {
                preparing = true;
                // Focus is requested only on KitKat and above, on the stream chosen in
                // preferences, as a transient exclusive gain.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Set the flag the user has as the audio focus channel
                    int audioFocusChannelFlag = PreferencesUtils.getSpeechBluetoothAudioChannelFlag(this);
                    LogUtils.d(LOG_TAG, "Requesting audio focus on channel: " + audioFocusChannelFlag);
                    audioManager.requestAudioFocus(this, audioFocusChannelFlag, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
                }
                // Listen for the SCO connection state change
                Intent intent = registerReceiver(audioBroadcastReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
                // registerReceiver returns the last sticky SCO state broadcast, or null if there
                // is none. In that case the state stays -1, which matches no SCO state, and the
                // code waits for audioBroadcastReceiver.
                int scoConnectionState = -1;
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        scoConnectionState = extras.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
                    }
                }
                // SCO already up before setup: readiness is marked now rather than waiting for a
                // state-change broadcast.
                if (scoConnectionState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    LogUtils.d(LOG_TAG, "Audio SCO initialised");
                    audioScoInitialised = true;
                }
                // If starting SCO throws a NullPointerException, the catch treats it as no
                // Bluetooth receiver and bypasses the audio checks so the queue can still be
                // spoken.
                try {
                    audioManager.startBluetoothSco();
                }
                catch (NullPointerException e) {
                    // If this has failed there is no Bluetooth receiver connected
                    LogUtils.e(LOG_TAG, "NPE:No bluetooth receiver connected");
                    bypassAudioRequirements();
                }
                // Set even after a bypass, so setup is not attempted again until onDestroy resets
                // it.
                audioInitialised = true;
            }
        }
        else {
            // Bluetooth SCO not available off call, skip all bluetooth checks
            bypassAudioRequirements();
        }
        return preparing;
    }

    /**
     * Marks SCO and headset requirements as met, leaving readyToSpeak dependent only on TTS
     * initialisation and prompting. Stream selection still follows isBluetoothScoOn, so without
     * SCO the normal speech channel is used.
     */
    private void bypassAudioRequirements() {
        audioScoInitialised = true;
        headsetConnected = true;
        LogUtils.d(LOG_TAG, "Skipping Bluetooth checks");
    }

    @Override
    public void onDestroy() {
        LogUtils.i(LOG_TAG, "onDestroy");

        // Messages still queued at destruction are discarded, not handed on.
        if (queue != null) {
            queue.clear();
        }
        if (audioManager != null) {
            LogUtils.i(LOG_TAG, "Reverting audio manager");
            // Stop to listen for the audio state
            unregisterBroadcastReceiver(audioBroadcastReceiver);
            // Release channel so other apps can use it.
            audioManager.stopBluetoothSco();
            // Release audio focus
            audioManager.abandonAudioFocus(this);
            // Reset the mode
            audioInitialised = false;
            // audioInitialised is cleared just above so a future instance's flags are not
            // affected. The mode is restored to normal after SCO and focus are released.
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        if (handler != null) {
            // Prevents a pending idle check from running against a destroyed service and its
            // shut-down TTS engine.
            handler.removeCallbacks(shutdownRunnable);
        }
        // The headset receiver is registered only in onServiceConnected, which is also where
        // bluetoothHeadset is set. Both are undone together here.
        if (bluetoothAdapter != null && bluetoothHeadset != null) {
            unregisterBroadcastReceiver(headsetBroadcastReceiver);
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        }
        super.onDestroy();
    }

    /**
     * A listener with a null intent speaks without any prompt handoff. Messages queued before the
     * engine was ready are held until this callback, which starts speech if all other conditions
     * hold.
     */
    @Override
    public void onInit(int status) {
        // Update flags to indicate whether have been initialised
        if (status == TextToSpeech.SUCCESS) {
            //noinspection ConstantConditions
            textToSpeech.setOnUtteranceProgressListener(new PromptUtteranceProgressListener(null));
            ttsInitialised = true;
            if (readyToSpeak()) {
                asyncSpeak();
            }
            else {
                LogUtils.w(LOG_TAG, "Holding message on tts initialisation - not ready to speak");
            }
        }
        else {
            // On failure ttsInitialised stays false, so readyToSpeak never passes and queued
            // messages are dropped when shutdownRunnable stops the service.
            LogUtils.w(LOG_TAG, "TTS failed to initialise: " + status);
        }

        // Cleared after both outcomes, so shutdownRunnable can stop the service once the queue and
        // prompting allow it.
        ttsInitialising = false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only driven through started
        // requests.
        return null;
    }

    private boolean readyToSpeak() {
        //noinspection StringBuilderReplaceableByString
        LogUtils.d(LOG_TAG, new StringBuilder().append("Ready to speak? tts=").append(ttsInitialised)
                .append(", sco=").append(audioScoInitialised)
                .append(", headset=").append(headsetConnected)
                .append(headsetDisconnectedDuring ? " (disconnected during)" : "")
                .append(", prompt=").append(prompting).toString());
        // All four must hold. For example, tts=true, sco=true, headset=false, disconnected
        // during=true and prompt=false gives true. The same state with prompt=true gives false.
        return ttsInitialised && audioScoInitialised
                && (headsetConnected || headsetDisconnectedDuring)
                && !prompting;
    }

    /**
     * Starts a fresh thread on every call. Because speak is synchronized on the service,
     * overlapping threads run one after another, and a later one finds the queue empty or not
     * ready and returns.
     */
    private synchronized void asyncSpeak() {
        new Thread(speakRunnable).start();

    }

    /**
     * Holds the service lock for the whole pass, so prepareQueueFromNewRequest and the
     * prompt-preparation methods cannot interleave with it. Speech and pauses are only added to
     * the TTS queue, so one pass can hand many utterances to the engine quickly while they play
     * afterwards.
     */
    private synchronized void speak() {
        // Keep speaking until the queue is empty or a prompt takes over
        while (textToSpeech != null && !queue.isEmpty()) {
            // A wrong headset forces the audio requirements open. Because
            // isPreferredBluetoothDeviceConnected returns false while this flag is set, a
            // Bluetooth-required setting then makes each message be logged as ignored and polled
            // off the queue instead of held.
            if (incorrectBluetoothHeadsetConnected) {
                LogUtils.d(LOG_TAG, "Incorrect bluetooth headset connected: "
                        + incorrectBluetoothHeadset);
                audioInitialised = true;
                bypassAudioRequirements();
            }

            // If we think we have disconnected during the course of things, don't do too much else, other than see we can speak
            if (headsetDisconnectedDuring || !checkBluetoothAudioAvailability() || readyToSpeak()) {
                // Look into the queue, but don't poll unless we succeed
                TextMessageReaderContainer container = queue.peek();

                // Reaching here needs a headset dropped during the service's life, or no audio
                // setup started by this call, or readiness confirmed. The head is only peeked, so
                // a prompt can send it on before it is polled.
                LogUtils.i(LOG_TAG, "Using Bluetooth: " + audioManager.isBluetoothScoOn());

                // Only speak when the Bluetooth requirements for this message are met
                if (container == null || (requiresBluetoothForSms(container) && !isPreferredBluetoothDeviceConnected())) {
                    // An ignored container still falls through to queue.poll below, so it is
                    // dropped rather than retried.
                    LogUtils.i(LOG_TAG, container == null ? "Ignoring message - null container"
                            : "Ignoring message - not correct Bluetooth device");
                }
                else {
                    // Silence is queued in the TTS engine, not slept on this thread, so it is
                    // ordered with the speech that follows.
                    pause(500);
                    // Runs before firstSpeechReady is set on the next line, which is what limits
                    // the delay to the first message.
                    performSpeechDelayIfRequired();
                    firstSpeechReady = true;

                    // Speak the additional words, filtering on translations as required
                    if (!TextUtils.isEmpty(container.getAdditionalWords())) {
                        updateNotification(getString(R.string.notification_text));
                        // Additional words are never redacted in the log. Translations apply
                        // unless the request set IGNORE_TRANSLATIONS.
                        speakWordsWithTranslations(container.getAdditionalWords(),
                                null, !container.isTranslationsIgnored(),
                                false, REDACTED_ADDITIONAL);
                    }

                    // Containers built only from additional words or status text have null
                    // details, so nothing more is spoken for them before they are polled.
                    TextMessageDetails textMessageDetails = container.getTextMessageDetails();
                    if (textMessageDetails != null) {
                        // Re-read for every message, so a preference change takes effect on the
                        // next message in the queue.
                        boolean requiresPrompt = checkRequiresPrompt();
                        //noinspection StringBuilderReplaceableByString
                        LogUtils.i(LOG_TAG, new StringBuilder().append("Text Details: ")
                                .append(container.isPromptedToBeRead()).append("/")
                                .append(container.isMessageAlreadyRead()).append("/")
                                .append(container.isPromptedToReply())
                                .append(requiresPrompt ? "(required)/" : "/")
                                .append(container.isPromptedToSend()).append(" - ")
                                .append(container.getReplySelectionResults()).toString());
                        updateNotification(getString(R.string.notification_text_reading, textMessageDetails.getContactName()));

                        // The header (sender, time and attachments) is spoken when the message is
                        // unread and either no prompt is required or the user has not yet been
                        // prompted. Example: prompt required and not yet prompted gives (!true ||
                        // !false), so the header is spoken and the read prompt follows. A
                        // container returned with promptedToBeRead set gives (!true || !true), so
                        // the header is skipped.
                        if (!container.isMessageAlreadyRead() && (!requiresPrompt || !container.isPromptedToBeRead())) {
                            // Redacted so that the contact name does not appear in the log.
                            speakWords(getString(R.string.message_from, textMessageDetails.getContactName()),
                                    null, true, REDACTED_FROM);

                            // Older messages always announce their time. New SMS or MMS announce
                            // it only when the preference asks for it.
                            if ((!textMessageDetails.isNewSms() && !textMessageDetails.isNewMms())
                                    || PreferencesUtils.readMessageTimeForNewMessages(this)) {
                                speakWords(getString(R.string.message_received_at, textMessageDetails.getFormattedTimestamp()),
                                        null, false, REDACTED_TIME);
                            }
                            if (textMessageDetails.isContainsImage()) {
                                speakWords(getString(R.string.message_has_image),
                                        null, false, REDACTED_IMAGE);
                            }
                            if (textMessageDetails.isContainsAudio()) {
                                speakWords(getString(R.string.message_has_audio),
                                        null, false, REDACTED_AUDIO);
                            }            
                            if (textMessageDetails.isContainsVideo()) {
                                speakWords(getString(R.string.message_has_video),
                                        null, false, REDACTED_VIDEO);
                            }
                            if (requiresPrompt) {
                                // A successful prompt returns from speak with the queue cleared,
                                // handing control to the voice recognition service. Without
                                // permission, a warning is spoken in place of the prompt and
                                // reading goes on without a prompt.
                                if (preparePromptForReading()) {
                                    return;
                                }
                            }
                        }
                        // Reached on the first pass when no prompt is required, after a
                        // declined-permission prompt, or on a returned container not yet marked as
                        // read. The body is redacted in the log but translations apply.
                        if (!container.isMessageAlreadyRead()) {
                            speakWords(getString(R.string.message), null, false, "Prefix");
                            pause(400);
                            speakWords(textMessageDetails.getMessageBody(),
                                    null, true, REDACTED_MESSAGE);
                        }
                        // If a reply is prompted and enabled
                        if (isReplyAllowed()) {
                            // If we haven't prompted to reply, ask the user to select a reply type
                            if (!container.isPromptedToReply()) {
                                // The first pass for a message asks whether to reply. A later
                                // pass, after the user answered, arrives with promptedToReply set
                                // and goes to the else branch.
                                if (preparePromptForReply()) {
                                    return;
                                }
                            }
                            else {
                                // Check if a single option has been selected through speech
                                List<String> replySelectionResults = container.getReplySelectionResults();
                                List<KeyValuePair> autoResponses = PreferencesUtils.getAutoResponses(this);
                                // Results are present when prepareQueueFromNewRequest attached the
                                // spoken answers. It attaches them only to the first non-empty
                                // returned container.
                                if (!CollectionUtils.isEmpty(replySelectionResults)) {
                                    // If a custom reply, send that
                                    if (container.isCustomReply()) {
                                        // Only the first recognition result is used as the custom
                                        // reply text.
                                        String replyText = replySelectionResults.get(0);
                                        speakWords(getString(R.string.speech_sending_custom_response, replyText),
                                                null,true, REDACTED_CUSTOM_RESPONSE);
                                        if (preparePromptForSending(replyText, true)) {
                                            return;
                                        }
                                    }
                                    else {
                                        // If matching an auto response - send that
                                        CollectionUtils.retainAll(autoResponses, replySelectionResults);
                                        // After CollectionUtils.retainAll keeps the auto responses
                                        // matched against the spoken results, exactly one must
                                        // remain. Zero or several matches fall through to the
                                        // retry prompt below.
                                        if (CollectionUtils.size(autoResponses) == 1) {
                                            // The confirmation speaks both key and value, but only
                                            // the value is passed on as the text to send.
                                            KeyValuePair keyValuePair = autoResponses.get(0);
                                            speakWords(getString(R.string.speech_sending_auto_response, keyValuePair.getKey(), keyValuePair.getValue()),
                                                    null, true, REDACTED_AUTO_RESPONSE);
                                            if (preparePromptForSending(keyValuePair.getValue(), false)) {
                                                return;
                                            }
                                        }
                                        else {
                                            // Ask for an auto response
                                            if (preparePromptForAutoReplySelection(true)) {
                                                return;
                                            }
                                        }
                                    }
                                }
                                // Otherwise if a custom reply was requested, prompt for a custom reply
                                else if (container.isCustomReply()) {
                                    // A custom reply was chosen but no text was captured yet, so
                                    // the user is asked to dictate it.
                                    preparePromptForCustomReplySelection();
                                    return;
                                }
                                // Otherwise ask for an auto reply to be selected
                                else {
                                    // No answer captured yet and not a custom reply, so the user
                                    // is asked to choose an auto response for the first time.
                                    if (preparePromptForAutoReplySelection(false)) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                // Done with this message
                queue.poll();
            }
            else {
                LogUtils.d(LOG_TAG, "Not ready to speak");
                // The head message stays queued. A later asyncSpeak from onInit, a receiver, the
                // profile listener or the timer resumes from it.
                break;
            }
        }
    }

    /**
     * Only before the first message, only for a positive delay and only while SCO is on. For
     * example, a 2000 ms preference queues 2000 ms of TTS silence ahead of the first utterance.
     */
    private void performSpeechDelayIfRequired() {
        int speechDelay = PreferencesUtils.getSpeechDelayDurationInMs(this);
        // If we have a speech delay specified, and the audio stream is fired up, sleep for a little bit
        if (!firstSpeechReady && speechDelay > 0 && audioManager.isBluetoothScoOn()) {
            pause(speechDelay);
        }
    }


    private boolean checkRequiresPrompt() {
        return PreferencesUtils.checkSmsRequiresPrompt(this);
    }

    /**
     * Shared pattern of the prepare-prompt methods: queue a short pause, then check the record
     * permission. If it is missing, speak a warning and report failure so the caller continues.
     * Otherwise pack the whole queue, head included, into an intent for VoiceRecognitionService,
     * set prompting, clear the queue, install a listener carrying the intent, and speak the prompt
     * under its fixed utterance id.
     */
    private synchronized boolean preparePromptForReading() {
        pause(400);
        if (!hasPermissionToPrompt()) {
            speakWords(getString(R.string.speech_prompt_for_message_permissions),
                    null, false, REDACTED_PERMISSIONS);
            return false;
        }
        // Transfer the queue contents to the voice recognition service, one extra per container
        Object[] queueAsArray = queue.toArray();
        Intent prompt = new Intent(getApplicationContext(), VoiceRecognitionService.class);
        for (int i = 0; i < queueAsArray.length; i++) {
            TextMessageReaderContainer textMessageReaderContainer = (TextMessageReaderContainer) queueAsArray[i];
            // The return path in prepareQueueFromNewRequest reads KEY_FOR_PROMPTED_MESSAGE first,
            // then this prefix from index 1 upward, stopping at the first missing index. Only the
            // head gets its first toBundle flag set here.
            prompt.putExtra(TextMessageReaderContainer.KEY_PREFIX_FOR_QUEUED_MESSAGE + i,
                    textMessageReaderContainer.toBundle(i == 0, false, false));
        }

        // The order matters: prompting blocks any new speak pass, and clearing the queue leaves
        // nothing for the caller to poll once it returns.
        prompting = true;
        queue.clear();
        // Installed before the prompt is spoken, so onDone for the prompt's utterance id finds the
        // intent.
        textToSpeech.setOnUtteranceProgressListener(new PromptUtteranceProgressListener(prompt));
        speakWords(PreferencesUtils.getSmsPromptMessage(this), UTTERANCE_ID_FOR_READ_PROMPT, false, REDACTED_PROMPT);
        return true;
    }

    private boolean isReplyAllowed() {
        return PreferencesUtils.isSmsReplyEnabled(this);
    }

    /**
     * Before Marshmallow the permission is granted at install time, so only newer versions need
     * the runtime check.
     */
    private boolean hasPermissionToPrompt() {
        // Return true if the record audio permission is granted (or not needed)
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same pattern as preparePromptForReading, with KEY_FOR_AUTO_REPLY_PROMPT set so the return
     * path can tell a declined reply from a declined read. The head bundle gets its first two
     * toBundle flags set.
     */
    private synchronized boolean preparePromptForReply() {
        pause(400);
        if (!hasPermissionToPrompt()) {
            speakWords(getString(R.string.speech_prompt_for_message_permissions), null, false, REDACTED_PERMISSIONS);
            return false;
        }
        Object[] queueAsArray = queue.toArray();
        Intent prompt = new Intent(getApplicationContext(), VoiceRecognitionService.class);
        prompt.putExtra(TextMessageReaderContainer.KEY_FOR_AUTO_REPLY_PROMPT, true);
        for (int i = 0; i < queueAsArray.length; i++) {
            TextMessageReaderContainer textMessageReaderContainer = (TextMessageReaderContainer) queueAsArray[i];
            prompt.putExtra(TextMessageReaderContainer.KEY_PREFIX_FOR_QUEUED_MESSAGE + i,
                    textMessageReaderContainer.toBundle(i == 0, i == 0, false));
        }

        prompting = true;
        queue.clear();
        textToSpeech.setOnUtteranceProgressListener(new PromptUtteranceProgressListener(prompt));
        StringBuilder sb = new StringBuilder(PreferencesUtils.getSmsReplyPromptMessage(this));
        // Optionally appends a hint built from the first word of the auto-response list and the
        // first word of the custom-response list.
        if (PreferencesUtils.includeCustomVsAutoInReplyPrompt(this)) {
            sb.append(' ');
            List<String> autoSwapList = PreferencesUtils.getAutoResponseWordList(this);
            List<String> customSwapList = PreferencesUtils.getCustomResponseWordList(this);
            sb.append(getString(R.string.speech_reply_auto_vs_custom_message, autoSwapList.get(0), customSwapList.get(0)));
        }
        speakWords(sb.toString(), UTTERANCE_ID_FOR_REPLY_PROMPT, false, REDACTED_SEND_REPLY);
        return true;
    }

    /**
     * Same packing as preparePromptForReply but flagged with KEY_FOR_AUTO_REPLY_SELECTION.
     * withFailedMessage picks the retry wording after an unmatched answer.
     */
    private synchronized boolean preparePromptForAutoReplySelection(boolean withFailedMessage) {
        pause(400);
        if (!hasPermissionToPrompt()) {
            speakWords(getString(R.string.speech_prompt_for_message_permissions), null, false, REDACTED_PERMISSIONS);
            return false;
        }
        Object[] queueAsArray = queue.toArray();
        Intent prompt = new Intent(getApplicationContext(), VoiceRecognitionService.class);
        prompt.putExtra(TextMessageReaderContainer.KEY_FOR_AUTO_REPLY_SELECTION, true);
        for (int i = 0; i < queueAsArray.length; i++) {
            TextMessageReaderContainer textMessageReaderContainer = (TextMessageReaderContainer) queueAsArray[i];
            prompt.putExtra(TextMessageReaderContainer.KEY_PREFIX_FOR_QUEUED_MESSAGE + i,
                    textMessageReaderContainer.toBundle(i == 0, i == 0, false));
        }

        prompting = true;
        queue.clear();
        textToSpeech.setOnUtteranceProgressListener(new PromptUtteranceProgressListener(prompt));
        if (withFailedMessage) {
            speakWords(getString(R.string.speech_which_auto_response_retry),
                    UTTERANCE_ID_FOR_AUTO_REPLY_SELECTION, false, REDACTED_NO_AUTO_MATCH);
        }
        else {
            speakWords(getString(R.string.speech_which_auto_response),
                    UTTERANCE_ID_FOR_AUTO_REPLY_SELECTION, false, REDACTED_WHICH_AUTO);
        }

        return true;
    }

    /**
     * Returns nothing. Unlike the other prepare methods, the caller in speak returns whatever
     * happens here. The intent is flagged KEY_FOR_CUSTOM_REPLY, and the prompt reuses the
     * auto-selection utterance id.
     */
    private synchronized void preparePromptForCustomReplySelection() {
        pause(400);
        if (!hasPermissionToPrompt()) {
            speakWords(getString(R.string.speech_prompt_for_message_permissions), null, false,REDACTED_PERMISSIONS);
            return;
        }
        Object[] queueAsArray = queue.toArray();
        Intent prompt = new Intent(getApplicationContext(), VoiceRecognitionService.class);
        prompt.putExtra(TextMessageReaderContainer.KEY_FOR_CUSTOM_REPLY, true);
        for (int i = 0; i < queueAsArray.length; i++) {
            TextMessageReaderContainer textMessageReaderContainer = (TextMessageReaderContainer) queueAsArray[i];
            prompt.putExtra(TextMessageReaderContainer.KEY_PREFIX_FOR_QUEUED_MESSAGE + i,
                    textMessageReaderContainer.toBundle(i == 0, i == 0, false));
        }

        prompting = true;
        queue.clear();
        textToSpeech.setOnUtteranceProgressListener(new PromptUtteranceProgressListener(prompt));
        speakWords(getString(R.string.speech_custom_response),
                UTTERANCE_ID_FOR_AUTO_REPLY_SELECTION, false, REDACTED_WHICH_CUSTOM);
    }

    /**
     * The only packing that sets all three toBundle flags on the head. It also carries the reply
     * text, plus a flag when that text was dictated rather than chosen from auto responses.
     */
    private synchronized boolean preparePromptForSending(String word, boolean isCustomResponse) {
        pause(400);
        if (!hasPermissionToPrompt()) {
            speakWords(getString(R.string.speech_prompt_for_message_permissions), null, false, REDACTED_PERMISSIONS);
            return false;
        }
        Object[] queueAsArray = queue.toArray();
        Intent prompt = new Intent(getApplicationContext(), VoiceRecognitionService.class);
        for (int i = 0; i < queueAsArray.length; i++) {
            TextMessageReaderContainer textMessageReaderContainer = (TextMessageReaderContainer) queueAsArray[i];
            prompt.putExtra(TextMessageReaderContainer.KEY_PREFIX_FOR_QUEUED_MESSAGE + i,
                    textMessageReaderContainer.toBundle(i == 0, i == 0, i == 0));
        }
        prompt.putExtra(TextMessageReaderContainer.KEY_FOR_AUTO_REPLY_MESSAGE, word);
        if (isCustomResponse) {
            prompt.putExtra(TextMessageReaderContainer.KEY_FOR_SEND_CUSTOM_REPLY, true);
        }

        prompting = true;
        queue.clear();
        textToSpeech.setOnUtteranceProgressListener(new PromptUtteranceProgressListener(prompt));
        speakWords(getString(R.string.speech_prompt_for_sending), UTTERANCE_ID_FOR_SENDING_RESPONSE, false, REDACTED_OK_TO_SEND);
        return true;
    }

    /**
     * Resets the listener to one with no intent before dispatching, so later utterances cannot
     * trigger the same handoff twice. The four promptFor methods differ only in their log text.
     */
    private void promptForReading(Intent promptIntent) {
        LogUtils.i(LOG_TAG, "Prompting to read message");
        textToSpeech.setOnUtteranceProgressListener(new PromptUtteranceProgressListener(null));
        sendWakefulWork(this, promptIntent);
    }

    private void promptForReply(Intent promptIntent) {
        LogUtils.i(LOG_TAG, "Prompting to reply to message");
        textToSpeech.setOnUtteranceProgressListener(new PromptUtteranceProgressListener(null));
        sendWakefulWork(this, promptIntent);
    }

    private void promptForReplySelection(Intent promptIntent) {
        LogUtils.i(LOG_TAG, "Prompting to select auto reply message");
        textToSpeech.setOnUtteranceProgressListener(new PromptUtteranceProgressListener(null));
        sendWakefulWork(this, promptIntent);
    }

    private void promptForSending(Intent promptIntent) {
        LogUtils.i(LOG_TAG, "Prompting to send response");
        textToSpeech.setOnUtteranceProgressListener(new PromptUtteranceProgressListener(null));
        sendWakefulWork(this, promptIntent);
    }

    /**
     * Dispatches only when it carries an intent and the finished utterance id equals one of the
     * four fixed prompt ids. Pauses and ordinary speech, with generated ids, are ignored.
     */
    private class PromptUtteranceProgressListener extends UtteranceProgressListener {
        final Intent promptIntent;

        PromptUtteranceProgressListener(Intent promptIntent) {
            this.promptIntent = promptIntent;
        }

        @Override
        public void onStart(String utteranceId) {

        }

        @Override
        public void onDone(String utteranceId) {
            LogUtils.i(LOG_TAG, "Message has been spoken: " + utteranceId);
            if (promptIntent != null) {
                if (UTTERANCE_ID_FOR_READ_PROMPT.equals(utteranceId)) {
                    promptForReading(promptIntent);
                }
                else if (UTTERANCE_ID_FOR_REPLY_PROMPT.equals(utteranceId)) {
                    promptForReply(promptIntent);
                }
                else if (UTTERANCE_ID_FOR_AUTO_REPLY_SELECTION.equals(utteranceId)) {
                    promptForReplySelection(promptIntent);
                }
                else if (UTTERANCE_ID_FOR_SENDING_RESPONSE.equals(utteranceId)) {
                    promptForSending(promptIntent);
                }
            }
        }

        @Override
        public void onError(String utteranceId) {
            // Nothing is dispatched after an error, so prompting stays true until a later request
            // clears it or the five-minute idle limit stops the service.
            LogUtils.d(LOG_TAG, "Error encountered when waiting for utterance: " + utteranceId);
        }
    }

    /**
     * Handles two request shapes. If the extras carry additional words or message details, one new
     * container is queued. Otherwise the extras are treated as prompt results. Requests without
     * extras change nothing.
     */
    private synchronized void prepareQueueFromNewRequest(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Add a new message to the queue (either a standard message, or an additional custom message)
            String additionalWords = extras.getString(ADDITIONAL_WORDS);
            boolean ignoreTranslations = extras.getBoolean(IGNORE_TRANSLATIONS, false);

            Bundle textBundle = extras.getBundle(TextMessageDetails.class.getName());
            TextMessageDetails textMessageDetails = null;
            if (textBundle != null) {
                textMessageDetails = new TextMessageDetails(this, textBundle);
            }

            // Either part alone is enough. A container may hold only words, only details, or both.
            if (additionalWords != null || textMessageDetails != null) {
                LogUtils.d(LOG_TAG, "Add message to queue");
                queue.add(new TextMessageReaderContainer(additionalWords, textMessageDetails, ignoreTranslations));
            }
            // Check for a container wrapping some text details and potentially a reply with an audio message
            else {
                // Just in case we need to re-add content
                Object[] queueAsArray = queue.toArray();
                // Held messages are set aside so that returned containers are queued ahead of
                // anything that arrived while prompting.
                queue.clear();
                Bundle promptContainerBundle = extras.getBundle(TextMessageReaderContainer.KEY_FOR_PROMPTED_MESSAGE);
                String[] replySelectionResults = extras.getStringArray(TextMessageReaderContainer.KEY_FOR_AUTO_REPLY_RESULTS);
                boolean isCustomReply = extras.getBoolean(TextMessageReaderContainer.KEY_FOR_CUSTOM_REPLY_REQUEST, false);
                // Reads KEY_FOR_PROMPTED_MESSAGE first with i at 1, then the prefix key at 1, 2
                // and so on, stopping at the first missing key. Example: extras with the prompted
                // bundle and prefix keys 1 and 2 give three containers, and the missing key 3 ends
                // the loop.
                for (int i = 1; promptContainerBundle != null; promptContainerBundle = extras.getBundle(TextMessageReaderContainer.KEY_PREFIX_FOR_QUEUED_MESSAGE + i), i++) {
                    LogUtils.i(LOG_TAG, "Queued Item: " + (i - 1) + " - " + promptContainerBundle.isEmpty() + " - "
                            + promptContainerBundle.get(TextMessageReaderContainer.BUNDLE_KEY_PROMPT_TO_READ)
                            + "/" + promptContainerBundle.get(TextMessageReaderContainer.BUNDLE_KEY_MESSAGE_ALREADY_READ)
                            + "/" + promptContainerBundle.get(TextMessageReaderContainer.BUNDLE_KEY_PROMPT_TO_REPLY)
                            + "/" + promptContainerBundle.get(TextMessageReaderContainer.BUNDLE_KEY_PROMPT_TO_SEND));
                    // An empty bundle stands for an item that was not continued. A spoken status
                    // line is queued in its place instead of the message.
                    if (promptContainerBundle.isEmpty()) {
                        // When reply text was present, the status string comes from the request,
                        // falling back to the response-skipping text. An analytics event records
                        // whether the reply was custom or chosen.
                        if (extras.getString(TextMessageReaderContainer.KEY_FOR_AUTO_REPLY_MESSAGE) != null) {
                            int statusResId = extras.getInt(TextMessageReaderContainer.KEY_FOR_AUTO_REPLY_MESSAGE_STATUS, R.string.speech_response_skipping);
                            queue.add(new TextMessageReaderContainer(getString(statusResId), null));
                            // Add event to analytics
                            if (extras.getBoolean(TextMessageReaderContainer.KEY_FOR_SEND_CUSTOM_REPLY, false)) {
                                AdMobUtils.logFirebaseEvent(firebaseAnalytics, AdMobUtils.FIREBASE_FEATURE_REPLIES, AdMobUtils.FIREBASE_ITEM_ID_CUSTOM_REPLY);
                            }
                            else {
                                AdMobUtils.logFirebaseEvent(firebaseAnalytics, AdMobUtils.FIREBASE_FEATURE_REPLIES, AdMobUtils.FIREBASE_ITEM_ID_SEND_REPLY);
                            }
                        }
                        else {
                            // A declined reply prompt announces that the response is skipped. Any
                            // other empty item announces that the message is skipped.
                            if (extras.getBoolean(TextMessageReaderContainer.KEY_FOR_AUTO_REPLY_PROMPT, false)) {
                                queue.add(new TextMessageReaderContainer(getString(R.string.speech_response_skipping), null));
                            }
                            else {
                                queue.add(new TextMessageReaderContainer(getString(R.string.speech_skipping_message), null));
                            }
                        }
                    }
                    else {
                        // Spoken results and the custom flag are attached only to the first
                        // non-empty container, then cleared so later containers start without
                        // answers.
                        TextMessageReaderContainer textMessageReaderContainer = new TextMessageReaderContainer(this, promptContainerBundle);
                        textMessageReaderContainer.setReplySelectionResults(replySelectionResults);
                        textMessageReaderContainer.setCustomReply(isCustomReply);
                        queue.add(textMessageReaderContainer);
                        replySelectionResults = null;
                        isCustomReply = false;
                    }
                }

                // Messages that arrived during the prompt go back on the queue after the returned
                // ones.
                if (queueAsArray.length > 0) {
                    for (Object o : queueAsArray) {
                        queue.add((TextMessageReaderContainer) o);
                    }
                }
                // The only place prompting is cleared, so speech resumes only once prompt results
                // have been processed.
                prompting = false;
            }
        }
    }

    /**
     * Convenience path with translations always allowed.
     */
    private void speakWords(String text, String ttsUtteranceId, boolean redact, String label) {
        speakWordsWithTranslations(text, ttsUtteranceId, true, redact, label);
    }

    /**
     * Logs the label and the text, or a redacted marker when redact is true. It then applies
     * translations if allowed and sends the result through the API call suited to the Android
     * version.
     */
    private void speakWordsWithTranslations(String text, String ttsUtteranceId, boolean allowTranslationsToBeApplied, boolean redact, String label) {
        if (!redact) {
            LogUtils.i(LOG_TAG, "Speaking (" + label + "): '" + text + "' - Translate: " + allowTranslationsToBeApplied);
        }
        else {
            LogUtils.i(LOG_TAG, "Speaking (" + label + "): '" + "<redacted>" + "' - Translate: " + allowTranslationsToBeApplied);
        }
        // If translations filtering is enabled, give it to be translated
        if (allowTranslationsToBeApplied) {
            text = translateWords(text);
        }

        // Lollipop added the Bundle-based speak call. Older versions use the deprecated HashMap
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ttsGreater21(text, ttsUtteranceId);
        }
        else {
            ttsUnder20(text, ttsUtteranceId);
        }
    }

    /**
     * Pauses go into the TTS queue with QUEUE_ADD, so they delay playback relative to neighbouring
     * utterances without blocking the calling thread.
     */
    private void pause(int length) {
        LogUtils.d(LOG_TAG, "Sending pause to tts: " + length);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pauseGreater21(length);
        }
        else {
            pauseUnder21(length);
        }
    }

    @SuppressWarnings("deprecation")
    private void pauseUnder21(int length) {
        utteranceCounter++;
        // Generated ids never match the fixed prompt ids, so the listener ignores the end of a
        // pause.
        String ttsUtteranceId = hashCode() + "-PauseOld-" + utteranceCounter;

        HashMap<String, String> params = new HashMap<>();
        // Required to determine if this utterance was a read prompt, a reply prompt or just speech
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ttsUtteranceId);
        textToSpeech.playSilence(length, TextToSpeech.QUEUE_ADD, params);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void pauseGreater21(int length) {
        utteranceCounter++;
        String ttsUtteranceId = hashCode() + "-Pause-" + utteranceCounter;
        textToSpeech.playSilentUtterance(length, TextToSpeech.QUEUE_ADD, ttsUtteranceId);
    }

    @SuppressWarnings("deprecation")
    private void ttsUnder20(String text, String ttsUtteranceId) {
        utteranceCounter++;
        // Set a custom prompt/utterance id if it was passed in, otherwise generate a new one
        HashMap<String, String> params = new HashMap<>();
        // Uses the fixed id when one is given, otherwise a generated one. For example, hashCode
        // 12345 and counter 7 give "12345-SpeakOld-7".
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ttsUtteranceId == null ? hashCode() + "-SpeakOld-" + utteranceCounter : ttsUtteranceId);

        int streamChannel;

        // With SCO on, speech goes to the Bluetooth channel from preferences. Otherwise it uses
        // the normal speech channel, passed as a string in this older API.
        if (audioManager.isBluetoothScoOn()) {
            LogUtils.i(LOG_TAG, "Streaming via Bluetooth-1");
            streamChannel = PreferencesUtils.getSpeechBluetoothAudioChannelFlag(this);
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamChannel));
        }
        else {
            streamChannel = PreferencesUtils.getSpeechAudioChannelFlag(this);
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamChannel));
        }
        if (LogUtils.isRunningDiagnostics()) {
            LogUtils.i(LOG_TAG, "Current volume for audio channel (" + streamChannel + "): " + audioManager.getStreamVolume(streamChannel));
        }
        float speechRate = PreferencesUtils.getSpeechRate(this);
        // A stored rate of 0 leaves the engine's current rate unchanged. Any other value is
        // applied before this utterance and stays in effect for later ones.
        if (speechRate != 0) {
            LogUtils.d(LOG_TAG, "Updating speech rate on TTS-1: " + speechRate);
            textToSpeech.setSpeechRate(speechRate);
        }

        LogUtils.d(LOG_TAG, "Sending message to TTS-1");
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, params);
    }

    /**
     * Same stream and rate handling as ttsUnder20. This path also sets a per-utterance volume,
     * which the engine takes as a value between 0 and 1.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void ttsGreater21(String text, String ttsUtteranceId) {
        utteranceCounter++;
        Bundle params = new Bundle();
        // Set a custom prompt/utterance id if it was passed in, otherwise generate a new one
        String utteranceId = ttsUtteranceId == null ? hashCode() + "-Speak-" + utteranceCounter : ttsUtteranceId;

        int streamChannel;

        if (audioManager.isBluetoothScoOn()) {
            LogUtils.i(LOG_TAG, "Streaming via Bluetooth-2");
            streamChannel = PreferencesUtils.getSpeechBluetoothAudioChannelFlag(this);
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamChannel);
        }
        else {
            streamChannel = PreferencesUtils.getSpeechAudioChannelFlag(this);
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamChannel);
        }
        float speechLevel = PreferencesUtils.getSpeechAudioVolume(this);
        LogUtils.i(LOG_TAG, "Setting TTS volume to: " + speechLevel);
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, speechLevel);
        if (LogUtils.isRunningDiagnostics()) {
            LogUtils.i(LOG_TAG, "Current volume for audio channel (" + streamChannel + "): " + audioManager.getStreamVolume(streamChannel));
        }
        float speechRate = PreferencesUtils.getSpeechRate(this);
        if (speechRate != 0) {
            LogUtils.d(LOG_TAG, "Updating speech rate on TTS-2: " + speechRate);
            textToSpeech.setSpeechRate(speechRate);
        }

        LogUtils.d(LOG_TAG, "Sending message to TTS-2");
        // Queue the message
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, params, utteranceId);
    }

    /**
     * Global preference. requiresBluetoothForSms returns this same value for every container.
     */
    private boolean requiresBluetooth() {
        return PreferencesUtils.requiresBluetooth(this);
    }

    private boolean requiresBluetoothForSms(TextMessageReaderContainer container) {
        return requiresBluetooth();
    }

    /**
     * Returns false while a wrong headset is flagged or SCO is off. With SCO on, it returns true
     * when no headset proxy is available, otherwise it lets preferences judge the proxy's
     * connected devices.
     */
    private boolean isPreferredBluetoothDeviceConnected() {
        boolean preferredBluetoothDeviceConnected = false;
        if (!incorrectBluetoothHeadsetConnected) {
            if (audioManager.isBluetoothScoOn()) {
                preferredBluetoothDeviceConnected = true;
                //noinspection ConstantConditions,ConstantConditions
                if (bluetoothHeadset != null) {
                    preferredBluetoothDeviceConnected =
                            PreferencesUtils.isBluetoothConnectionEstablishedWithPreferredDevice(this,
                                    bluetoothHeadset.getConnectedDevices());
                }
            }
        }
        return  preferredBluetoothDeviceConnected;
    }

    /**
     * If the service has been idle for a while, shut down
     */
    private final Runnable shutdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Checks run in this order: still speaking reschedules. More than five minutes since
            // the last request stops the service even with pending work. Pending init, queue or
            // prompt reschedules. Otherwise it stops. Example: last request 301 s ago, not
            // speaking, prompting true, so the service stops.
            boolean hasWaitedEnough = timeOfLastRequest < (System.currentTimeMillis() - FIVE_MINUTES_IN_MILLISECONDS);
            if (textToSpeech.isSpeaking()) {
                handler.postDelayed(shutdownRunnable, 5000);
            }
            else if (hasWaitedEnough) {
                LogUtils.i(LOG_TAG, "service idle - stopping");
                stopWakefulWork();
            }
            else if (ttsInitialising || !queue.isEmpty() || prompting) {
                handler.postDelayed(shutdownRunnable, 5000);
            }
            else {
                // Nothing left to initialise, speak or prompt for
                LogUtils.i(LOG_TAG, "stopping service");
                stopWakefulWork();
            }
        }
    };

    /**
     * Works through the speech queue, run on a separate thread
     */
    private final Runnable speakRunnable = new Runnable() {
        @Override
        public void run() {
            speak();
        }
    };

    /**
     * Reacts to SCO state updates once checkBluetoothAudioAvailability has registered it, and
     * re-checks readiness on every update.
     */
    private final BroadcastReceiver audioBroadcastReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int currentAudioState = intent.getExtras().getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
            int previousAudioState = intent.getExtras().getInt(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE);
            LogUtils.i(LOG_TAG, "SCO Audio State Changed: " + action + " - " + currentAudioState + ":" + previousAudioState);
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // Connected SCO satisfies the audio requirement and cancels any pending fallback
                // timer.
                if (currentAudioState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    audioScoInitialised = true;
                    // Wait until audio state connects before cancelling timer
                    waitForAudioRequirements.cancel();
                }
                else if (currentAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && previousAudioState == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                    // Give a device that requires bluetooth some time to connect
                    if (requiresBluetooth()) {
                        // A move from connecting to disconnected is a failed connection. When
                        // Bluetooth is required, the 3 s timer gives it time; otherwise the audio
                        // checks are bypassed at once.
                        LogUtils.i(LOG_TAG, "Starting audio requirements timer");
                        waitForAudioRequirements.start();
                    }
                    else {
                        bypassAudioRequirements();
                    }
                }
                // Runs after every SCO update, so a successful connect, an immediate bypass or any
                // other change can all release held messages.
                if (readyToSpeak()) {
                    asyncSpeak();
                }
            }
        }
    };

    /**
     * Single-shot 3 s fallback with no use for ticks. When it finishes without SCO connected,
     * audio requirements are bypassed and speech is started if everything else is ready.
     */
    private final CountDownTimer waitForAudioRequirements = new CountDownTimer(3000, 3000) {

        @Override
        public void onFinish() {
            LogUtils.i(LOG_TAG, "Audio Requirements Timer finished: scoInitialised="+audioScoInitialised);
            // Give up on audio connecting
            if (!audioScoInitialised) {
                bypassAudioRequirements();
                if (readyToSpeak()) {
                    asyncSpeak();
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Not applicable here
        }
    };

    /**
     * Receives the headset profile proxy requested in onCreate. It records devices already
     * connected when the proxy arrives and registers for later connection changes.
     */
    private final BluetoothProfile.ServiceListener bluetoothHeadsetProfileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                bluetoothHeadset = (BluetoothHeadset) proxy;
                List<BluetoothDevice> bluetoothDevices = bluetoothHeadset.getConnectedDevices();
                // A headset already connected counts as connected. If a specific device is
                // expected, audio setup starts only for the preferred one; any other device is
                // flagged as wrong, keeping the first device's address.
                if (bluetoothDevices.size() > 0) {
                    LogUtils.d(LOG_TAG, "Bluetooth headset already connected");
                    headsetConnected = true;
                    headsetDisconnectedDuring = false;
                    if (PreferencesUtils.isSpecificBluetoothDeviceExpected(TextMessageReaderService.this)) {
                        if (PreferencesUtils.isBluetoothConnectionEstablishedWithPreferredDevice(TextMessageReaderService.this, bluetoothDevices)) {
                            checkBluetoothAudioAvailability();
                        }
                        else {
                            incorrectBluetoothHeadsetConnected = true;
                            incorrectBluetoothHeadset = bluetoothDevices.get(0).getAddress();
                        }
                    }
                    // A wrong headset alone is enough to start speak, since speak then bypasses
                    // the audio checks itself.
                    if (incorrectBluetoothHeadsetConnected || readyToSpeak()) {
                        asyncSpeak();
                    }
                }
                // We're interested in this regardless to determine if a bluetooth headset has connected
                registerReceiver(headsetBroadcastReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Losing the proxy counts as a headset dropped during the service's life: readyToSpeak
            // still accepts it, and the wrong-device flag is cleared.
            if (profile == BluetoothProfile.HEADSET) {
                LogUtils.d(LOG_TAG, "Bluetooth headset disconnected");
                unregisterBroadcastReceiver(headsetBroadcastReceiver);
                headsetConnected = false;
                headsetDisconnectedDuring = true;
                incorrectBluetoothHeadsetConnected = false;
                bluetoothHeadset = null;
            }
        }
    };

    /**
     * Tracks headset connection changes after the profile proxy is available, mirroring the checks
     * done in onServiceConnected.
     */
    private final BroadcastReceiver headsetBroadcastReceiver = new BroadcastReceiver() {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                //noinspection ResourceType
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
                LogUtils.i(LOG_TAG, "Headset Action = " + action + " - State = " + state);
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    headsetConnected = true;
                    headsetDisconnectedDuring = false;
                    if (PreferencesUtils.isSpecificBluetoothDeviceExpected(TextMessageReaderService.this)) {
                        // Stays null when the proxy has gone. The null list is still passed to the
                        // preference check, and the address below falls back to empty text.
                        List<BluetoothDevice> connectedDevices = null;
                        if (bluetoothHeadset != null) {
                            connectedDevices = bluetoothHeadset.getConnectedDevices();
                        }
                        if (PreferencesUtils.isBluetoothConnectionEstablishedWithPreferredDevice(TextMessageReaderService.this, connectedDevices)) {
                            checkBluetoothAudioAvailability();
                        }
                        else {
                            incorrectBluetoothHeadsetConnected = true;
                            incorrectBluetoothHeadset = CollectionUtils.isEmpty(connectedDevices) ? ""
                                    : connectedDevices.get(0).getAddress();
                        }
                    }
                }
                else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    // A disconnect keeps speech possible through the disconnected-during flag and
                    // clears any wrong-device flag.
                    headsetConnected = false;
                    headsetDisconnectedDuring = true;
                    incorrectBluetoothHeadsetConnected = false;
                }
                // Same trigger as in onServiceConnected: a wrong headset or full readiness starts
                // a speak pass.
                if (incorrectBluetoothHeadsetConnected || readyToSpeak()) {
                    asyncSpeak();
                }
            }
        }
    };

    /**
     * Focus changes are ignored. The service only needs to be the listener passed to
     * requestAudioFocus.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    /**
     * Applies each translation pair in list order to the running result, so later pairs see
     * earlier replacements. The key is quoted so its characters match literally, and the value is
     * quoted so dollar signs and backslashes are inserted as written.
     */
    private String translateWords(String text) {
        String translated = text;
        // Seek through a list of translations to find and replace
        List<KeyValuePair> translations = PreferencesUtils.getTranslations(this);
        // Matching is whole-word and case-insensitive. For example, key "lol" with value
        // "laughing" turns "LOL ok" into "laughing ok" but leaves "lollipop" unchanged.
        for (KeyValuePair translation : translations) {
            try {
                // Replace words only, case insensitive via regular expressions
                translated = translated.replaceAll("(?i)\\b" + Pattern.quote(translation.getKey()) + "\\b", Matcher.quoteReplacement(translation.getValue()));
            }
            catch (PatternSyntaxException e) {
                // A failing pair is logged and skipped, and the remaining pairs are still applied.
                LogUtils.e(LOG_TAG, "Failed to translate using the translation key: " + translation.getKey() + " (skipping)", e);
            }
        }
        LogUtils.i(LOG_TAG, "Translations applied: " + !text.equals(translated));
        // The analytics event is logged only when some translation actually changed the text.
        if (!text.equals(translated)) {
            AdMobUtils.logFirebaseEvent(firebaseAnalytics, AdMobUtils.FIREBASE_FEATURE_FEATURES, AdMobUtils.FIREBASE_ITEM_ID_USE_TRANSLATIONS);
        }
        return translated;
    }
}
