/*
 * A text view that opens a multiple-choice dialog when tapped. setItems supplies labels, empty
 * text and listener and clears all checks. The dialog writes straight into the shared check array,
 * and only on dismissal is the text redrawn and the listener handed a copy of the checks.
 * setSelectedItems changes the checks without any listener call.
 */
package de.rennotia.android.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down field for several choices: a tap opens a dialog with check boxes; the field shows
 * the chosen labels, or the empty text while nothing is chosen.
 */
public class MultiSpinner extends TextView {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> items = new ArrayList<String>();
    private boolean[] selected = new boolean[0];
    private String emptyText = "";
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(List<String> items, String emptyText, MultiSpinnerListener listener) {
        this.items = items;
        this.emptyText = emptyText;
        this.listener = listener;
        // A fresh array of the items' size means no item is checked after a new list is set.
        this.selected = new boolean[items.size()];
        refreshText();
    }

    /**
     * Sets the checks without calling the listener.
     */
    public void setSelectedItems(boolean[] selected) {
        // Cloned so later dialog clicks do not write into the caller's array.
        this.selected = selected.clone();
        refreshText();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new String[items.size()]), selected,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Writes into the very array handed to the dialog, so the checks
                                // persist from one opening of the dialog to the next.
                                selected[which] = isChecked;
                            }
                        })
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        refreshText();
                        // A copy is passed so the listener cannot change the checks the dialog
                        // keeps.
                        listener.onItemsSelected(selected.clone());
                    }
                })
                .show();
        return true;
    }

    private void refreshText() {
        List<String> chosen = new ArrayList<String>();
        for (int i = 0; i < selected.length; i++)
            if (selected[i])
                chosen.add(items.get(i));
        // For items A, B, C with the first and third checked, the text becomes "A, C".
        setText(chosen.isEmpty() ? emptyText : TextUtils.join(", ", chosen));
    }
}
