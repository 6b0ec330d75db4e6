/*
 * Backs a list view with key and value pairs, showing each in the platform's two-line row with the
 * key above the value. setAutoResponses can swap the whole list at any time and asks the view to
 * redraw. A null list shows no rows.
 */
package au.com.welberel.readtext2me.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.welberel.readtext2me.entities.KeyValuePair;

import java.util.List;

/**
 * Lists key and value pairs, each as a row with the key above its value.
 */
class AutoResponsesAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Not final because setAutoResponses replaces it; it may be null.
     */
    private List<KeyValuePair> keyValuePairs;

    AutoResponsesAdapter(List<KeyValuePair> keyValuePairs, Context context) {
        this.keyValuePairs = keyValuePairs;
        this.context = context;
    }

    void setAutoResponses(List<KeyValuePair> keyValuePairs) {
        this.keyValuePairs = keyValuePairs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return keyValuePairs == null ? 0 : keyValuePairs.size();
    }

    @Override
    public KeyValuePair getItem(int position) {
        return keyValuePairs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a different pair once the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; both text views are overwritten below, so no old text
        // remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        KeyValuePair keyValuePair = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(keyValuePair.getKey());
        ((TextView) view.findViewById(android.R.id.text2)).setText(keyValuePair.getValue());
        return view;
    }
}
