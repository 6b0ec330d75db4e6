/*
 * A settings entry whose dialog lists auto-response key/value pairs and stores them as a single
 * JSON string. The bundled default list is loaded through AutoResponseJsonUtils, and its JSON is
 * kept so that a list equal to the default is stored as null. Creating the dialog view registers a
 * local broadcast receiver. The add button opens AddAutoResponseDialogFragment, whose broadcast
 * appends a pair and refreshes the adapter. Closing the dialog saves only on a positive result and
 * unregisters the receiver. Each opening reloads the list from storage.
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
import au.com.welberel.readtext2me.utils.AutoResponseJsonUtils;
import au.com.welberel.readtext2me.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

class AutoResponsesDialogPreference extends DialogPreference {

    static final String EXTRA_AUTO_RESPONSE = "autoResponse";
    /**
     * The action string is the fully qualified class name followed by .addAutoResponse.
     */
    static final String EVENT_ADD_AUTO_RESPONSE = AutoResponsesDialogPreference.class.getName()
            + ".addAutoResponse";

    private AutoResponsesAdapter adapter;
    private List<KeyValuePair> keyValuePairs;
    /**
     * JSON of the default list, filled by onGetDefaultValue and compared in persistAutoResponses.
     */
    private String defaultJsonValue;

    public AutoResponsesDialogPreference(Context context) {
        this(context, null);
    }

    public AutoResponsesDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setDialogLayoutResource(R.layout.layout_auto_responses_preference);
        // The default comes from bundled data rather than XML attributes. This call also sets
        // defaultJsonValue before any persisted read, and the null TypedArray is harmless because
        // onGetDefaultValue ignores its arguments.
        setDefaultValue(onGetDefaultValue(null, 0));
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AutoResponsesDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.setDialogLayoutResource(R.layout.layout_auto_responses_preference);
        setDefaultValue(onGetDefaultValue(null, 0));
    }

    public AutoResponsesDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setDialogLayoutResource(R.layout.layout_auto_responses_preference);
        setDefaultValue(onGetDefaultValue(null, 0));
    }

    @Override
    protected View onCreateDialogView() {
        View v = super.onCreateDialogView();

        // The list can still be null if onSetInitialValue has not run, and the adapter needs an
        // instance.
        if (keyValuePairs == null) {
            keyValuePairs = new ArrayList<>();
        }

        adapter = new AutoResponsesAdapter(keyValuePairs, getContext());

        ListView listView = v.findViewById(R.id.auto_responses);
        listView.setAdapter(adapter);

        ImageButton addAutoResponseButton = v.findViewById(R.id.add_auto_response);
        addAutoResponseButton.setOnClickListener(new ShowAddAutoResponseDialogListener());

        // The receiver is paired with the unregister call in onDialogClosed, so additions arrive
        // only while the dialog is showing.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                addAutoResponseBroadcastReceiver, new IntentFilter(EVENT_ADD_AUTO_RESPONSE));

        return v;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // adapter is null until onCreateDialogView runs. The stored JSON, or defaultJsonValue when
        // nothing is stored, replaces the in-memory list, so unsaved additions from a cancelled
        // session are discarded here.
        if (adapter != null) {
            String json = getPersistedString(defaultJsonValue);
            keyValuePairs = AutoResponseJsonUtils.convertJsonToList(json);
            adapter.setAutoResponses(keyValuePairs);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // A negative result keeps the additions only in memory until the next bind overwrites
        // them.
        if (positiveResult) {
            persistAutoResponses(keyValuePairs);
        }

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
                addAutoResponseBroadcastReceiver);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);

        if (restorePersistedValue) {
            String json = getPersistedString(defaultJsonValue);
            keyValuePairs = AutoResponseJsonUtils.convertJsonToList(json);
        } else {
            // When nothing is restored, the default passed in is the List returned by
            // onGetDefaultValue through setDefaultValue, not a string, hence the cast.
            @SuppressWarnings("unchecked")
            List<KeyValuePair> defaultAutoResponses = (List<KeyValuePair>) defaultValue;
            keyValuePairs = defaultAutoResponses;
        }

        if (adapter != null) {
            adapter.setAutoResponses(keyValuePairs);
        }

        // The initial list is written back through persistAutoResponses, so a list equal to the
        // default is stored as null.
        if (shouldPersist()) {
            persistAutoResponses(keyValuePairs);
        }
    }

    private void persistAutoResponses(List<KeyValuePair> keyValuePairs) {
        String json;

        // If the list is null or empty, json is null. If json equals defaultJsonValue, null is
        // also stored. Only a changed, non-empty list stores its JSON. Because reads fall back to
        // defaultJsonValue, an emptied list reads back as the default list.
        if (CollectionUtils.isEmpty(keyValuePairs)) {
            json = null;
        } else {
            json = AutoResponseJsonUtils.convertListToJson(keyValuePairs);
        }

        if (!TextUtils.isEmpty(json) && !TextUtils.equals(json, defaultJsonValue)) {
            persistString(json);
        } else {
            persistString(null);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Converting the bundled JSON to a list and back gives defaultJsonValue the same format
        // that convertListToJson produces in persistAutoResponses, so that equality check compares
        // like with like.
        String json = AutoResponseJsonUtils.readDefaultAutoResponses(getContext());

        List<KeyValuePair> defaultAutoResponses = AutoResponseJsonUtils.convertJsonToList(json);
        defaultJsonValue = AutoResponseJsonUtils.convertListToJson(defaultAutoResponses);

        return defaultAutoResponses;
    }

    private final BroadcastReceiver addAutoResponseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the pair from the bundle the add dialog stored under EXTRA_AUTO_RESPONSE.
            KeyValuePair keyValuePair = new KeyValuePair(intent.getBundleExtra(EXTRA_AUTO_RESPONSE));
            addAutoResponse(keyValuePair);
        }
    };

    private void addAutoResponse(KeyValuePair newAutoResponse) {
        // Duplicates are not checked, so the same key can be appended more than once.
        if (newAutoResponse != null) {
            this.keyValuePairs.add(newAutoResponse);

            if (adapter != null) {
                adapter.setAutoResponses(keyValuePairs);
            }
        }
    }

    private class ShowAddAutoResponseDialogListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The cast requires the preference's context to be an Activity, and the tag names the
            // shown fragment in its manager.
            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            AddAutoResponseDialogFragment dialog = new AddAutoResponseDialogFragment();
            dialog.show(fm, "addautoresponse");
        }
    }
}
