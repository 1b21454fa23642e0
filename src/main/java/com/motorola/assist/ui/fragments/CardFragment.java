/*
 * Shows the card for a single mode and fills its actions list from the content provider. onCreate
 * reads the mode key and active flag from the arguments. onCreateView builds the mode's card view
 * and finds its actions list. onActivityCreated wires up the adapter and observer and starts the
 * actions loader, whose results drive the card header. For the home mode only, location updates
 * are requested in onStart and cancelled in onStop, and each result is passed to both the card
 * view and the observer.
 */
package com.motorola.assist.ui.fragments;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.assist.location.LocationClientProxy;
import com.motorola.assist.location.LocationObjects;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.ui.views.ActionsAdapter;
import com.motorola.assist.ui.views.ActionsAdapterFactory;
import com.motorola.assist.ui.views.ActionsListView;
import com.motorola.assist.ui.views.ActionsObserverFactory;
import com.motorola.assist.ui.views.CardView;
import com.motorola.assist.ui.views.CardViewFactory;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

public class CardFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, CardView.CardUpdateListener,
        LocationClientProxy.LocationListener {
    public static final String TAG = "CardFragment";

    /**
     * Describes the actions query; each column index below is the position of that column in
     * PROJECTION, so STATUS = 3 reads "status".
     */
    public interface ActionsQuery {
        int QUERY_ID = 101;
        Uri CONTENT_URI = AssistContract.Action.CONTENT_URI;
        static final String SORT_ORDER = "_id ASC";
        String[] PROJECTION = {
                "_id",
                "key",
                "mode_key",
                "status",
                "disp_name_res",
                "disp_desc_res",
                "config_intent"
        };
        /**
         * These indexes must be kept in step with the order of PROJECTION; reordering either one
         * alone makes adapters read the wrong column.
         */
        int ID = 0;
        int KEY = 1;
        int MODE_KEY = 2;
        int STATUS = 3;
        int DISPLAY_NAME = 4;
        int DISPLAY_DESC = 5;
        int CONFIG_INTENT = 6;
    }

    public interface CardFragmentUpdateListener {
        void onCardOpened(String modeKey);
    }

    public interface LocationUpdateListener {
        void onLocationUpdated(LocationObjects.LocationData location);
    }

    /**
     * Argument keys written by getInstance and read back in onCreate.
     */
    protected static final String MODE_TYPE_NAME = "MODE_TYPE_NAME";
    protected static final String MODE_IS_ACTIVE = "MODE_IS_ACTIVE";
    private CardView mCardView;
    private ActionsListView mActionsListView;
    protected ActionsAdapter mAdapter;
    protected String mModeKey;
    protected DataSetObserver mObserver;
    private boolean mIsActive;
    private CardFragmentUpdateListener mCardFragmentUpdateListener;

    /**
     * Puts the mode key and active flag into the arguments rather than fields, so they come back
     * through getArguments when the framework recreates the fragment.
     */
    public static CardFragment getInstance(String modeKey, boolean isActive) {
        CardFragment frag = new CardFragment();
        Bundle args = new Bundle();
        args.putString(MODE_TYPE_NAME, modeKey);
        args.putBoolean(MODE_IS_ACTIVE, isActive);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments mModeKey stays null, and onStart calls equals on it, so instances are
        // expected to come from getInstance.
        if (args != null) {
            mModeKey = args.getString(MODE_TYPE_NAME);
            mIsActive = args.getBoolean(MODE_IS_ACTIVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.card_fragment, container, false);

        // The card view class is chosen by mode key, and the actions list is looked up inside that
        // card view rather than the outer layout.
        mCardView = CardViewFactory.create(getActivity(), mModeKey);
        mCardView.initView();

        mActionsListView = (ActionsListView)mCardView.findViewById(R.id.actions_list);

        v.addView(mCardView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering here lets card-open events reach onCardOpened and be forwarded to the outer
        // listener.
        mCardView.setCardUpdateListener(this);
        // The active flag is only applied once, when the activity is created; later changes to the
        // mode's state are not reflected here.
        if (mIsActive) {
            mCardView.showActionsContainer();
        }

        // Adapter and observer are both built for this mode and handed to the list before the
        // loader starts, so mAdapter is set by the time onLoadFinished calls swapCursor.
        mObserver = ActionsObserverFactory.create(mActionsListView, mModeKey);
        mAdapter = ActionsAdapterFactory.create(getActivity(), mModeKey);
        mActionsListView.initialize(mAdapter, mObserver);
        // Only this query id is handled by the callbacks below; no extra arguments are passed to
        // onCreateLoader.
        getLoaderManager().initLoader(ActionsQuery.QUERY_ID, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the home mode listens for location; the request uses the mode's location config and
        // this fragment as listener.
        if (mModeKey.equals(CardFragmentFactory.HOME_MODE_KEY)) {
            LocationClientProxy proxy = LocationClientProxy.getInstance(getActivity());
            proxy.requestAnyLocationUpdates(
                    LocationObjects.LocationConfig.valueOfModeKey(mModeKey),
                    this);
        }
    }

    @Override
    public void onStop() {
        // Mirrors onStart with the same config and listener so the request registered there is the
        // one cancelled, before the fragment finishes stopping.
        if (mModeKey.equals(CardFragmentFactory.HOME_MODE_KEY)) {
            LocationClientProxy proxy = LocationClientProxy.getInstance(getActivity());
            proxy.cancelLocationRequest(LocationObjects.LocationConfig.valueOfModeKey(mModeKey), this);
        }
        super.onStop();
    }

    /**
     * Header image shows for enabled, active or paused; header text only for active or paused. For
     * example, a paused status shows both, enabled shows only the image, any other status hides
     * both.
     */
    public void updateCardViewHeader() {
        if (Logger.DEVELOPMENT) Logger.d("CardFragment", "updateCardViewHeader");
        boolean isActionEnabled = mAdapter.getActionStatus() == AssistContract.Action.STATUS_ENABLED;
        boolean isActionActive = mAdapter.getActionStatus() == AssistContract.Action.STATUS_ACTIVE;
        boolean isActionPaused = mAdapter.getActionStatus() == AssistContract.Action.STATUS_PAUSED;
        mCardView.showActiveHeaderImage(isActionEnabled || isActionActive || isActionPaused);
        mCardView.showActiveHeaderText(isActionActive || isActionPaused);
    }

    public void setCardFragmentUpdateListener(
            CardFragmentUpdateListener CardFragmentUpdateListener) {
        mCardFragmentUpdateListener = CardFragmentUpdateListener;
    }

    /**
     * Passes the event on only when an outer listener was set; otherwise it is dropped.
     */
    @Override
    public void onCardOpened(String modeKey) {
        if (mCardFragmentUpdateListener != null) {
            mCardFragmentUpdateListener.onCardOpened(modeKey);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for any id other than QUERY_ID, after logging an error.
        CursorLoader cursorLoader = null;
        String selectionToBeUsed;
        String[] selectionArgsToBeUsed;
        switch (id) {
            case ActionsQuery.QUERY_ID:
                // Builds "mode_key=? and status!=?" with arguments mModeKey and "0": rows for this
                // mode whose status is not "0", ordered by _id ascending.
                selectionToBeUsed = String.format("%s=? and %s!=?",
                        "mode_key", "status");
                selectionArgsToBeUsed = new String[] {
                        mModeKey, "0"};
                cursorLoader = new CursorLoader(getActivity(), ActionsQuery.CONTENT_URI,
                        ActionsQuery.PROJECTION, selectionToBeUsed, selectionArgsToBeUsed,
                        ActionsQuery.SORT_ORDER);
                break;
            default:
                Logger.e(TAG, "onCreateLoader invalid id: ", id);
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        if (id == ActionsQuery.QUERY_ID) {
            // The header is refreshed after the swap because updateCardViewHeader reads the status
            // from the adapter's new cursor.
            mAdapter.swapCursor(data);
            updateCardViewHeader();
        } else {
            Logger.w(TAG, "onLoadFinished invalid id: ", id);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        if (id == ActionsQuery.QUERY_ID) {
            // Clears the adapter's cursor when the loader resets; the header is left as it was.
            mAdapter.swapCursor(null);
        } else {
            Logger.w(TAG, "onLoaderReset invalid id: ", id);
        }
    }

    /**
     * Both casts require the views made by the factories for the home mode to implement
     * LocationUpdateListener, since onResult runs only for the location request made in onStart.
     */
    @Override
    public void onResult(LocationObjects.LocationData locationData) {
        ((LocationUpdateListener)mCardView).onLocationUpdated(locationData);
        ((LocationUpdateListener)mObserver).onLocationUpdated(locationData);
    }
}
