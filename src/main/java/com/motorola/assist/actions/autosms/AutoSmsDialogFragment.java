/*
 * Shows a dialog to edit the auto-reply text for one mode. newInstance passes the mode key through
 * the fragment arguments, and the field is filled from AutoSmsActionPrefs.getCustomMessage. Input
 * is capped at 70 characters, and a text watcher shows a toast when the cap is reached and enables
 * OK only for text that is not blank. OK passes the text to the hosting activity, which must
 * implement AutoSmsDialogListener; the fragment itself saves nothing.
 */
package com.motorola.assist.actions.autosms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.motorola.hanashi.R;

public class AutoSmsDialogFragment extends DialogFragment {

    /**
     * Cap on the reply length, used both by the input filter and by the toast check.
     */
    private static final int SMS_CHAR_LIMIT = 70;

    private static final String TAG = "AutoSmsDialogFragment";
    private static final String MODE_TYPE_NAME = "MODE_TYPE_NAME";

    interface AutoSmsDialogListener {
        void onAutoReplyTextUpdated(String autoReplyText);
    }

    private String modeKey;
    private EditText mEditText;
    private boolean mMaxLengthToastDisplayed;

    /**
     * Keeps the mode in the arguments so it is available again when the fragment is recreated.
     */
    public static AutoSmsDialogFragment newInstance( String mode) {
        AutoSmsDialogFragment frag = new AutoSmsDialogFragment();
        Bundle args = new Bundle();
        args.putString(MODE_TYPE_NAME, mode);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle args = getArguments();
        // Without arguments modeKey stays null, so the prefs lookup uses the key ending in
        // "_null".
        if (args != null) {
            modeKey = args.getString(MODE_TYPE_NAME);
        }

        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        final ContextThemeWrapper c =
                new ContextThemeWrapper(getActivity(),R.style.QuickReplyMessageEditScreen);

        final View promptView = inflater.cloneInContext(c).inflate(R.layout.autosms_dialog_fragment, null, false);

        mMaxLengthToastDisplayed = false;

        mEditText = (EditText) promptView.findViewById(R.id.typed_text);
        // The length filter cuts input past 70 characters, so the text never grows longer and the
        // watcher's check only needs to see it reach 70.
        mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(SMS_CHAR_LIMIT) });
        mEditText.setText(AutoSmsActionPrefs.getCustomMessage(getActivity(), modeKey));
        // Puts the cursor after the prefilled text.
        mEditText.setSelection(mEditText.getText().length());

        // The watcher is added after setText so the prefill does not fire onTextChanged, which
        // calls getDialog(); that is still null while onCreateDialog runs.
        listenForTextData(mEditText);

        return new AlertDialog.Builder(getActivity()).
                setTitle(R.string.auto_reply_dlg_title).
                setView(promptView).
                setPositiveButton(R.string.dialog_positive_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The cast throws ClassCastException if the host activity does not
                                // implement AutoSmsDialogListener.
                                AutoSmsDialogListener listener = (AutoSmsDialogListener)getActivity();

                                listener.onAutoReplyTextUpdated(mEditText.getText().toString());
                            }
                        }).
                setNegativeButton(R.string.dialog_negative_button,
                        new DialogInterface.OnClickListener() {
                            // Cancel does nothing extra; the dialog closes and the edited text is
                            // dropped.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
    }

    private void displayMaxCharReachedToast() {
        Toast.makeText(getActivity(), getActivity().
                        getResources().getString(R.string.max_char_limit),
                Toast.LENGTH_LONG).show();
    }

    private void listenForTextData(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // noop
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field text. Besides the toast logic, the positive button is
                // turned off when this text is empty or whitespace only, so a blank reply cannot
                // be confirmed.
                String newText = editText.getText().toString();
                // The flag skips the toast while the text stays at the limit after one was shown.
                // Any change below the limit clears the flag.
                if (newText.length() >= SMS_CHAR_LIMIT
                        && !mMaxLengthToastDisplayed) {
                    displayMaxCharReachedToast();
                    mMaxLengthToastDisplayed = true;
                } else if (newText.length() < SMS_CHAR_LIMIT) {
                    mMaxLengthToastDisplayed = false;
                }

                ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).
                        setEnabled(!isBlank(newText));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // noop
            }
        });
    }

    /**
     * Returns true for null, empty or whitespace-only text: "  " gives true and " a" gives false
     * at index 1. Each index is checked as a code point.
     */
    private boolean isBlank(String str) {
        if (str == null || str.length() == 0) {
            return true;
        }
        final int len = str.length();
        for (int i = 0; i < len; i++) {
            if (!Character.isWhitespace(str.codePointAt(i))) {
                return false;
            }
        }
        return true;
    }
}
