/*
 * Shows one card fragment per installed mode, stacked in a scroll view, and keeps some inactive
 * cards hidden behind a "show all" container. A CursorLoader reads every mode row that isn't
 * removed. onLoadFinished turns the rows into ModeInfo objects and posts initializeCards to the
 * main handler. initializeCards creates or re-inserts each CardFragment in a freshly inflated
 * container and staggers their entrance animations. The static sReloadModes flag is set in
 * onCreate and cleared after a successful build; it decides whether onResume restarts the loader
 * and whether existing fragments are torn down first. The list of active mode keys built during
 * that pass drives both the hide-or-animate choice for each card and the deactivate items of the
 * options menu.
 */
package com.motorola.assist.ui.screens;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.motorola.assist.motodevice.MotoDeviceDialogActivity;
import com.motorola.assist.motodevice.MotoDeviceId;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.ui.fragments.CardFragment;
import com.motorola.assist.ui.fragments.CardFragmentFactory;
import com.motorola.assist.ui.fragments.CardInfoDialogFragment;
import com.motorola.assist.ui.notifications.alert.AlertFactory;
import com.motorola.assist.ui.notifications.alert.GpsOffAlert;
import com.motorola.assist.ui.notifications.suggestion.SuggestionManager;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.ui.viewmodels.AbstractViewModel;
import com.motorola.assist.ui.viewmodels.ViewModelFactory;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This Class implements the Main Activity. Its layout is made up of n number of
 * Mode Cards built from a list of ModeInfo objects retrieved from the Mode
 * database.
 */
public class CardsActivity extends Activity implements CardFragment.CardFragmentUpdateListener,
        LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = "CardsActivity";
    /**
     * Fragment tag for the card info dialog; every show uses this same tag.
     */
    private static final String CARD_INFO_DIALOG = "CARD_INFO_DIALOG";
    private static final String MOTO_DEVICE_CHANGED_DIALOG = "MOTO_DEVICE_CHANGED_DIALOG";
    /**
     * Extra name under which onPrepareOptionsMenu stores a mode key in a menu item's intent;
     * handleDeactivateMode reads it back from there.
     */
    private static final String MODE_KEY = "mode";
    private static final String NO_ACTIVE_MODE = "NO_ACTIVE_MODE";
    /**
     * Duration of the first staggered card entrance, also used for the alpha fade of active cards.
     */
    private static final long DEFAULT_ANIMATION_DURATION = 400;        // mSec
    /**
     * Added per slide-in so entrances stagger: 400, 450, 500 ms and so on.
     */
    private static final long DEFAULT_ANIMATION_DURATION_OFFSET = 50;  // mSec
    /**
     * Running duration for the next slide-in during one initializeCards pass; it is reset to the
     * default at the start of each pass.
     */
    private long mDuration = DEFAULT_ANIMATION_DURATION;

    private ScrollView mScrollView;
    private ViewGroup mContainerView;
    private ViewGroup mShowAllContainerView;
    /**
     * Static, so it is shared by every instance of this activity. onCreate sets it, onResume
     * restarts the loader while it is set, and initializeCards clears it after building cards from
     * a non-empty list.
     */
    private static boolean sReloadModes;
    /**
     * IDs of card containers set to GONE because their mode was inactive. showHiddenCards reveals
     * them and clears the list; a non-empty list makes initializeCards show the "show all"
     * container.
     */
    private List<Integer> mHiddenContainerViewIds = new ArrayList<Integer>();
    /**
     * Keys of modes whose row was active in the latest load, in cursor order; addCardFragment and
     * onPrepareOptionsMenu both read it.
     */
    private List<String> mCurrentActiveModes = new ArrayList<String>();
    /**
     * Created with the activity on the main thread; it is used to move card building out of the
     * loader callback.
     */
    private final Handler mHandler = new Handler();
    /**
     * Width in pixels of the default display, captured once in onCreate as the starting value for
     * card slide-ins.
     */
    private int mScreenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cards_activity);

        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        mContainerView = (ViewGroup) findViewById(R.id.mode_fragment_container);
        mShowAllContainerView = (ViewGroup) findViewById(R.id.show_all_fragment_container);
        mScreenWidth = getScreenWidth();
        // Forces a full rebuild on the first resume after creation, including when the framework
        // recreates the activity with its fragments restored.
        sReloadModes = true;
        checkIfShouldShowCardInfoDialog();
        checkIfShouldShowGpsOffDialog();
        AnalyticsHelper.logUIEvent(this.getApplicationContext(), TAG, getIntent());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (sReloadModes) {
            // restartLoader discards the previous load and queries again, so every resume with the
            // flag set reloads the mode list.
            getLoaderManager().restartLoader(ModesQuery.QUERY_ID, null, this);
        }

        // Runs on every resume, so the device dialog opens each time the preference is still set.
        checkIfShouldShowMotorolaDeviceIDDialog();
    }

    /**
     * Defers initializeCards to a later pass of the main message loop instead of running it inside
     * onLoadFinished. If the activity is finishing by then, it skips the build so no fragments are
     * added to an activity that is going away.
     */
    private void postInitializeCardsToHandler(final List<ModeInfo> modeInfoList)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "Not initializing cards since activity is finishing");
                    }
                } else {
                    initializeCards(modeInfoList);
                }
            }
        });
    }

    /**
     * Builds cards in the list's order, appending each new container at the end of mContainerView.
     * A null or empty list only logs an error and leaves the views and sReloadModes unchanged.
     */
    private void initializeCards(List<ModeInfo> modeInfoList)
    {
        // Don't display the special card ("Show All") by default.
        // Only do it if there are hidden cards.
        //
        if (modeInfoList != null && !modeInfoList.isEmpty()) {
            // Keys are added inside the loop, so addCardFragment sees only the active modes met so
            // far in cursor order.
            mCurrentActiveModes.clear();
            mDuration = DEFAULT_ANIMATION_DURATION;

            for (ModeInfo modeInfo : modeInfoList) {
                if (modeInfo.isActive()) {
                    mCurrentActiveModes.add(modeInfo.getModeKey());
                }

                // Card fragments are tagged with their mode key; that tag is how an existing card
                // is found again here and in onCardOpened.
                CardFragment cardFragment = (CardFragment) getFragmentManager().findFragmentByTag(modeInfo.getModeKey());

                // Always remove card fragments (and any observers initialized therein) if we are reloading the modes
                //
                if (sReloadModes && cardFragment != null) {
                    // The removal is applied synchronously, so the card created below starts fresh
                    // with the current active flag.
                    removeCardFragment(cardFragment);
                    cardFragment = null;
                }

                if (cardFragment == null) {
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "create CardFragment for mode: ", modeInfo.getModeKey());
                    }
                    cardFragment = CardFragmentFactory.create(modeInfo.getModeKey(), modeInfo.isActive());
                    if (cardFragment == null) {
                        // A mode the factory doesn't build gets neither a card nor a container.
                        continue;
                    }
                    addCardFragment(cardFragment, modeInfo);
                    cardFragment.setCardFragmentUpdateListener(CardsActivity.this);
                } else if (cardFragment != null && cardFragment.getView().getParent() == null) {
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "re-insert CardFragment for mode: ", modeInfo.getModeKey());
                    }
                    removeCardFragment(cardFragment);
                    addCardFragment(cardFragment, modeInfo);
                    cardFragment.setCardFragmentUpdateListener(CardsActivity.this);
                }
            }

            // Bring in the "show all" container only if there are hidden cards
            if (mHiddenContainerViewIds.isEmpty()) {
                // Example: one active mode listed first and two inactive ones after it leave two
                // hidden IDs, so the "show all" container is shown.
                hideShowAllFragment();
            } else {
                displayShowAllFragment();
            }

            // Makes the framework call onPrepareOptionsMenu again with the new active mode list.
            invalidateOptionsMenu();

            // Cleared only after a non-empty build; later resumes skip the reload until the flag
            // is set again.
            sReloadModes = false;
        } else {
            Logger.e(TAG, "No modes installed. Could not build Card views.");
        }
    }

    /**
     * Runs also after the state is saved. executePendingTransactions applies the removal
     * immediately.
     */
    private void removeCardFragment(CardFragment cardFragment)
    {
        getFragmentManager()
                .beginTransaction()
                    .remove(cardFragment)
                    .commitAllowingStateLoss();

        //
        // Force remove fragment synchronously in order to correctly initialize new card entering animation
        //
        getFragmentManager().executePendingTransactions();
    }

    /**
     * Wraps the fragment in a new container and picks its entrance. If an active mode is already
     * recorded, active cards fade in while inactive ones are hidden and remembered. If none is
     * recorded yet, the card slides in and the next slide-in is 50 ms longer.
     */
    private void addCardFragment(CardFragment fragment, ModeInfo modeInfo)
    {
        // The container joins the view tree before the transaction runs, so the fragment manager
        // can find it by ID.
        ViewGroup containerView = createNewCardContainer();
        // A failed commit is only logged; the container is still kept and given its entrance
        // handling below.
        try {
            getFragmentManager()
                .beginTransaction()
                    .add(containerView.getId(), fragment, modeInfo.getModeKey())
                    .commitAllowingStateLoss();
        } catch(IllegalStateException ex) {
            Logger.e(TAG, ex, "Error adding card fragment for mode: ", modeInfo.getModeKey());
        }

        // Hide the "inactive modes" so they don't "show all" when app resumes
        //
        if (!mCurrentActiveModes.isEmpty()) {
            if (modeInfo.isActive()) {
                // ViewPropertyAnimator starts by itself on the next frame, so no start call is
                // needed.
                containerView.animate()
                    .alpha(1f)
                    .setDuration(DEFAULT_ANIMATION_DURATION);
            } else {
                containerView.setVisibility(View.GONE);
                // The generated ID lets showHiddenCards find this container again.
                mHiddenContainerViewIds.add(containerView.getId());
            }
        } else {
            setCardEnterAnimation(containerView, mDuration);
            mDuration += DEFAULT_ANIMATION_DURATION_OFFSET;
        }
    }

    private int getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Inflates a fresh animator from card_enter for each card, then overrides its values. The
     * property named in that resource runs from the screen width down to 0 over the given
     * duration; with a 1080 px display it goes from 1080 to 0.
     */
    private void setCardEnterAnimation(Object card, long duration) {
        ObjectAnimator enterAnim = (ObjectAnimator) AnimatorInflater.loadAnimator(this,
                R.animator.card_enter);
        enterAnim.setTarget(card);
        enterAnim.setFloatValues(mScreenWidth, 0f);
        enterAnim.setDuration(duration);
        enterAnim.start();
    }

    private ViewGroup createNewCardContainer()
    {
        // Inflated without a parent, so the layout's own params are not applied; addView then
        // gives the view the container's default params.
        ViewGroup containerView = (ViewGroup) getLayoutInflater().inflate(R.layout.card_container_view, null, false);
        // Each freshly generated ID is distinct from the others, so each card's fragment
        // transaction targets its own container.
        containerView.setId(View.generateViewId());

        // Yes, we don't need the LayoutParams...
        // Instead we add the Container view blindly at the end of the container view group...
        mContainerView.addView(containerView);

        return containerView;
    }

    private void displayShowAllFragment()
    {
        mShowAllContainerView.setVisibility(View.VISIBLE);
    }

    private void hideShowAllFragment()
    {
        mShowAllContainerView.setVisibility(View.GONE);
    }

    /**
     * Reveals every remembered container with staggered slide-ins starting at 400 ms, then empties
     * the list so a repeat call does nothing.
     */
    protected void showHiddenCards()
    {
        long duration = DEFAULT_ANIMATION_DURATION;
        long durationOffset = DEFAULT_ANIMATION_DURATION_OFFSET;

        for (int containerViewId : mHiddenContainerViewIds) {
            View containerView = mContainerView.findViewById(containerViewId);
            containerView.setVisibility(View.VISIBLE);
            setCardEnterAnimation(containerView, duration);
            duration += durationOffset;
        }
        mHiddenContainerViewIds.clear();
    }

    /**
     * Hides the "show all" container first, then reveals the cards it stood for.
     */
    public void showAllFragmentClicked() {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "showAllFragmentClicked");
        }
        hideShowAllFragment();
        showHiddenCards();
    }

    @Override
    public void onCardOpened(final String modeKey)
    {
        // Scroll to card
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = getFragmentManager().findFragmentByTag(modeKey);
                if (fragment != null) {
                    View fragmentView = fragment.getView();
                    if (fragmentView != null) {
                        ViewGroup cardContainerView = (ViewGroup) fragmentView.getParent();
                        if (cardContainerView != null) {
                            Rect cardFrameLayoutRect = new Rect();
                            // getHitRect gives the container's bounds in its parent's coordinates;
                            // its top is used as the scroll target.
                            cardContainerView.getHitRect(cardFrameLayoutRect);
                            mScrollView.smoothScrollTo(0, cardFrameLayoutRect.top);
                        }
                    }
                }
            }
        });

        // The dialog appears only while that mode's info preference is still true.
        showCardInfoDialog(modeKey);
    }

    //
    // LoaderManager.LoaderCallbacks<Cursor>
    //
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
    {
        // Any ID other than ModesQuery.QUERY_ID gets a null loader.
        Loader<Cursor> result = null;

        switch (loaderId) {
            case ModesQuery.QUERY_ID:
                // Builds "status!=?" with the removed status as its argument, so every mode row
                // except removed ones is loaded in SORT_ORDER.
                String selection = String.format("%s!=?", "status");
                String[] selectionArgs = new String[] {
                        String.valueOf(AssistContract.Mode.STATUS_REMOVED)
                };

                result = new CursorLoader(this, ModesQuery.CONTENT_URI, ModesQuery.PROJECTION,
                        selection, selectionArgs, ModesQuery.SORT_ORDER);
                break;

            default:
                Logger.e(TAG, "onCreateLoader invalid id: ", loaderId);
                break;
        }

        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Copies each row's key and active flag into ModeInfo objects, so no cursor is held after
        // this call. A row counts as active only when its status equals STATUS_ACTIVE.
        int loaderId = loader.getId();

        switch (loaderId) {
            case ModesQuery.QUERY_ID:
                List<ModeInfo> modeInfoList = new ArrayList<ModeInfo>();

                // moveToNext starts from the cursor's current position; a fresh cursor sits before
                // the first row, so every row is read.
                while (data.moveToNext()) {
                    String modeKey = data.getString(ModesQuery.KEY);
                    boolean isActive = data.getInt(ModesQuery.STATUS) == AssistContract.Mode.STATUS_ACTIVE;
                    modeInfoList.add(new ModeInfo(modeKey, isActive));
                }

                postInitializeCardsToHandler(modeInfoList);
                break;

            default:
                Logger.w(TAG, "onLoadFinished invalid id: ", loaderId);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        int loaderId = loader.getId();

        switch (loaderId) {
            case ModesQuery.QUERY_ID:
                // The rows were already copied in onLoadFinished, so there is no cursor reference
                // to release here.
                break;

            default:
                Logger.w(TAG, "onLoaderReset invalid id: ", loaderId);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Unknown item IDs return false; the result of the super call is not used.
        boolean isHandled = true;

        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_settings:
                displaySettingScreen();
                break;
            // Both deactivate items share this handling; the mode key arrives in the item's intent
            // set by onPrepareOptionsMenu.
            case R.id.menu_deactivate_activity_mode:
                handleDeactivateMode(item);
                break;
            case R.id.menu_deactivate_location_mode:
                handleDeactivateMode(item);
                break;
            default:
                isHandled = false;
                break;
        }

        return isHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        MenuItem deactivateActivityModeMenuItem = menu.findItem(R.id.menu_deactivate_activity_mode);
        MenuItem deactivateLocationModeMenuItem = menu.findItem(R.id.menu_deactivate_location_mode);

        // With no active modes, both deactivate items are hidden.
        if (mCurrentActiveModes.isEmpty()) {
            if (deactivateActivityModeMenuItem != null) {
                deactivateActivityModeMenuItem.setVisible(false);
            }

            if (deactivateLocationModeMenuItem != null) {
                deactivateLocationModeMenuItem.setVisible(false);
            }
        } else {
            // Each active mode claims the item for its category, "activity" or any other. If two
            // active modes share a category, the later one in the list wins.
            for (String modeKey : mCurrentActiveModes) {
                AbstractViewModel viewModel = ViewModelFactory.create(modeKey);

                Intent menuItemIntent = new Intent();
                menuItemIntent.putExtra(MODE_KEY, modeKey);

                if (viewModel.getModeCategory().equals("activity")) {
                    if (deactivateActivityModeMenuItem != null) {
                        deactivateActivityModeMenuItem.setIntent(menuItemIntent);
                        deactivateActivityModeMenuItem.setTitle(viewModel.getMenuDeactivateTextRes());
                        deactivateActivityModeMenuItem.setVisible(true);
                    }
                } else {
                    if (deactivateLocationModeMenuItem != null) {
                        deactivateLocationModeMenuItem.setIntent(menuItemIntent);
                        deactivateLocationModeMenuItem.setTitle(viewModel.getMenuDeactivateTextRes());
                        deactivateLocationModeMenuItem.setVisible(true);
                    }
                }
            }
        }

        return true;
    }

    private void handleDeactivateMode(MenuItem menuItem)
    {
        Intent intent = menuItem.getIntent();
        // A missing intent or extra leaves modeKey null; that case is logged and ignored.
        String modeKey = intent != null ? intent.getStringExtra(MODE_KEY) : null;

        if (TextUtils.isEmpty(modeKey)) {
            Logger.w(TAG, "Unhandled deactivate, cannot get mode key");
        } else {
            // The broadcast intent comes from ModeHelper, and the toast text comes from the mode's
            // view model.
            intent = ModeHelper.getDeactivateModeIntent(this, modeKey);

            sendBroadcast(intent);

            Toast.makeText(this, ViewModelFactory.create(modeKey).getDeactivateModeMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a mode's info dialog at most once. The preference under the model's info key defaults
     * to true and is set to false right after the dialog is shown. A null view model is only
     * logged.
     */
    private void showCardInfoDialog(String modeKey)
    {
        AbstractViewModel viewModel = ViewModelFactory.create(modeKey);
        if (viewModel == null) {
            Logger.w(TAG, "Cannot show card info dialog for invalid mode key: ", modeKey);
        } else {
            SharedPreferences prefs = Prefs.getPreferences(this);
            boolean shouldShowCardInfo = prefs.getBoolean(viewModel.getInfoDialogPrefKey(), true);
            if (shouldShowCardInfo) {
                DialogFragment dialogFragment =
                        CardInfoDialogFragment.newInstance(modeKey,
                                viewModel.getCardInfoHeaderTextRes(),
                                viewModel.getCardInfoBodyTextRes());
                dialogFragment.show(getFragmentManager(), CARD_INFO_DIALOG);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(viewModel.getInfoDialogPrefKey(), false);
                // apply updates the in-memory value at once and writes to disk later, so an
                // immediate second call already reads false and shows nothing.
                editor.apply();
            }
        }
    }

    private void displaySettingScreen()
    {
        Intent intent = new Intent(this, SettingActivity.class);
        AndroidUtils.startActivity(this, intent);
    }

    private void displayGpsOffDialog()
    {
        Intent intent = new Intent(this, GpsOffActivity.class);
        AndroidUtils.startActivity(this, intent);
    }

    /**
     * GPS_OFF_NOTIFICATION_ID is the notification id that GpsOffActivity.exitScreen cancels once
     * GPS is agreed to.
     */
    private void checkIfShouldShowGpsOffDialog()
    {
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // An absent extra yields -1, which is then compared with the GPS-off notification ID.
            int notificationId = activityIntent.getIntExtra(GpsOffAlert.EXTRA_ID, -1);
            if (notificationId == AlertFactory.GPS_OFF_NOTIFICATION_ID) {
                displayGpsOffDialog();
            }
        }
    }

    /**
     * Opens the device dialog activity whenever MotoDeviceId's show-dialog preference is true.
     */
    private void checkIfShouldShowMotorolaDeviceIDDialog()
    {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, MotoDeviceId.getShowDialogPreference(getApplicationContext()) ?
                    "Show Removed Account Dialog" : "Do Not Show Removed Account Dialog");
        }

        if (MotoDeviceId.getShowDialogPreference(getApplicationContext())) {
            Intent intent = new Intent(this, MotoDeviceDialogActivity.class);
            AndroidUtils.startActivity(this, intent);
        }
    }

    // Card Info Dialog is shown when CardActivity starts with an intent whose
    // suggestion MIME type maps to a mode key.
    //
    private void checkIfShouldShowCardInfoDialog()
    {
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // The intent may carry no type. Nothing is shown when the lookup gives an empty or
            // null mode key.
            String suggestionMimeType = activityIntent.getType();
            String modeKey = SuggestionManager.getModeKeyFromSuggestionMimeType(suggestionMimeType);
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "suggestionMimeType: ", suggestionMimeType);
                Logger.d(TAG, "modeKey: ", modeKey);
            }
            if (!TextUtils.isEmpty(modeKey)) {
                showCardInfoDialog(modeKey);
            }
        }
    }

    /**
     * Inner, non-static holder for one mode row: its key and whether its status was active.
     */
    public class ModeInfo
    {
        private String mModeKey;
        private boolean mIsActive;

        public ModeInfo(String modeKey, boolean isActive)
        {
            mModeKey = modeKey;
            mIsActive = isActive;
        }

        public String getModeKey() {
            return mModeKey;
        }

        public boolean isActive() {
            return mIsActive;
        }
    }

    /**
     * Query constants for the mode loader; ID, KEY and STATUS are the column positions in
     * PROJECTION.
     */
    public interface ModesQuery
    {
        int QUERY_ID = 100;
        Uri CONTENT_URI = AssistContract.Mode.CONTENT_URI;

        /**
         * Orders rows by status descending, then category key ascending, then priority descending;
         * cards are appended in this order.
         */
        String SORT_ORDER = "status DESC,category_key ASC,priority DESC";

        String[] PROJECTION = {
                "_id",
                "key",
                "status"
        };

        int ID = 0;
        int KEY = 1;
        int STATUS = 2;
    }
}
