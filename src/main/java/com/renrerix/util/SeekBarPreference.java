/*
 * A preference that opens a dialog holding a message, a large value label and a seek bar, and
 * stores the chosen integer. The constructor reads its settings from android-namespace attributes.
 * onCreateDialogView builds the views and loads the stored value, and onBindDialogView reapplies
 * max and progress. Moving the bar updates the label. showDialog hands the positive button to
 * onClick, which saves the value. The progress field is the state shared by onSetInitialValue,
 * onCreateDialogView and onClick.
 */
package com.renrerix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    public String dialogMessage, unitText;
    public int max, defaultValue;
    //current progress
    public int progress = 0;

    public TextView valueView;
    public SeekBar seekBar;
    //textview for the dialog message
    public TextView messageView;
    public Context context;

    public static final String TAG = SeekBarPreference.class.getSimpleName();

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // A resource id of 0 means the attribute held literal text or was absent, so the raw value
        // is read instead (null when absent). Otherwise the string resource is loaded.
        int dialogMessageId =
                attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", 0);
        this.dialogMessage =
                dialogMessageId == 0 ?
                        attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage") :
                        this.context.getString(dialogMessageId);

        int inTextId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        this.unitText = inTextId == 0 ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text") : this.context.getString(inTextId);
        // Read once as a plain int first, so defaultValue already has a value even if the block
        // below throws.
        this.defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        try {
            // A resource reference is read as a string resource and parsed, so a string holding
            // "20" gives 20. If parsing fails, the catch falls back to the plain int read.
            int defaultValueId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
            this.defaultValue = defaultValueId == 0 ? attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0)
                    : Integer.parseInt(this.context.getString(defaultValueId));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            this.defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        }
        // Falls back to 100 when the attribute is absent.
        this.max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // setMax comes before setProgress so the bar does not clamp the new progress to a smaller
        // old max.
        seekBar.setMax(max);
        seekBar.setProgress(progress);
    }

    @Override
    public void onClick(View v) {

        // The positive button is rebound in showDialog, so this listener replaces the default
        // close; the dialog must be dismissed by hand below.
        // The change listener is asked first; a value it rejects is not stored.
        if (shouldPersist() && callChangeListener(seekBar.getProgress())) {
            progress = seekBar.getProgress();
            persistInt(seekBar.getProgress());
        }

        AlertDialog dialog = (AlertDialog) this.getDialog();
        dialog.dismiss();

    }

    @Override
    public View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 6, 6, 6);

        messageView = new TextView(context);
        messageView.setPadding(30, 10, 30, 10);
        if (dialogMessage != null)
            messageView.setText(dialogMessage);
        layout.addView(messageView);

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(32);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueView, params);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // When persisting, the stored value replaces the in-memory progress, and defaultValue is
        // used if nothing is stored yet.
        if (shouldPersist()) {
            progress = getPersistedInt(defaultValue);
        }
        seekBar.setMax(max);
        // setProgress can fire onProgressChanged, so valueView and the listener must already exist
        // at this point.
        seekBar.setProgress(progress);

        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        String t = String.valueOf(value);
        // A value of 12 with unitText "kn" gives "12 kn". With no unit text the label is just
        // "12".
        valueView.setText(unitText == null ? t : t + " " + unitText);
    }

    @Override
    public void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        // When restoring, the stored value is read with the XML default as fallback, or 0 if not
        // persisting. Otherwise the supplied default is cast to Integer.
        progress = restore ? (shouldPersist() ? getPersistedInt(this.defaultValue) : 0) : (Integer) defaultValue;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);
        // Must follow super.showDialog, because the dialog and its buttons exist only once it has
        // been shown.
        Button positiveButton = ((AlertDialog) getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);
    }
}
