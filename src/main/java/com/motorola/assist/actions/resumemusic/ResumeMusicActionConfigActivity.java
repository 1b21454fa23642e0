/*
 * Lets the user pick which installed app receives the resume-music play command. onCreate asks the
 * package manager for receivers of ACTION_MEDIA_BUTTON, builds one entry per package with label
 * and resized icon, and shows them as a single-choice radio list with the default music app first.
 * mSelection indexes mAppList and starts at the saved package, falling back to the first entry;
 * taps change it and raise mIsConfigUpdated. onPause writes the chosen package back to the
 * preference ResumeMusicAction reads, so a new choice is stored only once the activity pauses.
 */
package com.motorola.assist.actions.resumemusic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.motorola.assist.actions.AbstractConfigActivity;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ResumeMusicActionConfigActivity extends AbstractConfigActivity {
    private static final String TAG = "ResumeMusic";
    private static final String ANALYTICS_PLAY_MUSIC_ACTION = "com.motorola.assist.actions.playMusic";

    private int mCardPadding;
    private PackageManager mPkgMgr;
    private ListView mListView;
    /**
     * Apps shown in the list, in display order; null when no receiver was found, in which case no
     * adapter or click listener is set up.
     */
    private AppInfo[] mAppList;
    /**
     * Index into mAppList of the checked app, or -1 while the saved package has not been found in
     * the list.
     */
    private int mSelection = -1;
    private ArrayAdapter<AppInfo> mAdapter;
    private SharedPreferences mPrefs;

    public ResumeMusicActionConfigActivity() {
        super(TAG + "ActionConfigActivity");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resumemusic_action_config_activity);
        mPkgMgr = getPackageManager();
        mCardPadding = getResources().getDimensionPixelSize(R.dimen.card_padding);

        mPrefs = Prefs.getPreferences(this);

        // loadAppList also sets mSelection, so the check below can tell whether the saved package
        // was found.
        mAppList = loadAppList();

        if (mAppList != null) {
            // The saved package may no longer be among the receivers; then entry 0 (the default
            // app if present) is chosen and marked to be saved on pause.
            if (mSelection == -1) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Default music app not found. Selecting first app instead");
                }
                // selected app not found, pick first in the list
                mSelection = 0;

                // flag to save new selection
                mIsConfigUpdated = true;
            }
            mAdapter = initListAdapter(mAppList);
            mListView = (ListView) findViewById(android.R.id.list);
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setItemsCanFocus(false);
            mListView.setEmptyView(findViewById(R.id.empty_view));
            mListView.setAdapter(mAdapter);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // Tapping the row already checked does nothing, so no duplicate analytics
                    // events are logged.
                    if (mSelection != position) {
                        if (Logger.DEVELOPMENT){
                            Logger.d(TAG, "onItemClick["+position+"] "+mAppList[position].mName);
                        }

                        // Logs the old app as disabled and the new one as enabled before
                        // mSelection moves, since logMusicAnalytics looks names up by index.
                        logMusicAnalytics(mSelection, "DISABLED");
                        logMusicAnalytics(position, "ENABLED");

                        mSelection = position;
                        // Redraws the rows so getView re-evaluates which radio button matches
                        // mSelection.
                        mAdapter.notifyDataSetChanged();
                        mIsConfigUpdated = true;
                    }
                }
            });
        }
    }

    /**
     * position must be a valid index into mAppList; the event is logged under the "driving"
     * category with the app's display name and the given status.
     */
    private void logMusicAnalytics(int position, String status) {
        AnalyticsHelper.logActionEvent(getApplicationContext(), "driving",
                ANALYTICS_PLAY_MUSIC_ACTION,
                ResumeMusicAction.ANALYTICS_CHOOSE_MUSIC + " " + mAppList[position].mName, status);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving is tied to pause rather than to each tap, so several taps in one visit produce a
        // single preference write.
        if (mIsConfigUpdated) {
            // have selection change, save it

            updateMusicAppSelectionPref();
            mIsConfigUpdated = false;
        }
    }
    /**
     *  From ACTION_MEDIA_BUTTON broadcast, computes a list of apps that handle
     *  media button events.
     */
    private AppInfo[] loadAppList() {
        Intent audioActionIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);

        // Get proper list of install packages that qualify given the intent
        List<ResolveInfo> musicPlayers = mPkgMgr.queryBroadcastReceivers(
                audioActionIntent, 0);

        AppInfo[] appList = null;

        // An empty result leaves appList null and mSelection unchanged.
        if (musicPlayers.size() == 0) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "ResumeMusic initAppList found no apps");
            }
        } else {
            // Sorting by label first means the apps appended below keep alphabetical order.
            Collections.sort(musicPlayers, resolveInfoComparator);

            // Generate an array of appinfo describing each installed media
            // player app
            LinkedList<AppInfo> list = new LinkedList<AppInfo>();
            Set<String> uniquePackageNames = new HashSet<String>();
            AppInfo selectionApp = null;
            String musicAppSelection = getMusicAppSelectionPref();
            final String defaultMusicAppSelection = getDefaultMusicAppSelection();
            final int iconSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);

            if (Logger.DEVELOPMENT){
                Logger.d(TAG, "loadAppList: musicAppSelection=", musicAppSelection, " mSelection=", mSelection);
            }

            for (ResolveInfo ri : musicPlayers) {
                String packageName = ri.activityInfo.packageName;
                // A package with several media-button receivers is listed once, using its first
                // receiver in sorted order.
                if (!uniquePackageNames.contains(packageName)) {

                    uniquePackageNames.add(packageName);
                    AppInfo appInfo = new AppInfo(
                            packageName,
                            ri.activityInfo.loadLabel(mPkgMgr).toString(),
                            ri.activityInfo.applicationInfo
                            .loadIcon(mPkgMgr));

                    // Resize icons to the recommended icon size
                    appInfo.mIcon = resizeIcon(getResources(), appInfo.mIcon,
                            iconSize);

                    // keep track of default music app and add it to top of the
                    // list
                    if (defaultMusicAppSelection.equals(appInfo.mPackageName)) {
                        // The default app goes in front of all others whatever its label; e.g.
                        // labels Alpha, Beta, Zed with Zed the default give Zed, Alpha, Beta.
                        list.addFirst(appInfo);
                        if (Logger.DEVELOPMENT) {
                            Logger.d(TAG, "music app:" + packageName + " name:"
                                    + appInfo.mName + " isDefault");
                        }
                    } else {
                        list.addLast(appInfo);
                        if (Logger.DEVELOPMENT) {
                            Logger.d(TAG, "music app:" + packageName + " name:"
                                    + appInfo.mName);
                        }
                    }

                    // remember the app matching the saved selection
                    if (musicAppSelection.equals(appInfo.mPackageName)) {
                        if (Logger.DEVELOPMENT) {
                            Logger.d(TAG, "music app:" + packageName + " name:"
                                    + appInfo.mName + " is selection");
                        }
                        // The saved package is compared with equals on musicAppSelection, which
                        // getMusicAppSelectionPref never returns as null.
                        selectionApp = appInfo;
                    }
                }
            }
            if (!list.isEmpty()) {
                // indexOf(null) gives -1 when the saved package was not among the receivers, which
                // onCreate then replaces with 0.
                mSelection = list.indexOf(selectionApp);
                appList = list.toArray(new AppInfo[list.size()]);
            }
        }
        return appList;
    }


    /**
     * Sorts resolved receivers by their label.
     */
    Comparator<ResolveInfo> resolveInfoComparator = new Comparator<ResolveInfo>() {
        // Labels are loaded on each comparison and compared with String.compareTo, so ordering is
        // case-sensitive: "Zed" sorts before "alpha".
        public int compare(ResolveInfo object1, ResolveInfo object2) {
            String s1 = object1.loadLabel(mPkgMgr).toString();
            String s2 = object2.loadLabel(mPkgMgr).toString();
            return s1.compareTo(s2);
        }
    };

    /**
     * Initialize ListView adapter with the given appList
     */
    private ArrayAdapter<AppInfo> initListAdapter(AppInfo[] appList) {
        return new ArrayAdapter<AppInfo>(this, R.layout.card_element_single_line_radio_item, R.id.app_name,
                appList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row and fills R.id.app_name with
                // AppInfo.toString, the app's display name.
                View row = super.getView(position, convertView, parent);

                //adding padding from dimen
                row.setPadding(mCardPadding, mCardPadding, mCardPadding, mCardPadding);

                AppInfo info = getItem(position);
                final TextView appNameTextView = (TextView) row
                        .findViewById(R.id.app_name);
                appNameTextView.setCompoundDrawablesWithIntrinsicBounds(
                        info.mIcon, null, null, null);
                appNameTextView.setCompoundDrawablePadding(mCardPadding);
                RadioButton btn = (RadioButton) row
                        .findViewById(R.id.radio);
                // Radio state comes from mSelection rather than the ListView's own checked item,
                // so notifyDataSetChanged is what moves the check.
                btn.setChecked(mSelection == position);
                btn.setTag(info);
                return row;
            }
        };
    }

    /**
     * App configuration info.
     */
    private static class AppInfo {
        public String mPackageName;
        public String mName;
        public Drawable mIcon;

        public AppInfo(String packageName, String name, Drawable icon) {
            mPackageName = packageName;
            mName = name;
            mIcon = icon;
        }

        /**
         * Used as the item text by the list adapter.
         */
        @Override
        public String toString() {
            // The adapter shows this label as the row text.
            return mName;
        }
    }

    /*
     * Default music app package, placed at the top of the list.
     */
    private String getDefaultMusicAppSelection() {
        return ResumeMusicAction.DEFAULT_MUSIC_APP_PKG;
    }

    /*
     * Get preferred music app selection. Package name stores in preferences.
     * Also will be the initially selected app.
     */
    private String getMusicAppSelectionPref() {
        // Falls back to the default package when nothing is saved, so the result is not null and
        // loadAppList can call equals on it.
        return mPrefs
                .getString(ResumeMusicAction.KEY_SELECTED_MUSIC_APP_PKG, ResumeMusicAction.DEFAULT_MUSIC_APP_PKG);
    }

    /**
     * Updates the music app selection preference with the given app
     * information.
     */
    private void updateMusicAppSelectionPref() {
        // With no list or a negative index nothing is written, and the previously saved package
        // stays.
        if (mAppList != null && mSelection >= 0) {
            if (Logger.DEVELOPMENT) {
                Logger
                        .d(TAG, "updateMusicAppSelectionPref: saving "
                                + mSelection + " name:"
                                + mAppList[mSelection].mPackageName);
            }
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putString(ResumeMusicAction.KEY_SELECTED_MUSIC_APP_PKG,
                    mAppList[mSelection].mPackageName);
            // apply writes in the background, unlike the synchronous commit in ResumeMusicAction.
            edit.apply();
        } else {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "updateMusicAppSelectionPref: NO SELECTION to save ");
            }
        }
    }

    /**
     * Resizes a {@link Drawable} object to newSize.
     * @param drawable
     *            Drawable object to resize. This function will only resize
     *            BitmapDrawable objects.
     * @param newSize
     *            The intended size of the drawable object.
     * @return The resized BitmapDrawable, or the given drawable if no resize was done.
     */
    private Drawable resizeIcon(Resources res, Drawable drawable, int newSize) {
        // Non-bitmap drawables, and bitmaps already within newSize in both dimensions, are
        // returned as they are; e.g. 64x64 with newSize 96 stays unchanged.
        if (!(drawable instanceof BitmapDrawable)
                || (drawable.getIntrinsicHeight() <= newSize && drawable
                        .getIntrinsicWidth() <= newSize)) {
            return drawable;
        }

        Bitmap original = ((BitmapDrawable) drawable).getBitmap();
        // Both sides become newSize, so a non-square bitmap is stretched: 192x96 becomes 96x96;
        // filter false samples the nearest pixels without smoothing.
        Bitmap scaled = Bitmap.createScaledBitmap(original, newSize, newSize,
                false);

        return new BitmapDrawable(res, scaled);
    }

}
