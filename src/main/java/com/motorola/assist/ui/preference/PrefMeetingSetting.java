/*
 * Shows the device's calendars as a multiple-choice list where the user picks which ones count for
 * meetings, and stores that choice. A background AsyncCalendarsQuery loads the calendars, applies
 * the stored selection and fills mCalendarList through the shared adapter. Taps flip each entry's
 * mSelected flag and mark the configuration dirty. The dirty selection is written and announced by
 * broadcast on pause and before a provider-triggered reload. A receiver, registered in onResume
 * and unregistered in onPause, reloads the list whenever the calendar provider reports a change.
 */
package com.motorola.assist.ui.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.assist.engine.mode.activity.meeting.CalendarInfo;
import com.motorola.assist.engine.mode.activity.meeting.CalendarManager;
import com.motorola.assist.engine.mode.activity.meeting.MeetingContextEventUtils;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

import java.util.ArrayList;
import java.util.List;

public class PrefMeetingSetting extends AbstractPrefsActivity
    implements AdapterView.OnItemClickListener {

  private static final String TAG = "PrefMeetingSetting";

  private ListView mListView = null;
  private TextView mEmptyView = null;
  private List<CalendarInfo> mCalendarList = null;
  private ArrayAdapter<CalendarInfo> mAdapter = null;
  /**
   * Set by any tap and cleared once the selection has been saved, so saveConfigUpdates only writes
   * and broadcasts when something changed.
   */
  protected boolean mIsConfigUpdated = false;
  /**
   * Number of calendars currently selected; it is seeded from the loader's result and moved by one
   * on every tap, which lets a tap detect that the last selected calendar is being cleared.
   */
  private int mCheckedCount;
  private AsyncCalendarsQuery mLoader = null;
  private IntentFilter mIntentFilter;

  public PrefMeetingSetting() {
    super("PrevMeetingSetting");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.meeting_setting_pref_activity);

    mListView = (ListView) findViewById(R.id.list);
    mEmptyView = (TextView) findViewById(R.id.empty_text);

    mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    mListView.setOnItemClickListener(this);

    mCalendarList = new ArrayList<CalendarInfo>();
    mCheckedCount = 0;
    mAdapter = new CalendarListAdapter(this, mCalendarList);
    mListView.setAdapter(mAdapter);
    mLoader = new PrefMeetingSetting.AsyncCalendarsQuery(this, mAdapter);
    // The adapter wraps mCalendarList, so the loader fills this same list through it.
    mLoader.execute(mCalendarList);

    // Listening to Calendar events
    mIntentFilter = new IntentFilter(Intent.ACTION_PROVIDER_CHANGED);
    // Matches provider-change broadcasts for content URIs under the calendar authority, such as
    // calendars being added or removed.
    mIntentFilter.addDataAuthority("com.android.calendar", null);
    mIntentFilter.addDataScheme("content");
  }

  @Override
  public void onPause() {
    super.onPause();

    if (Logger.DEVELOPMENT) {
      Logger.d(TAG, "onPause: saving checked itemsCount=" + mCheckedCount);
    }

    /* Cancel when paused; onResume will reload calendars.
     */
    mLoader.cancel(true);

    saveConfigUpdates();

    // Pairs with registerReceiver in onResume, so the receiver is registered only while the
    // activity is resumed.
    unregisterReceiver(mOnCalendarAddRemove);
  }

  @Override
  public void onResume() {
    super.onResume();

    reloadCalendarList();

    registerReceiver(mOnCalendarAddRemove, mIntentFilter);
  }

  private BroadcastReceiver mOnCalendarAddRemove = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Logger.DEVELOPMENT) {
        Logger.d(TAG, "PrefMeetingSetting onReceive: ", intent);
      }
      // Saving before the reload persists pending taps, since the reload replaces every entry in
      // the list along with its mSelected flag.
      saveConfigUpdates(); // To save Online deletes
      reloadCalendarList(); // To load Online adds
    }
  };

  private void reloadCalendarList() {
    // If a query is still running and not cancelled, no second one starts; the running one fills
    // the list.
    if (mLoader.isCancelled() || mLoader.getStatus() != AsyncTask.Status.RUNNING) {
      // Example: after onPause cancelled the previous query, isCancelled is true, so onResume
      // starts a new one here.
      mLoader = new PrefMeetingSetting.AsyncCalendarsQuery(this, mAdapter);
      mLoader.execute(mCalendarList);
    }
  }

  private void saveConfigUpdates() {
    if (mIsConfigUpdated) {
      MeetingContextEventUtils.setMeetingCalendarsPref(this, mCalendarList);

      // Publish the configuration changes
      Intent intent = new Intent("com.motorola.assist.intent.action.CALENDAR_CONFIG_CHANGED");
      // Limits delivery to receivers in this app's own package.
      intent.setPackage(this.getPackageName());
      sendBroadcast(intent);

      mIsConfigUpdated = false;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    if (Logger.DEVELOPMENT) {
      Logger.d(TAG, "onItemClick: [" + position + "]:" + mCalendarList.get(position).mDisplayName
          + " checked=" + mListView.isItemChecked(position));
    }

    CalendarInfo info = mCalendarList.get(position);
    // Example: with one calendar selected and the user tapping it, the alert is shown, and the
    // steps below still clear it, leaving a count of zero.
    if (info.mSelected && mCheckedCount == 1) {
      showAlertDialog();
    }

    info.mSelected = !info.mSelected;
    mCheckedCount += (info.mSelected ? 1 : -1);
    mAdapter.notifyDataSetChanged();
    mIsConfigUpdated = true;
  }

  private void showAlertDialog() {
    DialogFragment alert =
        PrefAlertDialog.newInstance(R.string.meeting_calendars_alert_title,
            R.string.meeting_calendars_alert_summary);
    alert.show(getFragmentManager(), "meeting_calendars_alert");
  }

  public static final class PrefAlertDialog extends DialogFragment
      implements DialogInterface.OnDismissListener {
    /**
     * Title and summary go in the arguments bundle so the fragment can rebuild the dialog when the
     * system recreates it.
     */
    static PrefAlertDialog newInstance(int title, int summary) {
      PrefAlertDialog frag = new PrefAlertDialog();
      Bundle args = new Bundle();
      args.putInt("title", title);
      args.putInt("summary", summary);
      frag.setArguments(args);
      return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      int title = getArguments().getInt("title");
      int summary = getArguments().getInt("summary");

      return new AlertDialog.Builder(getActivity()).setTitle(title)
          .setMessage(summary)
          .setPositiveButton(R.string.dialog_positive_button,
              new DialogInterface.OnClickListener() {
                // No action is needed; the positive button only dismisses the dialog.
                public void onClick(DialogInterface dialog, int whichButton) {
                }
              })
          .create();
    }
  }

  public static class CalendarListAdapter extends ArrayAdapter<CalendarInfo> {

    private PrefMeetingSetting mContext = null;
    private LayoutInflater mLayoutInflater = null;

    public CalendarListAdapter(PrefMeetingSetting context, List<CalendarInfo> calendars) {
      super(context, R.layout.meeting_setting_calendar_list_item, calendars);
      mContext = context;
      mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      // A recycled row is reused as is; only a null convertView inflates a new one.
      if (v == null) {
        v = mLayoutInflater.inflate(R.layout.meeting_setting_calendar_list_item, null);
      }
      TextView tv_name = (TextView) v.findViewById(R.id.name);
      TextView tv_account = (TextView) v.findViewById(R.id.account_name);
      CheckBox cb = (CheckBox) v.findViewById(R.id.selected);

      CalendarInfo item = super.getItem(position);

      if (Logger.DEVELOPMENT) {
        Logger.d(TAG, "getView[" + position + "]: " + "name=" + item.mDisplayName + " account="
            + item.mAccount);
      }

      tv_name.setText(item.mDisplayName);

      // Both branches set visibility, so a recycled row never keeps the account line of the
      // calendar it showed before; GONE also removes the line's space.
      if (item.mAccount != null && !item.mAccount.isEmpty()) {
        tv_account.setText(item.mAccount);
        tv_account.setVisibility(View.VISIBLE);
      } else {
        tv_account.setVisibility(View.GONE);
      }

      cb.setChecked(item.mSelected);

      return v;
    }
  }

  private static class AsyncCalendarsQuery extends AsyncTask<List<CalendarInfo>, Void, List<CalendarInfo>> {

    private ArrayAdapter<CalendarInfo> mAdapter = null;
    private PrefMeetingSetting mContext = null;

    AsyncCalendarsQuery(PrefMeetingSetting context, ArrayAdapter<CalendarInfo> adapter) {
      mContext = context;
      mAdapter = adapter;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected List<CalendarInfo> doInBackground(List<CalendarInfo>... params) {

      // Runs on a worker thread; only the query happens here, while every list and view change
      // waits for onPostExecute on the main thread.
      CalendarManager mgr = CalendarManager.getInstance(mContext);
      return mgr.queryCalendarList();
    }

    @Override
    protected void onPostExecute(List<CalendarInfo> calendarList) {
      // A query cancelled in onPause leaves the list and the count untouched.
      if (!isCancelled()) {
        // The returned count becomes mCheckedCount, so the count matches the selection the stored
        // preference marks on the new list.
        int num_selected = MeetingContextEventUtils.applyMeetingCalendarsPref(mContext, calendarList);
        if (calendarList.size() > 0) {
          mContext.mEmptyView.setVisibility(View.GONE);
        } else {
          mContext.mEmptyView.setVisibility(View.VISIBLE);
        }
        // clear and addAll change the adapter's backing list, which is mCalendarList, and notify
        // the ListView to redraw.
        mAdapter.clear();
        mAdapter.addAll(calendarList);
        mContext.mCheckedCount = num_selected;
      }
    }
  }
}
