/*
 * Defines the feature and item identifier strings used for analytics events, plus two helpers.
 * logFirebaseEvent sends one select-content event that pairs an item ID with a feature name, and
 * addTestDevices hands the ad request builder back so callers can keep chaining.
 */
package au.com.welberel.readtext2me.utils;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AdMobUtils {

    /**
     * Constants come in groups: a FIREBASE_FEATURE_ value names an area of the app, and the
     * FIREBASE_ITEM_ID_ values after it name items within that area.
     */
    public static final String FIREBASE_FEATURE_REPLIES = "replies";
    public static final String FIREBASE_ITEM_ID_SEND_REPLY = "send_reply";
    public static final String FIREBASE_ITEM_ID_CUSTOM_REPLY = "custom_reply";

    public static final String FIREBASE_FEATURE_SMS = "sms";
    public static final String FIREBASE_ITEM_ID_READ_UNREAD_SMS = "read_unread";
    public static final String FIREBASE_ITEM_ID_READ_NEW_SMS = "read_new_sms";
    public static final String FIREBASE_ITEM_ID_READ_NEW_MMS = "read_new_mms";

    public static final String FIREBASE_FEATURE_VOICE = "voice";
    public static final String FIREBASE_ITEM_ID_VOICE_COMMANDS = "voice_commands";
    public static final String FIREBASE_ITEM_ID_VOICE_PROMPT = "voice_prompt";

    public static final String FIREBASE_FEATURE_FEATURES = "feature";
    public static final String FIREBASE_ITEM_ID_USE_TRANSLATIONS = "use_translations";

    /**
     * Adds nothing to the builder and returns the same instance, so call chains keep working.
     */
    public static AdRequest.Builder addTestDevices(AdRequest.Builder builder) {
        return builder;
    }

    public static void logFirebaseEvent(FirebaseAnalytics firebaseAnalytics, String feature, String itemId) {
        // A null analytics instance skips logging without an error.
        if (firebaseAnalytics == null) {
            return;
        }

        Bundle bundle = new Bundle();
        // The item ID goes in ITEM_ID and the feature name goes in CONTENT_TYPE, the two
        // parameters of the SELECT_CONTENT event.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, feature);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
