/*
 * Shows a small info dialog whose header and body texts come from string resource ids passed in
 * the arguments, with a done button that closes it. newInstance stores the key and both ids;
 * onCreate reads them back; onCreateView inflates the layout, strips the dialog's title and
 * background, and fills the two text views.
 */
package com.motorola.assist.ui.fragments;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.hanashi.R;

public class CardInfoDialogFragment extends DialogFragment {
    private static final String TAG = "CardInfoDialogFragment";
    private static final String MODE_TYPE_NAME = "MODE_TYPE_NAME";
    private static final String HEADER_TEXT_RES_ID = "HEADER_TEXT_RES_ID";
    private static final String BODY_TEXT_RES_ID = "BODY_TEXT_RES_ID";
    private String mModeKey;
    private int mHeaderTextResId;
    private int mBodyTextResId;

    /**
     * The resource ids go into the arguments so a recreated dialog can rebuild the same texts.
     */
    public static CardInfoDialogFragment newInstance(
            String key, int headerTextResId, int bodyTextResId) {
        CardInfoDialogFragment frag = new CardInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(MODE_TYPE_NAME, key);
        args.putInt(HEADER_TEXT_RES_ID, headerTextResId);
        args.putInt(BODY_TEXT_RES_ID, bodyTextResId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments both resource ids stay 0 and mModeKey stays null.
        if (args != null) {
            mModeKey = args.getString(MODE_TYPE_NAME);
            mHeaderTextResId = args.getInt(HEADER_TEXT_RES_ID);
            mBodyTextResId = args.getInt(BODY_TEXT_RES_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.card_info_dialog_fragment, container, false);
        // Drop the dialog's title and background color so only the layout
        // itself is drawn.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The same local view variable is reused for the header and then the body text.
        TextView tv = (TextView)v.findViewById(R.id.card_info_header_text);
        tv.setText(mHeaderTextResId);
        tv = (TextView)v.findViewById(R.id.card_info_body_text);
        tv.setText(mBodyTextResId);
        Button b = (Button)v.findViewById(R.id.card_info_done_button);
        // The done button only dismisses the dialog; no result is passed back.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }
}
