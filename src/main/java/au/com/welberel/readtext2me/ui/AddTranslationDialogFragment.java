/*
 * Shows a dialog for entering a translation as two strings and, on the positive button, sends them
 * as a KeyValuePair bundle through a local broadcast. The broadcast action and extra key are
 * defined on TranslationsDialogPreference, which is expected to receive the pair.
 */
package au.com.welberel.readtext2me.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.EditText;

import au.com.welberel.readtext2me.R;
import au.com.welberel.readtext2me.entities.KeyValuePair;

public class AddTranslationDialogFragment extends DialogFragment {

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated with a null parent because the AlertDialog provides the container.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(getString(R.string.pref_translations_add));
        builder.setView(inflater.inflate(R.layout.layout_translations_add_dialog, null))
                .setPositiveButton(R.string.pref_translations_dialog_add_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are found through the dialog, as the inflated view is not
                        // stored.
                        AlertDialog d = (AlertDialog) dialog;
                        EditText key = d.findViewById(R.id.add_translation_key);
                        EditText value = d.findViewById(R.id.add_translation_value);


                        // Nothing checks for empty text, so blank keys and values are broadcast as
                        // they are.
                        KeyValuePair keyValuePair = new KeyValuePair(
                                key.getText().toString(),
                                value.getText().toString()
                        );

                        broadcastAddTranslation(keyValuePair);
                    }
                })
                .setNegativeButton(R.string.pref_translations_dialog_add_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancels the fragment's own dialog, the one built in this method.
                        getDialog().cancel();
                    }
                });

        return builder.create();
    }

    private void broadcastAddTranslation(KeyValuePair keyValuePair) {
        // Both the action and the extra key have to agree with the receiving preference, otherwise
        // the broadcast reaches no listener or carries no readable pair.
        Intent intent = new Intent(TranslationsDialogPreference.EVENT_ADD_TRANSLATION);
        intent.putExtra(TranslationsDialogPreference.EXTRA_TRANSLATION, keyValuePair.toBundle());
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
    }
}
