/*
 * A dialog preference holding one integer that the user picks on a wheel. Each time the dialog
 * opens, its view is built fresh and loaded with the current value. On the positive button, the
 * picked value is offered to the change listener and, if accepted, kept in the field and
 * persisted. The first value comes from storage or from the default given in XML.
 */
package au.com.welberel.readtext2me.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Preference that picks a whole number from 0 to 10 in a dialog and stores it as an int.
 */
public class NumberPickerPreference extends DialogPreference {

    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 10;

    /**
     * Replaced each time the dialog view is built; it is meaningful only once a dialog has been
     * shown.
     */
    private NumberPicker picker;
    private int value;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new NumberPicker(getContext());
        picker.setMinValue(MIN_VALUE);
        picker.setMaxValue(MAX_VALUE);
        // Without wrapping, scrolling past 10 stops there instead of jumping back to 0.
        picker.setWrapSelectorWheel(false);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker.setValue(value);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Clearing focus commits a number typed into the picker's text field, so getValue
            // returns it rather than the earlier wheel value.
            picker.clearFocus();
            int newValue = picker.getValue();
            // The listener sees the new value before it is stored, and may refuse it.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A preference with no default in its XML attributes starts at 0.
        return a.getInt(index, MIN_VALUE);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // If nothing is stored yet, the persisted lookup also falls back to 0.
        setValue(restorePersistedValue ? getPersistedInt(MIN_VALUE) : (Integer) defaultValue);
    }

    public int getValue() {
        return value;
    }

    private void setValue(int value) {
        this.value = value;
        persistInt(value);
    }
}
