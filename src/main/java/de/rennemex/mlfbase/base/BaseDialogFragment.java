/*
 * Plain subclass of the platform DialogFragment that adds no members of its own.
 */
package de.rennemex.mlfbase.base;

import android.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
}
