package au.com.welberel.readtext2me.ui;

import android.content.Context;

import au.com.welberel.readtext2me.entities.KeyValuePair;

import java.util.List;

/**
 * Lists translations as the auto responses are listed: the word above what is spoken instead.
 */
class TranslationsAdapter extends AutoResponsesAdapter {

    TranslationsAdapter(List<KeyValuePair> translations, Context context) {
        super(translations, context);
    }

    void setTranslations(List<KeyValuePair> translations) {
        setAutoResponses(translations);
    }
}
