/*
 * Shows a dialog with two text fields whose positive button packs the typed strings into a
 * KeyValuePair and sends it, as a bundle, over a local broadcast. AutoResponsesDialogPreference
 * registers a receiver for that action only while its own dialog is open, so a pair sent at any
 * other time is not added to its list. The negative button only cancels.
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

public class AddAutoResponseDialogFragment extends DialogFragment {

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The custom view is inflated with a null parent because the AlertDialog supplies its own
        // container, which is why the lint warning is suppressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(getString(R.string.pref_auto_responses_add));
        builder.setView(inflater.inflate(R.layout.layout_auto_responses_add_dialog, null))
               .setPositiveButton(R.string.pref_auto_responses_dialog_add_positive, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                        // The fields are looked up on the dialog, since the inflated view is not
                        // kept in a field.
                        AlertDialog d = (AlertDialog) dialog;
                        EditText key = d.findViewById(R.id.add_auto_response_key);
                        EditText value = d.findViewById(R.id.add_auto_response_value);


                        // Empty fields are not rejected, so a pair of two empty strings is still
                        // broadcast.
                        KeyValuePair keyValuePair = new KeyValuePair(
                                key.getText().toString(),
                                value.getText().toString()
                        );

                        broadcastAddAutoResponse(keyValuePair);
                   }
               })
               .setNegativeButton(R.string.pref_auto_responses_dialog_add_negative, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       // getDialog() is the dialog this fragment created, the same one the
                       // listener receives.
                       getDialog().cancel();
                   }
               });

        return builder.create();
   }

   private void broadcastAddAutoResponse(KeyValuePair keyValuePair) {
        // The action and extra key must match what the preference's receiver filters on and reads,
        // or the new pair is silently dropped.
        Intent intent = new Intent(AutoResponsesDialogPreference.EVENT_ADD_AUTO_RESPONSE);
        intent.putExtra(AutoResponsesDialogPreference.EXTRA_AUTO_RESPONSE, keyValuePair.toBundle());
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
   }
}
