/*
 * Pairs a text message with extra words to speak, a translations-ignored flag and prompt flags, so
 * a request to read a message aloud can pass between components as a Bundle. toBundle nests the
 * message's own bundle under one key and writes prompt flags given as arguments; the Bundle
 * constructor reads them back. The reply selection results and the custom-reply flag are kept only
 * in memory and are not written to the bundle.
 */
package au.com.welberel.readtext2me.entities;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextMessageReaderContainer {
    /**
     * Every key is the fully qualified class name plus a suffix, e.g.
     * au.com.welberel.readtext2me.entities.TextMessageReaderContainer.MSG_READ, so it cannot
     * collide with extras keyed by other classes.
     */
    public static final String BUNDLE_KEY_MESSAGE_ALREADY_READ = TextMessageReaderContainer.class.getName() + ".MSG_READ";
    public static final String BUNDLE_KEY_PROMPT_TO_READ = TextMessageReaderContainer.class.getName() + ".PROMPT_READ";
    public static final String BUNDLE_KEY_PROMPT_TO_REPLY = TextMessageReaderContainer.class.getName() + ".PROMPT_REPLY";
    public static final String BUNDLE_KEY_PROMPT_TO_SEND = TextMessageReaderContainer.class.getName() + ".PROMPT_SEND";
    private static final String BUNDLE_KEY_ADDITIONAL = TextMessageReaderContainer.class.getName() + ".ADDITIONAL";
    private static final String BUNDLE_KEY_IGNORE_TRANSLATIONS = TextMessageReaderContainer.class.getName() + ".IGNORE";
    private static final String BUNDLE_KEY_TEXT = TextMessageReaderContainer.class.getName() + ".TEXT";
    public static final String KEY_FOR_AUTO_REPLY_MESSAGE = TextMessageReaderContainer.class.getName() + ".AUTO_REPLY_MESSAGE";
    public static final String KEY_FOR_AUTO_REPLY_MESSAGE_STATUS = TextMessageReaderContainer.class.getName() + ".AUTO_REPLY_STATUS";
    public static final String KEY_FOR_AUTO_REPLY_PROMPT = TextMessageReaderContainer.class.getName() + ".AUTO_REPLY_PROMPT";
    public static final String KEY_FOR_AUTO_REPLY_RESULTS = TextMessageReaderContainer.class.getName() + ".AUTO_REPLY_RESULTS";
    public static final String KEY_FOR_AUTO_REPLY_SELECTION = TextMessageReaderContainer.class.getName() + ".AUTO_REPLY_SELECTION";
    public static final String KEY_FOR_CUSTOM_REPLY = TextMessageReaderContainer.class.getName() + ".CUSTOM_REPLY";
    public static final String KEY_FOR_CUSTOM_REPLY_REQUEST = TextMessageReaderContainer.class.getName() + ".CUSTOM_REPLY";
    public static final String KEY_PREFIX_FOR_QUEUED_MESSAGE = TextMessageReaderContainer.class.getName() + "-";
    /**
     * The queued-message prefix with 0 appended, i.e. the class name followed by "-0".
     */
    public static final String KEY_FOR_PROMPTED_MESSAGE = KEY_PREFIX_FOR_QUEUED_MESSAGE + "0";
    public static final String KEY_FOR_SEND_CUSTOM_REPLY = TextMessageReaderContainer.class.getName() + ".SEND_CUSTOM_REPLY";
    private final String additionalWords;
    private boolean customReply = false;
    private boolean messageAlreadyRead = false;
    private String[] replySelectionResults;
    private TextMessageDetails textMessageDetails;
    private boolean translationsIgnored = false;
    private boolean promptedToBeRead = false;
    private boolean promptedToReply = false;
    private boolean promptedToSend = false;

    /**
     * Absent booleans read as false and absent words as null; without a nested message bundle the
     * details stay null and hasTextMessage returns false.
     */
    public TextMessageReaderContainer(Context context, Bundle intentExtras) {
        this.additionalWords = intentExtras.getString(BUNDLE_KEY_ADDITIONAL);
        this.translationsIgnored = intentExtras.getBoolean(BUNDLE_KEY_IGNORE_TRANSLATIONS);
        Bundle bundle = intentExtras.getBundle(BUNDLE_KEY_TEXT);
        if (bundle != null) {
            this.textMessageDetails = new TextMessageDetails(context, bundle);
        }
        this.promptedToBeRead = intentExtras.getBoolean(BUNDLE_KEY_PROMPT_TO_READ);
        this.promptedToReply = intentExtras.getBoolean(BUNDLE_KEY_PROMPT_TO_REPLY);
        this.promptedToSend = intentExtras.getBoolean(BUNDLE_KEY_PROMPT_TO_SEND);
        this.messageAlreadyRead = intentExtras.getBoolean(BUNDLE_KEY_MESSAGE_ALREADY_READ);
    }

    /**
     * Prompt flags and the already-read flag keep their false defaults here; they are set only
     * when rebuilding from a bundle.
     */
    public TextMessageReaderContainer(String additionalWords, TextMessageDetails textMessageDetails, boolean translationsIgnored) {
        this.additionalWords = additionalWords;
        this.textMessageDetails = textMessageDetails;
        this.translationsIgnored = translationsIgnored;
    }

    public TextMessageReaderContainer(String additionalWords, TextMessageDetails textMessageDetails) {
        this(additionalWords, textMessageDetails, false);
    }

    public String getAdditionalWords() {
        return this.additionalWords;
    }

    public TextMessageDetails getTextMessageDetails() {
        return this.textMessageDetails;
    }

    public boolean hasTextMessage() {
        return this.textMessageDetails != null;
    }

    public boolean isPromptedToBeRead() {
        return this.promptedToBeRead;
    }

    public boolean isPromptedToReply() {
        return this.promptedToReply;
    }

    public boolean isPromptedToSend() {
        return this.promptedToSend;
    }

    public boolean isMessageAlreadyRead() {
        return this.messageAlreadyRead;
    }

    public boolean isTranslationsIgnored() {
        return this.translationsIgnored;
    }

    /**
     * Returns a new list each call, so edits by the caller do not reach the stored array; returns
     * null when nothing has been set.
     */
    public List<String> getReplySelectionResults() {
        return this.replySelectionResults == null ? null : new ArrayList<>(Arrays.asList(this.replySelectionResults));
    }

    public void setReplySelectionResults(String[] replySelectionResults) {
        // Keeps the caller's array itself, so later changes to that array show in
        // getReplySelectionResults.
        this.replySelectionResults = replySelectionResults;
    }

    public boolean isCustomReply() {
        return this.customReply;
    }

    public void setCustomReply(boolean customReply) {
        this.customReply = customReply;
    }

    /**
     * The prompt flags come from the arguments, not from this object's fields, so a container read
     * from a bundle can be re-sent with different prompts. Null details or words are simply
     * omitted. E.g. toBundle(false, true, false) writes prompt-to-reply true and already-read
     * true.
     */
    public Bundle toBundle(boolean promptToRead, boolean promptToReply, boolean promptToSend) {
        Bundle intentExtras = new Bundle();
        if (this.textMessageDetails != null) {
            intentExtras.putBundle(BUNDLE_KEY_TEXT, this.textMessageDetails.toBundle());
        }
        if (this.additionalWords != null) {
            intentExtras.putString(BUNDLE_KEY_ADDITIONAL, this.additionalWords);
        }
        intentExtras.putBoolean(BUNDLE_KEY_IGNORE_TRANSLATIONS, this.translationsIgnored);
        intentExtras.putBoolean(BUNDLE_KEY_PROMPT_TO_READ, promptToRead);
        intentExtras.putBoolean(BUNDLE_KEY_PROMPT_TO_REPLY, promptToReply);
        intentExtras.putBoolean(BUNDLE_KEY_PROMPT_TO_SEND, promptToSend);
        // The message counts as already read whenever a reply prompt is requested
        intentExtras.putBoolean(BUNDLE_KEY_MESSAGE_ALREADY_READ, promptToReply);
        return intentExtras;
    }
}
