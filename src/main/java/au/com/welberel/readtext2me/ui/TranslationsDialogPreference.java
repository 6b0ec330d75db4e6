/*
 * Keeps an editable list of translation key/value pairs as a dialog preference and stores it as
 * one JSON string. Defaults come from onGetDefaultValue, which runs in each constructor and also
 * caches their normalized JSON in defaultJsonValue. Opening the dialog builds the adapter and
 * registers a local broadcast receiver, and each bind reloads the list from storage. New pairs
 * arrive by broadcast and go only into the in-memory list. Closing the dialog unregisters the
 * receiver, and the list is saved only when the dialog is confirmed.
 */
package au.com.welberel.readtext2me.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import au.com.welberel.readtext2me.R;
import au.com.welberel.readtext2me.entities.KeyValuePair;
import au.com.welberel.readtext2me.utils.CollectionUtils;
import au.com.welberel.readtext2me.utils.TranslationJsonUtils;

import java.util.ArrayList;
import java.util.List;

class TranslationsDialogPreference extends DialogPreference {

    /**
     * The action is built from the class name plus a suffix, so it cannot clash with actions named
     * for other classes.
     */
    static final String EVENT_ADD_TRANSLATION = TranslationsDialogPreference.class.getName() + ".addTranslation";

    /**
     * Key of the Bundle extra that carries the new pair inside an EVENT_ADD_TRANSLATION intent.
     */
    static final String EXTRA_TRANSLATION = "translation";

    /**
     * Working copy shown by the adapter; additions change it at once, but storage only changes
     * when the dialog closes with a positive result.
     */
    private List<KeyValuePair> keyValuePairs;

    private TranslationsAdapter adapter;

    /**
     * Defaults turned into a list and back into JSON, so they compare equal to anything
     * convertListToJson produces for the same pairs.
     */
    private String defaultJsonValue;

    /**
     * Handles EVENT_ADD_TRANSLATION from any sender on this app's LocalBroadcastManager; it only
     * hears events while the dialog view is open.
     */
    private final BroadcastReceiver addTranslationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getBundleExtra(EXTRA_TRANSLATION);
            KeyValuePair keyValuePair = new KeyValuePair(bundle);
            addTranslation(keyValuePair);
        }
    };

    public TranslationsDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.layout_translations_preference);

        // Called here with no TypedArray so the defaults come from the raw resource rather than
        // XML attributes, and defaultJsonValue is set before any read uses it.
        Object defaultValue = onGetDefaultValue(null, 0);
        setDefaultValue(defaultValue);
    }

    public TranslationsDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setDialogLayoutResource(R.layout.layout_translations_preference);

        Object defaultValue = onGetDefaultValue(null, 0);
        setDefaultValue(defaultValue);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TranslationsDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setDialogLayoutResource(R.layout.layout_translations_preference);

        Object defaultValue = onGetDefaultValue(null, 0);
        setDefaultValue(defaultValue);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TranslationsDialogPreference(Context context) {
        // Passes a null AttributeSet to the two-argument constructor, which sets up the layout and
        // defaults.
        this(context, null);
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();

        // The list may still be null if onSetInitialValue has not run, and the adapter needs a
        // list to wrap.
        if (keyValuePairs == null) {
            keyValuePairs = new ArrayList<>();
        }

        adapter = new TranslationsAdapter(keyValuePairs, getContext());

        ListView listView = view.findViewById(R.id.translations);
        listView.setAdapter(adapter);

        ImageButton addTranslation = view.findViewById(R.id.add_translation);
        addTranslation.setOnClickListener(new ShowAddTranslationDialogListener());

        // A receiver is registered every time the view is created; the matching unregister is in
        // onDialogClosed, so each opening of the dialog needs a close to balance it.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(addTranslationBroadcastReceiver, new IntentFilter(EVENT_ADD_TRANSLATION));

        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        if (adapter != null) {
            // Reloads from storage on every bind, so pairs added during a dialog that was then
            // cancelled do not reappear the next time it opens.
            String persistedTranslations = getPersistedString(defaultJsonValue);
            keyValuePairs = TranslationJsonUtils.convertJsonToList(persistedTranslations);
            adapter.setTranslations(keyValuePairs);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // A negative or cancelled close saves nothing; the in-memory additions stay only until the
        // next bind reloads from storage.
        if (positiveResult) {
            persistTranslations(keyValuePairs);
        }

        // Runs whatever the result, so broadcasts stop reaching this preference once the dialog is
        // gone.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(addTranslationBroadcastReceiver);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);

        if (restorePersistedValue) {
            String persistedTranslations = getPersistedString(defaultJsonValue);
            keyValuePairs = TranslationJsonUtils.convertJsonToList(persistedTranslations);
        } else {
            // When nothing is restored, the default is the List that onGetDefaultValue returned,
            // so this cast matches that type.
            keyValuePairs = (List<KeyValuePair>) defaultValue;
        }

        if (adapter != null) {
            adapter.setTranslations(keyValuePairs);
        }

        // Writes the initial list back at once; a list equal to the defaults is stored as null by
        // persistTranslations.
        if (shouldPersist()) {
            persistTranslations(keyValuePairs);
        }
    }

    private void persistTranslations(List<KeyValuePair> keyValuePairs) {
        String valueToPersist = null;

        if (!CollectionUtils.isEmpty(keyValuePairs)) {
            valueToPersist = TranslationJsonUtils.convertListToJson(keyValuePairs);
        }

        // A null or empty list gives no JSON, and a list identical to the defaults gives JSON
        // equal to defaultJsonValue; both store null instead of the text. Any other list is stored
        // as its JSON.
        if (TextUtils.isEmpty(valueToPersist) || TextUtils.equals(valueToPersist, defaultJsonValue)) {
            persistString(null);
        } else {
            persistString(valueToPersist);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the raw default translations and converts them to a list and back, so
        // defaultJsonValue is in the same form that convertListToJson writes.
        String json = TranslationJsonUtils.readDefaultTranslations(getContext());
        List<KeyValuePair> translations = TranslationJsonUtils.convertJsonToList(json);

        defaultJsonValue = TranslationJsonUtils.convertListToJson(translations);
        return translations;
    }

    private void addTranslation(KeyValuePair keyValuePair) {
        if (keyValuePair != null) {
            // The pair is appended to the working list only; it is saved when the dialog is
            // confirmed.
            keyValuePairs.add(keyValuePair);

            if (adapter != null) {
                adapter.setTranslations(keyValuePairs);
            }
        }
    }

    private class ShowAddTranslationDialogListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The preference's context must be an Activity here; any other context type makes this
            // cast throw ClassCastException.
            Activity activity = (Activity) getContext();
            FragmentManager fragmentManager = activity.getFragmentManager();

            AddTranslationDialogFragment fragment = new AddTranslationDialogFragment();
            fragment.show(fragmentManager, "addtranslation");
        }
    }
}
