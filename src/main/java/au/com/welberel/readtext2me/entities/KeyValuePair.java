package au.com.welberel.readtext2me.entities;

import android.os.Bundle;

/**
 * One key and its value, such as an auto response (spoken key, message sent) or a translation
 * (word, words spoken instead). Travels between components as a bundle made by toBundle.
 */
public class KeyValuePair {
    private static final String BUNDLE_KEY = "key";
    private static final String BUNDLE_VALUE = "value";
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public KeyValuePair(Bundle bundle) {
        this(bundle.getString(BUNDLE_KEY), bundle.getString(BUNDLE_VALUE));
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY, this.key);
        bundle.putString(BUNDLE_VALUE, this.value);
        return bundle;
    }
}
