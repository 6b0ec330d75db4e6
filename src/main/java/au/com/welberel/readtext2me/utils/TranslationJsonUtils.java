package au.com.welberel.readtext2me.utils;

import android.content.Context;

import au.com.welberel.readtext2me.R;
import au.com.welberel.readtext2me.entities.KeyValuePair;

import java.util.List;

/**
 * Translations are key and value pairs stored in the same JSON form as the auto responses.
 */
public class TranslationJsonUtils {

    public static List<KeyValuePair> convertJsonToList(String json) {
        return AutoResponseJsonUtils.convertJsonToList(json);
    }

    public static String convertListToJson(List<KeyValuePair> keyValueList) {
        return AutoResponseJsonUtils.convertListToJson(keyValueList);
    }

    public static String readDefaultTranslations(Context context) {
        return AutoResponseJsonUtils.convertStreamToString(context.getResources().openRawResource(R.raw.default_translations));
    }
}
