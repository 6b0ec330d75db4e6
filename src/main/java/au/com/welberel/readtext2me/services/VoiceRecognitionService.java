/*
 * Listens for a spoken answer to a prompt about a text message and forwards the answer, or the
 * lack of one, to TextMessageReaderService as new wakeful work. doWakefulWork keeps the incoming
 * intent in queuedMessages and posts a start message to IncomingHandler. That handler may open
 * voice recognition on a Bluetooth headset, then starts the SpeechRecognizer, whose
 * SpeechRecognitionListener hands the recognised phrases to processVoiceResults. Two countdown
 * timers and onError share retryCount to restart listening, and a third timer gives up at once
 * when no result comes in time. processVoiceResults picks one handler from flags in the queued
 * intent, and the send-reply path may also send an SMS and wait for its sent broadcasts before
 * calling stopWakefulWork.
 */
package au.com.welberel.readtext2me.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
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
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.text.TextUtils;

import au.com.welberel.readtext2me.R;
import au.com.welberel.readtext2me.entities.TextMessageDetails;
import au.com.welberel.readtext2me.entities.TextMessageReaderContainer;
import au.com.welberel.readtext2me.utils.AdMobUtils;
import au.com.welberel.readtext2me.utils.CollectionUtils;
import au.com.welberel.readtext2me.utils.LogUtils;
import au.com.welberel.readtext2me.utils.PreferencesUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * All per-prompt state lives in instance fields (queuedMessages, retryCount, the listening and
 * timer flags, smsPartsToReport), so each doWakefulWork call replaces the previous prompt's
 * context rather than running beside it.
 */
public class VoiceRecognitionService extends WakefulService {

    private static final String LOG_TAG = "VoiceRecognitionService";

    /**
     * Posted by doWakefulWork, the two retrying timers and onError; IncomingHandler cancels any
     * session still marked as listening before it starts a new one.
     */
    private static final int MSG_RECOGNIZER_START_LISTENING = 1;

    /**
     * Only posted by the two retrying timers, each time immediately before a start message.
     */
    private static final int MSG_RECOGNIZER_CANCEL = 2;

    private SpeechRecognizer mSpeechRecognizer;

    /**
     * True from startListening until onResults, onError or cancelListener; a start request that
     * finds it true cancels the running session first.
     */
    private boolean mIsListening;

    /**
     * Each of these three flags pairs with one CountDownTimer below and is set only while that
     * timer is meant to run; every onFinish checks its flag first, so a timer that was cancelled
     * or already handled does nothing. Volatile makes each write visible to whichever thread runs
     * the next callback.
     */
    private volatile boolean mIsCountDownOn;

    private volatile boolean mIsStartListenerTimerOn;

    private volatile boolean mUserNotSpeakingTimerOn;

    /**
     * Action string shared by the sent PendingIntent and the receiver's IntentFilter in sendSMS;
     * the two must stay equal or no sent status ever arrives.
     */
    private static final String EVENT_SMS_SENT = "ReadText2Me.SMS_SENT";

    /**
     * Number of SMS parts whose sent status is still awaited; set in sendSMS, then counted down
     * and finally forced to 0 by smsSentBroadcastReceiver, so one status is reported per reply.
     */
    private int smsPartsToReport;

    /**
     * Runs start and cancel requests one at a time on the looper of the thread that builds the
     * service, in the order they were posted, so a cancel sent before a start always completes
     * first. It holds the service only through a WeakReference.
     */
    @SuppressLint("HandlerLeak")
    private static class IncomingHandler extends Handler {
        private final WeakReference<VoiceRecognitionService> mtarget;

        IncomingHandler(VoiceRecognitionService target) {
            mtarget = new WeakReference<VoiceRecognitionService>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtils.i(LOG_TAG, "handleMessage: " + msg.what);
            final VoiceRecognitionService service = mtarget.get();

            switch (msg.what) {
                case MSG_RECOGNIZER_START_LISTENING:
                    try {
                        // A start can arrive while a session is still open, e.g. a new
                        // doWakefulWork while the previous prompt is still being listened to, so
                        // the old session and its timers are torn down first.
                        if (service.mIsListening) {
                            LogUtils.i(LOG_TAG, "handleMessage (already listening)");
                            service.cancelListener();
                        }

                        // Runs before startListening; voiceRecognitionDevice records which
                        // headset, if any, must be stopped later.
                        service.startBluetoothVoiceRecognitionIfRequired();

                        // The listener is set again on each start, so every session reports to
                        // speechRecognitionListener.
                        service.mSpeechRecognizer.setRecognitionListener(service.speechRecognitionListener);
                        // Requests free-form recognition on behalf of this package; the candidate
                        // phrases come back as a string list in onResults.
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, service.getPackageName());
                        service.mSpeechRecognizer.startListening(intent);
                        service.mIsListening = true;
                        // Arms the 6-second failed-start timer; onReadyForSpeech or onError
                        // disarms it, otherwise its onFinish counts a retry.
                        service.mIsStartListenerTimerOn = true;
                        service.mFailedStartListeningTimer.start();
                    } catch(Throwable t) {
                        // Any failure while starting is treated like an unanswered prompt:
                        // processVoiceResults(null) forwards the default outcome.
                        LogUtils.e(LOG_TAG, "Issue processing start listener", t);
                        service.processVoiceResults(null);
                    }
                    break;

                case MSG_RECOGNIZER_CANCEL:
                    // Besides cancelling the recognizer, cancelListener also stops the headset
                    // link and the start and not-speaking timers.
                    service.cancelListener();
                    break;
            }
        }
    }

    /**
     * In-process Messenger around the handler; the service posts to itself through it, and because
     * Messenger.send declares RemoteException, each call site must catch it.
     */
    private final Messenger mServerMessenger = new Messenger(new IncomingHandler(this));

    /**
     * The work intent of the current prompt; its extras are forwarded to TextMessageReaderService
     * with the outcome, and once it is null (after onDestroy) processVoiceResults returns without
     * doing anything.
     */
    private Intent queuedMessages;
    private AudioManager audioManager;
    private ToneGenerator toneGenerator;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset bluetoothHeadset;
    /**
     * Headset on which startVoiceRecognition succeeded; null when none, so
     * stopBluetoothVoiceRecognitionIfRequired only stops what was started.
     */
    private BluetoothDevice voiceRecognitionDevice;
    private SpeechRecognitionListener speechRecognitionListener = new SpeechRecognitionListener();
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Failed attempts for the current prompt, shared by the no-speech countdown, the failed-start
     * timer and onError; it resets to 0 on new work and after retries run out.
     */
    private int retryCount = 0;

    @Override
    public void onCreate()
    {
        LogUtils.i(LOG_TAG, "Initialising servce: recognitionAvailable=" + SpeechRecognizer.isRecognitionAvailable(this));
        super.onCreate();

        // One recognizer is created per service instance and reused for every prompt; onDestroy
        // destroys it.
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mSpeechRecognizer.setRecognitionListener(speechRecognitionListener);

        // Setup bluetooth; the headset proxy is delivered to bluetoothHeadsetProfileListener
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The proxy arrives later through bluetoothHeadsetProfileListener; until then
        // bluetoothHeadset is null and the Bluetooth voice recognition step is skipped.
        bluetoothAdapter.getProfileProxy(getApplicationContext(), bluetoothHeadsetProfileListener, BluetoothProfile.HEADSET);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void doWakefulWork(Intent intent)
    {
        LogUtils.i(LOG_TAG, "WakeUp");

        // Keep the messages currently being processed
        queuedMessages = intent;

        // Start retries from scratch
        retryCount = 0;

        // Starting is posted rather than called directly, so it runs on the handler's looper just
        // as the retries do.
        Message msg = Message.obtain(null, MSG_RECOGNIZER_START_LISTENING);

        try {
            mServerMessenger.send(msg);
        } catch(RemoteException re) {
            LogUtils.e(LOG_TAG, "onStartCommand-error", re);

            // Fallback using default action in case there was some issue
            // with sending the request to process the voice results.
            processVoiceResults(null);
            stopWakefulWork();
        }
    }

    private final BluetoothProfile.ServiceListener bluetoothHeadsetProfileListener = new BluetoothProfile.ServiceListener()
    {

        // Keeps only the HEADSET proxy; callbacks for other profiles are ignored.
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }

            LogUtils.i(LOG_TAG, "Headset connected");
            bluetoothHeadset = (BluetoothHeadset) proxy;
        }

        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }

            LogUtils.i(LOG_TAG, "Headset disconnected");
            // With the proxy gone, the Bluetooth step is skipped until a new proxy is delivered.
            bluetoothHeadset = null;
        }
    };

    /**
     * Opens a Bluetooth voice recognition link only when the adapter is enabled, the headset proxy
     * is connected and PreferencesUtils accepts the connected device list.
     */
    void startBluetoothVoiceRecognitionIfRequired()
    {
        LogUtils.i(LOG_TAG, "Checking startBluetoothVoiceRecognition - BT.enabled: " + bluetoothAdapter.isEnabled() + ", BT Headset: " + (bluetoothHeadset != null));
        if(bluetoothAdapter.isEnabled() && bluetoothHeadset != null)
        {
            List<BluetoothDevice> bluetoothDeviceList = bluetoothHeadset.getConnectedDevices();

            if(PreferencesUtils.isBluetoothConnectionEstablishedWithPreferredDevice(this, bluetoothDeviceList))
            {
                // Start voice recognition on the first connected device that accepts it
                for(BluetoothDevice headsetDevice : bluetoothDeviceList) {
                    // startVoiceRecognition returns false for a device that refuses, so the loop
                    // tries the next one and stops at the first success.
                    if(bluetoothHeadset.startVoiceRecognition(headsetDevice)) {
                        LogUtils.i(LOG_TAG, "startBluetoothVoiceRecognition: " + headsetDevice);
                        voiceRecognitionDevice = headsetDevice;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called by cancelListener and onDestroy; it stops recognition only on the device recorded at
     * start.
     */
    void stopBluetoothVoiceRecognitionIfRequired()
    {
        // Only stop if voice recognition was started on a device
        if(bluetoothHeadset != null && voiceRecognitionDevice != null)
        {
            LogUtils.i(LOG_TAG, "stopBluetoothVoiceRecognition: " + voiceRecognitionDevice);
            bluetoothHeadset.stopVoiceRecognition(voiceRecognitionDevice);
        }

        // Always cleared, so a later call does nothing until a new start succeeds.
        voiceRecognitionDevice = null;
    }

    //Count down timer for Jelly Bean work around
    private final CountDownTimer mNoSpeechCountDown = new CountDownTimer(5000, 5000) {

        @Override
        public void onTick(long millisUntilFinished) {

        }

        // Fires 5 seconds after onReadyForSpeech (started only on Jelly Bean and later) unless
        // onBeginningOfSpeech or onError cleared mIsCountDownOn first, that is, when nobody
        // started talking in time.
        @Override
        public void onFinish() {
            if(!mIsCountDownOn) {
                LogUtils.d(LOG_TAG, "Countdown completed, yet not running");
                return;
            }

            // Cleared first so that onDestroy and the listener no longer treat this countdown as
            // running.
            mIsCountDownOn = false;

            retryCount++;
            int maxRetries = PreferencesUtils.getSmsPromptRetriesCount(VoiceRecognitionService.this);
            LogUtils.d(LOG_TAG, "Timed out - retry count: " + retryCount + ", maxRetries: " + maxRetries);

            // Retries while the count is at most the preference: with maxRetries 2, failures 1 and
            // 2 restart listening and failure 3 gives up with a null result; with maxRetries 0 the
            // first timeout gives up.
            if(retryCount <= maxRetries) {
                Message message = Message.obtain(null, MSG_RECOGNIZER_CANCEL);

                try {
                    mServerMessenger.send(message);
                    // Cancel is queued before start and the handler processes them in that order,
                    // so the old session is gone before the new one begins.
                    message = Message.obtain(null, MSG_RECOGNIZER_START_LISTENING);
                    mServerMessenger.send(message);

                } catch(RemoteException re) {
                    LogUtils.e(LOG_TAG, "Unexpected error encountered when restarting listener", re);
                    processVoiceResults(null);
                }
            } else {
                LogUtils.i(LOG_TAG, "Exceeded retries in countdown waiting for prompt response");
                processVoiceResults(null);
                // Reset so that a later prompt in this instance starts with a full set of retries.
                retryCount = 0;
            }
        }
    };

    // Just in case it sits waiting for the user to provide the next step user against the speech with
    // a maximum 30 sec timer which will exit out this service and move onto the next message.
    private final CountDownTimer mUserNotSpeakingTimer = new CountDownTimer(30000, 30000) {

        @Override
        public void onTick(long millisUntilFinished) {

        }

        // Started by onBeginningOfSpeech and stopped by onResults, onError or cancelListener;
        // after 30 seconds without results it gives up at once, with no retry, by passing a null
        // result to processVoiceResults.
        @Override
        public void onFinish() {
            if(!mUserNotSpeakingTimerOn) {
                LogUtils.d(LOG_TAG, "User not speaking timer completed, yet not running");
                return;
            }

            mUserNotSpeakingTimerOn = false;
            LogUtils.i(LOG_TAG, "Not responding, so just assume skipping message");
            processVoiceResults(null);
        }
    };

    //Count down timers, e.g. to detect whether it is listening or not
    private final CountDownTimer mFailedStartListeningTimer = new CountDownTimer(6000, 6000) {

        @Override
        public void onTick(long millisUntilFinished) {

        }

        // Fires 6 seconds after startListening if onReadyForSpeech never came; it shares
        // retryCount and the retry rule with the no-speech countdown, so both kinds of failure
        // count toward one limit.
        @Override
        public void onFinish() {
            if(!mIsStartListenerTimerOn) {
                LogUtils.d(LOG_TAG, "Start Listening completed, yet not running");
                return;
            }

            mIsStartListenerTimerOn = false;

            retryCount++;
            int maxRetries = PreferencesUtils.getSmsPromptRetriesCount(VoiceRecognitionService.this);
            LogUtils.d(LOG_TAG, "Start Listener Timed out - retry count: " + retryCount + ", maxRetries: " + maxRetries);

            if(retryCount <= maxRetries) {
                Message message = Message.obtain(null, MSG_RECOGNIZER_CANCEL);

                try {
                    mServerMessenger.send(message);
                    message = Message.obtain(null, MSG_RECOGNIZER_START_LISTENING);
                    mServerMessenger.send(message);

                } catch(RemoteException re) {
                    LogUtils.e(LOG_TAG, "Unexpected error encountered when restarting listener", re);
                    processVoiceResults(null);
                }
            } else {
                LogUtils.i(LOG_TAG, "Exceeded retries in start listener waiting for prompt response");
                processVoiceResults(null);
                retryCount = 0;
            }
        }
    };

    /**
     * Ends the current session: stops the headset link, cancels the recognizer and disarms the
     * failed-start and not-speaking timers. The no-speech countdown is not touched here; its flag
     * is cleared by onBeginningOfSpeech, onError or its own onFinish.
     */
    void cancelListener()
    {
        stopBluetoothVoiceRecognitionIfRequired();

        mSpeechRecognizer.cancel();
        mIsListening =  false;

        if(mIsStartListenerTimerOn) {
            mIsStartListenerTimerOn = false;
            mFailedStartListeningTimer.cancel();
        }

        if(mUserNotSpeakingTimerOn) {
            mUserNotSpeakingTimerOn = false;
            mUserNotSpeakingTimer.cancel();
        }
    }

    /**
     * Timers are cancelled only when their flag says they run; the flags are not cleared here, but
     * queuedMessages is nulled at the end so any callback that still reaches processVoiceResults
     * returns early.
     */
    @Override
    public void onDestroy() {
        LogUtils.i(LOG_TAG, "Cleanup");
        super.onDestroy();

        if(mIsCountDownOn) {
            mNoSpeechCountDown.cancel();
        }

        if(mIsStartListenerTimerOn) {
            mFailedStartListeningTimer.cancel();
        }

        if(mUserNotSpeakingTimerOn) {
            mUserNotSpeakingTimer.cancel();
        }

        if (mSpeechRecognizer != null) {
            try {
                // An IllegalArgumentException from destroy is swallowed so the rest of the cleanup
                // still runs.
                mSpeechRecognizer.destroy();
            } catch (IllegalArgumentException e) {
                // Ignore
            }
        }

        // Headset recognition is stopped while the proxy is still open, and only then is the proxy
        // closed.
        if(bluetoothAdapter != null && bluetoothHeadset != null) {
            stopBluetoothVoiceRecognitionIfRequired();
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        }

        // The receiver that sendSMS registers for sent reports is released here, when the service
        // ends.
        unregisterBroadcastReceiver(smsSentBroadcastReceiver);

        // The tone generator exists only if a beep was played during this instance's life.
        if(toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
        }

        queuedMessages = null;
    }

    /**
     * Routes one recognition outcome (null means no answer) to exactly one handler, chosen by
     * flags in queuedMessages in this priority: auto reply selection, custom reply selection, a
     * non-empty auto reply message to confirm, a reply type prompt, and otherwise a plain prompt.
     * E.g. an intent with both KEY_FOR_CUSTOM_REPLY and an auto reply message set takes the custom
     * reply path.
     */
    private void processVoiceResults(List<String> results)
    {
        if(queuedMessages == null) {
            LogUtils.d(LOG_TAG, "queuedMessages is null during processVoiceResults - ignoring");
            return;
        }

        boolean requestAutoReplySelection = queuedMessages.getBooleanExtra(TextMessageReaderContainer.KEY_FOR_AUTO_REPLY_SELECTION, false);
        boolean requestCustomReplySelection = queuedMessages.getBooleanExtra(TextMessageReaderContainer.KEY_FOR_CUSTOM_REPLY, false);
        String autoresponseMessage = queuedMessages.getStringExtra(TextMessageReaderContainer.KEY_FOR_AUTO_REPLY_MESSAGE);
        boolean requestReplyTypePrompt = queuedMessages.getBooleanExtra(TextMessageReaderContainer.KEY_FOR_AUTO_REPLY_PROMPT, false);
        boolean handled;

        // Selection requests are handled before sending an auto response
        if(requestAutoReplySelection) {
            handled = processVoiceResultsForAutoReplySelection(results);
        } else if(requestCustomReplySelection) {
            handled = processVoiceResultsForCustomReplySelection(results);
        } else if(!TextUtils.isEmpty(autoresponseMessage)) {
            handled = processVoiceResultsForSendResponse(results, autoresponseMessage);
        } else if(requestReplyTypePrompt) {
            handled = processVoiceResultsForReplyTypePrompt(results);
        } else {
            handled = processVoiceResultsForPrompts(results);
        }

        // Every handler returns true except the send-reply path after an SMS went out; then the
        // work stays open until smsSentBroadcastReceiver reports and calls stopWakefulWork.
        if(handled) {
            stopWakefulWork();
        }
    }

    /**
     * Forwards the heard phrases as the auto reply choice unless one of them is an abort keyword.
     * A null result also counts as a choice and is sent as an empty array.
     */
    private boolean processVoiceResultsForAutoReplySelection(List<String> results)
    {
        Context context = getApplicationContext();
        Intent voiceResultsIntent = new Intent(context, TextMessageReaderService.class);

        // Keywords are split on commas with any spaces around them, so "stop , cancel" yields
        // "stop" and "cancel".
        String [] abortKeywords = getString(R.string.speech_keywords_abort_reply).split("\\s*,\\s*");
        List<String> abortOptions = Arrays.asList(abortKeywords);

        // Results are not lowercased on this path and disjoint compares whole strings, so a phrase
        // must equal a keyword exactly, case included; "stop now" would not match a keyword
        // "stop".
        if(results == null || Collections.disjoint(results, abortOptions)) {
            LogUtils.d(LOG_TAG, "Auto reply selection provided");
            voiceResultsIntent.putExtras(queuedMessages.getExtras());

            String [] resultsArray = results == null ? new String[0] : results.toArray(new String[results.size()]);
            voiceResultsIntent.putExtra(TextMessageReaderContainer.KEY_FOR_AUTO_REPLY_RESULTS, resultsArray);

        } else {
            // Assume given abort response was "No"
            LogUtils.d(LOG_TAG, "Skipping auto reply selection");
            // Replacing the prompted message with an empty bundle clears the pending prompt before
            // the extras are copied into the forwarded intent.
            queuedMessages.putExtra(TextMessageReaderContainer.KEY_FOR_PROMPTED_MESSAGE, new Bundle());
            voiceResultsIntent.putExtras(queuedMessages.getExtras());
        }

        WakefulService.sendWakefulWork(context, voiceResultsIntent);

        return true;
    }

    /**
     * Same decision as the auto reply selection path, but a non-abort answer also sets
     * KEY_FOR_CUSTOM_REPLY_REQUEST alongside the phrases.
     */
    private boolean processVoiceResultsForCustomReplySelection(List<String> results)
    {
        Context context = getApplicationContext();
        Intent voiceResultsIntent = new Intent(context, TextMessageReaderService.class);

        String [] abortKeywords = getString(R.string.speech_keywords_abort_reply).split("\\s*,\\s*");
        List<String> abortOptions = Arrays.asList(abortKeywords);

        if(results == null || Collections.disjoint(results, abortOptions)) {

            LogUtils.d(LOG_TAG, "Custom reply provided");
            voiceResultsIntent.putExtras(queuedMessages.getExtras());

            String [] resultsArray = results == null ? new String[0] : results.toArray(new String[results.size()]);
            voiceResultsIntent.putExtra(TextMessageReaderContainer.KEY_FOR_AUTO_REPLY_RESULTS, resultsArray);
            voiceResultsIntent.putExtra(TextMessageReaderContainer.KEY_FOR_CUSTOM_REPLY_REQUEST, true);
        } else {
            LogUtils.d(LOG_TAG, "Skipping custom reply selection");
            queuedMessages.putExtra(TextMessageReaderContainer.KEY_FOR_PROMPTED_MESSAGE, new Bundle());
            voiceResultsIntent.putExtras(queuedMessages.getExtras());
        }

        WakefulService.sendWakefulWork(context, voiceResultsIntent);

        return true;
    }

    /**
     * Decides how to reply: the first matching list wins, checked as auto reply words, then custom
     * reply words, then repeat keywords; anything else, null included, clears the prompted message
     * and ends reply processing for this message.
     */
    private boolean processVoiceResultsForReplyTypePrompt(List<String> results)
    {
        // Phrases are lowercased before matching, so a keyword list entry with capitals can never
        // match here.
        results = CollectionUtils.lowercase(results);

        // Track prompt handling in Firebase analytics
        AdMobUtils.logFirebaseEvent(firebaseAnalytics, AdMobUtils.FIREBASE_FEATURE_VOICE, AdMobUtils.FIREBASE_ITEM_ID_VOICE_PROMPT);
        Context context = getApplicationContext();
        Intent voiceResultsIntent = new Intent(context, TextMessageReaderService.class);

        List<String> autoReplyWords = PreferencesUtils.getAutoResponseWordList(this);
        String [] repeatKeywords = getString(R.string.speech_keywords_prompt_repeat).split("\\s*,\\s*");
        List<String> repeatOptions = Arrays.asList(repeatKeywords);
        List<String> customReplyWords = PreferencesUtils.getCustomResponseWordList(this);

        // Checked first, so a result list that holds both an auto reply word and a custom reply
        // word picks auto reply.
        if(results != null && !Collections.disjoint(results, autoReplyWords)) {
            // This is typically the decision if whether an auto-response or custom response should be processed
            LogUtils.d(LOG_TAG, "Auto reply mode requested");
            voiceResultsIntent.putExtras(queuedMessages.getExtras());
        } else if(results != null && !Collections.disjoint(results, customReplyWords)) {
            LogUtils.d(LOG_TAG, "Custom reply mode requested");
            voiceResultsIntent.putExtras(queuedMessages.getExtras());
            voiceResultsIntent.putExtra(TextMessageReaderContainer.KEY_FOR_CUSTOM_REPLY_REQUEST, true);
        } else if(results != null && !Collections.disjoint(results, repeatOptions)) {
            LogUtils.d(LOG_TAG, "Repeat reply prompt requested");

            // For a repeat, the four prompt flags on the prompted message are reset to false and
            // the bundle is put back into queuedMessages before its extras are copied, so the
            // forwarded intent carries the reset state.
            Bundle promptedMessage = queuedMessages.getExtras().getBundle(TextMessageReaderContainer.KEY_FOR_PROMPTED_MESSAGE);

            // With no prompted message the extras go on unchanged.
            if(promptedMessage != null) {
                promptedMessage.putBoolean(TextMessageReaderContainer.BUNDLE_KEY_PROMPT_TO_READ, false);
                promptedMessage.putBoolean(TextMessageReaderContainer.BUNDLE_KEY_MESSAGE_ALREADY_READ, false);
                promptedMessage.putBoolean(TextMessageReaderContainer.BUNDLE_KEY_PROMPT_TO_REPLY, false);
                promptedMessage.putBoolean(TextMessageReaderContainer.BUNDLE_KEY_PROMPT_TO_SEND, false);
                queuedMessages.putExtra(TextMessageReaderContainer.KEY_FOR_PROMPTED_MESSAGE, promptedMessage);
            }

            voiceResultsIntent.putExtras(queuedMessages.getExtras());
        } else {
            // This may not be 'no' per se, but it means we exit out of reply processing
            LogUtils.d(LOG_TAG, "Reply Prompt is assumed to be 'no'");
            queuedMessages.putExtra(TextMessageReaderContainer.KEY_FOR_PROMPTED_MESSAGE, new Bundle());
            voiceResultsIntent.putExtras(queuedMessages.getExtras());
        }

        WakefulService.sendWakefulWork(context, voiceResultsIntent);

        return true;
    }

    /**
     * Handles the answer to a plain prompt: affirmative words forward the extras unchanged, repeat
     * keywords reset the prompt flags as in the reply type path, and anything else, including
     * null, clears the prompted message.
     */
    private boolean processVoiceResultsForPrompts(List<String> results)
    {
        results = CollectionUtils.lowercase(results);

        // Track prompt handling in Firebase analytics
        AdMobUtils.logFirebaseEvent(firebaseAnalytics, AdMobUtils.FIREBASE_FEATURE_VOICE, AdMobUtils.FIREBASE_ITEM_ID_VOICE_PROMPT);
        Context context = getApplicationContext();
        Intent voiceResultsIntent = new Intent(context, TextMessageReaderService.class);

        // Affirmative words come from preferences or from the default resource list; see
        // getAffirmativeWordList.
        List<String> affirmativeOptions = getAffirmativeWordList();
        String [] repeatKeywords = getString(R.string.speech_keywords_prompt_repeat).split("\\s*,\\s*");
        List<String> repeatOptions = Arrays.asList(repeatKeywords);

        // The response is passed back to TextMessageReaderService, which does
        // all the reading and prompting.
        if(results != null && !Collections.disjoint(results, affirmativeOptions)) {
            LogUtils.d(LOG_TAG, "Prompt response is a 'yes'");
            voiceResultsIntent.putExtras(queuedMessages.getExtras());
        } else if(results != null && !Collections.disjoint(results, repeatOptions)) {
            LogUtils.d(LOG_TAG, "Repeat prompt requested");

            Bundle promptedMessage = queuedMessages.getExtras().getBundle(TextMessageReaderContainer.KEY_FOR_PROMPTED_MESSAGE);

            if(promptedMessage != null) {
                promptedMessage.putBoolean(TextMessageReaderContainer.BUNDLE_KEY_PROMPT_TO_READ, false);
                promptedMessage.putBoolean(TextMessageReaderContainer.BUNDLE_KEY_MESSAGE_ALREADY_READ, false);
                promptedMessage.putBoolean(TextMessageReaderContainer.BUNDLE_KEY_PROMPT_TO_REPLY, false);
                promptedMessage.putBoolean(TextMessageReaderContainer.BUNDLE_KEY_PROMPT_TO_SEND, false);
                queuedMessages.putExtra(TextMessageReaderContainer.KEY_FOR_PROMPTED_MESSAGE, promptedMessage);
            }

            voiceResultsIntent.putExtras(queuedMessages.getExtras());
        } else {
            // The else captures what could have been a 'no', or what could also have been
            // no recognisable answer given.

            LogUtils.d(LOG_TAG, "Prompt response is assumed to be 'no'");
            queuedMessages.putExtra(TextMessageReaderContainer.KEY_FOR_PROMPTED_MESSAGE, new Bundle());
            voiceResultsIntent.putExtras(queuedMessages.getExtras());
        }

        WakefulService.sendWakefulWork(context, voiceResultsIntent);

        return true;
    }

    /**
     * Confirms sending the auto reply text in message; abort keywords are checked before
     * affirmative ones, so a result list holding both skips sending. Only a successful sendSMS
     * makes this return false.
     */
    private boolean processVoiceResultsForSendResponse(List<String> results, String message)
    {
        results = CollectionUtils.lowercase(results);
        List<String> affirmativeOptions = getAffirmativeWordList();

        String [] abortKeywords = getString(R.string.speech_keywords_abort_reply).split("\\s*,\\s*");
        List<String> abortOptions = Arrays.asList(abortKeywords);

        // Skipping still goes through notifyUserSmsSent, which clears the prompt and records the
        // skip status for TextMessageReaderService.
        if(results != null && !Collections.disjoint(results, abortOptions)) {
            notifyUserSmsSent(R.string.speech_response_skipping);

        } else if(results != null && !Collections.disjoint(results, affirmativeOptions)) {
            // Send auto reply back to the device
            try {
                // The SMS is addressed using the prompted message's details; with no prompted
                // message the send is reported as failed.
                Bundle promptedMessage = queuedMessages.getBundleExtra(TextMessageReaderContainer.KEY_FOR_PROMPTED_MESSAGE);

                if(promptedMessage != null) {
                    TextMessageReaderContainer textMessageReaderContainer = new TextMessageReaderContainer(getApplicationContext(), promptedMessage);
                    TextMessageDetails smsDetails = textMessageReaderContainer.getTextMessageDetails();

                    // If the SMS was sent, smsSentBroadcastReceiver reports the status
                    boolean success = sendSMS(smsDetails, message);

                    // Returning false keeps the wakeful work open; smsSentBroadcastReceiver later
                    // reports the status and calls stopWakefulWork.
                    if(success) {
                        // Wait for broadcast to send message back to the user about the status
                        return false;
                    }
                }

                notifyUserSmsSent(R.string.speech_response_failed);
            } catch(IllegalStateException e) {
                // sendSMS throws IllegalStateException when SEND_SMS is not granted, and that case
                // is reported with its own status text.
                notifyUserSmsSent(R.string.speech_response_failed_permissions);
            }

        } else {
            LogUtils.d(LOG_TAG, "Send Reply response is assumed to be 'no'");

            Bundle promptedMessage = queuedMessages.getExtras().getBundle(TextMessageReaderContainer.KEY_FOR_PROMPTED_MESSAGE);

            // On a 'no', the message is marked as prompted to read and already read, with the
            // reply and send prompts turned off, before the extras are forwarded.
            if(promptedMessage != null) {
                promptedMessage.putBoolean(TextMessageReaderContainer.BUNDLE_KEY_PROMPT_TO_READ, true);
                promptedMessage.putBoolean(TextMessageReaderContainer.BUNDLE_KEY_MESSAGE_ALREADY_READ, true);
                promptedMessage.putBoolean(TextMessageReaderContainer.BUNDLE_KEY_PROMPT_TO_REPLY, false);
                promptedMessage.putBoolean(TextMessageReaderContainer.BUNDLE_KEY_PROMPT_TO_SEND, false);
                queuedMessages.putExtra(TextMessageReaderContainer.KEY_FOR_PROMPTED_MESSAGE, promptedMessage);
            }

            Context context = getApplicationContext();
            Intent voiceResultsIntent = new Intent(context, TextMessageReaderService.class);
            voiceResultsIntent.putExtras(queuedMessages.getExtras());

            WakefulService.sendWakefulWork(context, voiceResultsIntent);
        }

        // Continue with next message
        return true;
    }

	/**
	 * A non-empty preference is lowercased and split on commas; an empty one falls back to the
	 * default resource list, which is split but not lowercased. E.g. "Yes , OK" becomes "yes" and
	 * "ok".
	 */
	@NonNull
	private List<String> getAffirmativeWordList()
	{
		String affirmativeWords = PreferencesUtils.getAffirmativePromptList(this);
		List<String> affirmativeOptions;

		if(TextUtils.isEmpty(affirmativeWords)) {
			affirmativeOptions = Arrays.asList(getString(R.string.speech_keywords_prompt_yes).split("\\s*,\\s*"));
		} else {
			String [] affirmatives = affirmativeWords.toLowerCase().split("\\s*,\\s*");
			affirmativeOptions = Arrays.asList(affirmatives);
		}

		return affirmativeOptions;
	}

	/**
	 * Forwards the reply status to TextMessageReaderService as a string resource id under
	 * KEY_FOR_AUTO_REPLY_MESSAGE_STATUS, with the prompted message cleared. It does not call
	 * stopWakefulWork; processVoiceResults or the SMS receiver does that afterwards.
	 */
	private void notifyUserSmsSent(final int messageResourceId)
    {
        if(LogUtils.isRunningDiagnostics()) {
            LogUtils.i(LOG_TAG, "SMS send status: " + this.getString(messageResourceId));
        }

        Context context = getApplicationContext();
        Intent voiceResultsIntent = new Intent(context, TextMessageReaderService.class);

        // Clearing off prompt message since it has been already processed
        queuedMessages.putExtra(TextMessageReaderContainer.KEY_FOR_PROMPTED_MESSAGE, new Bundle());
        queuedMessages.putExtra(TextMessageReaderContainer.KEY_FOR_AUTO_REPLY_MESSAGE_STATUS, messageResourceId);

        // Passing along to the next waiting messages
        voiceResultsIntent.putExtras(queuedMessages.getExtras());

        WakefulService.sendWakefulWork(context, voiceResultsIntent);
    }

    /**
     * Returns true once every part has been handed to SmsManager and false if sending threw; the
     * sent outcome arrives later through smsSentBroadcastReceiver. A missing SEND_SMS permission
     * throws instead of returning.
     */
    private boolean sendSMS(TextMessageDetails smsDetails, String message) throws IllegalStateException
    {
        boolean sent = false;

        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
        {
            LogUtils.e(LOG_TAG, "Permissions for SEND_SMS not allowed");
            throw new IllegalStateException("Missing permissions to send SMS");
        }
        else
        {
            Intent sentIntent = new Intent(EVENT_SMS_SENT);

            // Request code 0 and no flags; this one PendingIntent is attached to every part, and
            // the receiver for its action is registered before any part is sent.
            PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);

            // ---when the SMS has been sent---
            registerReceiver(smsSentBroadcastReceiver, new IntentFilter(EVENT_SMS_SENT));

            // Actually send the SMS the original intended destination, rather than the calling application
            try
            {
                SmsManager smsManager = SmsManager.getDefault();

                // Long text is split into parts, and each part shares sentPI. The receiver
                // therefore fires once per part, and counts the parts down to report once.
                ArrayList<String> parts = smsManager.divideMessage(message);
                // Set before sending so the receiver knows how many callbacks to expect; e.g. a
                // text split into 3 parts expects 3.
                smsPartsToReport = parts.size();
                // Each part goes to the prompted message's from address, so the reply returns to
                // its sender, with no delivery intent attached.
                for(String divideMessage : parts)
                    smsManager.sendTextMessage(smsDetails.getFromAddress(), null, divideMessage, sentPI, null);

                sent = true;

            } catch (Exception e)
            {
                LogUtils.e(LOG_TAG, "Failed to send SMS", e);
                sent = false;
            }
        }

        return sent;
    }

    /**
     * Maps each sent callback's result code to a status string: RESULT_OK means sent, and any
     * other code means failed.
     */
    private final BroadcastReceiver smsSentBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogUtils.i(LOG_TAG, "SMS.onReceive" + this.getResultCode());

            int messageResourceId;

            switch (this.getResultCode())
            {
                case Activity.RESULT_OK:
                    messageResourceId = R.string.speech_response_sent;
                    break;

                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    // Map unique messages to particular reasons
                default:
                    messageResourceId = R.string.speech_response_failed;
                    break;
            }

            // The first failure, or else the last part sent, is reported; later parts are not
            if (smsPartsToReport <= 0 || (--smsPartsToReport > 0 && messageResourceId == R.string.speech_response_sent)) {
                return;
            }
            // Zeroed before notifying, so later callbacks for the same reply return at the first
            // test. With 3 parts all OK, the count goes 3 to 2 and 2 to 1 with early returns, and
            // the third callback reaches 0 and reports sent; if the second part fails, the failure
            // is reported at once and the third callback returns early.
            smsPartsToReport = 0;

            notifyUserSmsSent(messageResourceId);

            // Wake lock released as SMS request has finish either in success or failure
            stopWakefulWork();
        }
    };

    /**
     * Created on the first beep and then kept; the stream comes from the Bluetooth channel
     * preference when SCO is on at that moment, otherwise from the normal channel preference, and
     * a later change of SCO state does not change it.
     */
    private ToneGenerator getToneGenerator()
    {
        if(toneGenerator == null) {
            int toneChannelFlag;

            if(audioManager.isBluetoothScoOn()) {
                toneChannelFlag = PreferencesUtils.getSpeechBluetoothAudioChannelFlag(this);
                LogUtils.i(LOG_TAG, "Create tone generator for bluetooth channel: " + toneChannelFlag);
            } else {
                toneChannelFlag = PreferencesUtils.getSpeechAudioChannelFlag(this);
                LogUtils.i(LOG_TAG, "Create tone generator for channel: " + toneChannelFlag);
            }

            toneGenerator = new ToneGenerator(toneChannelFlag, ToneGenerator.MAX_VOLUME);
        }

        return toneGenerator;
    }

    /**
     * Binding is not supported; all work arrives through doWakefulWork.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private class SpeechRecognitionListener implements RecognitionListener
    {

        /**
         * Speech has begun, so the no-speech countdown is stopped and the 30-second not-speaking
         * timer starts, bounding how long the session can run without results.
         */
        public void onBeginningOfSpeech()
        {
            LogUtils.d(LOG_TAG, "Speech Recognition started, starting response timer");

            if(mIsCountDownOn) {
                mIsCountDownOn = false;
                mNoSpeechCountDown.cancel();
            }

            mUserNotSpeakingTimerOn = true;
            mUserNotSpeakingTimer.start();
        }

        public void onBufferReceived(byte[] buffer) {

        }

        public void onEndOfSpeech() {

        }

        /**
         * Every recognizer error counts as a failed attempt: all three timers are disarmed, and
         * listening restarts while retryCount is at most the preference, otherwise the prompt
         * gives up with a null result. Unlike the timers, this path posts no cancel before the
         * start.
         */
        public void onError(int error) {
            retryCount++;
            int maxRetries = PreferencesUtils.getSmsPromptRetriesCount(VoiceRecognitionService.this);
            LogUtils.w(LOG_TAG, "SpeechRecognition-onError (" + error + ") - retry count: " + retryCount + ", maxRetries: " + maxRetries);

            if(mIsCountDownOn) {
                mIsCountDownOn = false;
                mNoSpeechCountDown.cancel();
            }

            if(mIsStartListenerTimerOn) {
                mIsStartListenerTimerOn = false;
                mFailedStartListeningTimer.cancel();
            }

            if(mUserNotSpeakingTimerOn) {
                mUserNotSpeakingTimerOn = false;
                mUserNotSpeakingTimer.cancel();
            }

            mIsListening = false;

            if(retryCount <= maxRetries) {
                Message message = Message.obtain(null, MSG_RECOGNIZER_START_LISTENING);

                try {
                    mServerMessenger.send(message);
                } catch(RemoteException ignored) {
                }
            } else {
                LogUtils.i(LOG_TAG, "Exceeded retries waiting for prompt response");
                processVoiceResults(null);
                retryCount = 0;
            }
        }

        public void onEvent(int eventType, Bundle params) {

        }

        public void onPartialResults(final Bundle partialResults)
        {

        }

        /**
         * The recognizer is ready, so the failed-start timer is disarmed, the notification shows
         * the waiting text, and on Jelly Bean and later the no-speech countdown starts.
         */
        public void onReadyForSpeech(Bundle params) {
            LogUtils.i(LOG_TAG, "onReadyForSpeech");

            updateNotification(getString(R.string.notification_text_waiting));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mIsCountDownOn = true;
                mNoSpeechCountDown.start();
            }

            if(mIsStartListenerTimerOn) {
                mIsStartListenerTimerOn = false;
                mFailedStartListeningTimer.cancel();
            }

            // An optional 150 ms pip marks that the recognizer is ready; a failure to play it is
            // only logged.
            if(PreferencesUtils.requiresAudibleBeep(VoiceRecognitionService.this)) {

                ToneGenerator tone = getToneGenerator();

                LogUtils.d(LOG_TAG, "Emitting audible beep");

                try {
                    tone.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                } catch (Throwable t) {
                    LogUtils.e(LOG_TAG, "Failed with audible beep", t);
                }
            }
        }

        /**
         * Marks the session over and stops the not-speaking timer before handing the phrases on;
         * matches may be null, which the handlers treat like no answer.
         */
        public void onResults(final Bundle results)
        {
            mIsListening = false;

            final ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            int size = matches != null ? matches.size() : 0;
            LogUtils.i(LOG_TAG, "onResults found " + size + " matches");

            if (LogUtils.isRunningDiagnostics()) {
                LogUtils.d(LOG_TAG, "onResults: " + matches);
            }

            if(mUserNotSpeakingTimerOn) {
                mUserNotSpeakingTimerOn = false;
                mUserNotSpeakingTimer.cancel();
            }

            processVoiceResults(matches);
        }

        public void onRmsChanged(float rmsdB) {

        }
    }
}
