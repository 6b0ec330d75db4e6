/*
 * Converts auto-response key/value pairs to and from one JSON object and reads the default set
 * from a raw resource. The format is {"autoResponses":[{"responseKey":k,"responseValue":v}, ...]}.
 * convertJsonToList gives an empty or partial list when input is null or bad instead of throwing,
 * and convertListToJson always returns at least an object with an empty array.
 */
package au.com.welberel.readtext2me.utils;

import android.content.Context;
import android.content.res.Resources;

import au.com.welberel.readtext2me.R;
import au.com.welberel.readtext2me.entities.KeyValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoResponseJsonUtils {

    private static final String AUTO_RESPONSE_LIST = "autoResponses";

    private static final String AUTO_RESPONSE_KEY = "responseKey";
    private static final String AUTO_RESPONSE_VALUE = "responseValue";

    /**
     * Example: {"autoResponses":[{"responseKey":"a","responseValue":"b"}]} gives one pair (a, b).
     * Null input gives an empty list. If an entry lacks either field, or the text is not valid
     * JSON, the JSONException is swallowed and the pairs parsed before that point are returned.
     */
    public static List<KeyValuePair> convertJsonToList(String json) {
        JSONObject jsonObject;
        JSONArray jsonArray;

        List<KeyValuePair> keyValuePairList = new ArrayList<>();

        if (json == null) {
            return keyValuePairList;
        }

        try {
            jsonObject = new JSONObject(json);
            jsonArray = jsonObject.getJSONArray(AUTO_RESPONSE_LIST);

            int jsonArraySize = jsonArray.length();
            for (int i = 0; i < jsonArraySize; ++i) {
                JSONObject arrayObject = jsonArray.getJSONObject(i);

                KeyValuePair keyValuePair = new KeyValuePair(arrayObject.getString(AUTO_RESPONSE_KEY),
                        arrayObject.getString(AUTO_RESPONSE_VALUE));
                keyValuePairList.add(keyValuePair);
            }
        } catch (JSONException e) {
            // nothing
        }

        return keyValuePairList;
    }

    /**
     * A null or empty list still gives {"autoResponses":[]}, so convertJsonToList can always find
     * the array key.
     */
    public static String convertListToJson(List<KeyValuePair> keyValueList) {
        JSONObject jsonEntityObject;
        JSONArray autoResponseJson = new JSONArray();

        JSONObject outputJson = new JSONObject();

        try {
            // The array is attached before it is filled; the object refers to that same array, so
            // entries added below still appear in the output.
            outputJson.put(AUTO_RESPONSE_LIST, autoResponseJson);

            if (!CollectionUtils.isEmpty(keyValueList)) {
                for (KeyValuePair keyValuePair : keyValueList) {
                    jsonEntityObject = new JSONObject();
                    jsonEntityObject.put(AUTO_RESPONSE_KEY, keyValuePair.getKey());
                    jsonEntityObject.put(AUTO_RESPONSE_VALUE, keyValuePair.getValue());

                    autoResponseJson.put(jsonEntityObject);
                }
            }
        } catch (JSONException e) {
            // nothing
        }

        return outputJson.toString();
    }

    /**
     * The raw resource text becomes one string, or null if reading fails inside
     * convertStreamToString.
     */
    public static String readDefaultAutoResponses(Context context) {
        Resources resources = context.getResources();
        InputStream stream = resources.openRawResource(R.raw.default_auto_responses);

        return convertStreamToString(stream);
    }

    /**
     * Lines are joined with no separator because readLine removes line endings, so JSON whose
     * string values do not span lines parses the same. available() only sizes the buffer at the
     * start. An IOException makes the method return null instead of partial text.
     */
    static String convertStreamToString(InputStream inputStream) {
        String result = null;

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder(inputStream.available());

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            result = sb.toString();
        } catch (IOException e) {
            // nothing
        } finally {
            // Closing the reader closes the stream under it
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing
                }
            }
        }

        return result;
    }
}
