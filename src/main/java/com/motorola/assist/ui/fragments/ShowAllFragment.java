/*
 * Shows a single "show all" button and passes its click to the hosting CardsActivity.
 */
package com.motorola.assist.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.motorola.assist.ui.screens.CardsActivity;
import com.motorola.hanashi.R;

public class ShowAllFragment extends Fragment {
    public static final String KEY = "SHOW_ALL";
    /**
     * One shared instance is kept in a static field and handed back on every getInstance call,
     * created lazily on first use.
     */
    private static ShowAllFragment sInstance;

    public static ShowAllFragment getInstance() {
        if (sInstance == null) {
            sInstance = new ShowAllFragment();
        }
        return sInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.show_all_cards_button, container, false);
        handleClick(v);
        return v;
    }

    /**
     * The click handler casts the host to CardsActivity, so this fragment works only inside that
     * activity.
     */
    private void handleClick(View v) {
        Button b = (Button) v.findViewById(R.id.button_show_all);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CardsActivity activity = (CardsActivity)getActivity();
                activity.showAllFragmentClicked();
            }
        });
    }
}
