/*
 * Binds rows of the actions cursor, whose columns are indexed by CardFragment.ActionsQuery, to a
 * checkbox, a description and an optional configuration button, and turns checkbox changes into
 * ActionHelper enable or disable calls. newView inflates a row and caches its views in a
 * ViewHolder; bindView fills the row from the cursor and tags each control with the action key,
 * which the shared listeners read back. Tapping the description toggles the checkbox, so it
 * follows the same path. getActionStatus scans every row for the highest status.
 */
package com.motorola.assist.ui.views;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.ui.fragments.CardFragment;
import com.motorola.assist.utils.ActionHelper;
import com.motorola.assist.utils.PermissionCheckerUtils;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

public class ActionsAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    protected final Context mContext;

    protected final LayoutInflater mInflater;

    public static final String TAG = "ActionsAdapter";

    /**
     * Kept in the row's tag so that bindView skips repeated view lookups.
     */
    static class ViewHolder {
        CheckBox actionCheckbox;

        TextView descriptionText;

        ImageButton configButton;

        View verticalLine;
    }

    public ActionsAdapter(Context context) {
        // Starts with no cursor and flags 0, so no content observer is registered; rows appear
        // once a cursor is supplied through the CursorAdapter methods.
        super(context, null, 0);

        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View listRow = mInflater.inflate(R.layout.actions_list_row, parent, false);

        final ViewHolder holder = new ViewHolder();
        holder.actionCheckbox = (CheckBox) listRow.findViewById(R.id.action_checkbox);
        holder.descriptionText = (TextView) listRow.findViewById(R.id.description_text);
        holder.configButton = (ImageButton) listRow.findViewById(R.id.config_button);
        holder.verticalLine = listRow.findViewById(R.id.vertical_line);
        listRow.setTag(holder);

        return listRow;
    }

    @Override
    public void bindView(final View listRow, Context context, Cursor cursor) {

        // Fill action data.
        final ViewHolder holder = (ViewHolder) listRow.getTag();

        String actionName = cursor.getString(CardFragment.ActionsQuery.KEY);
        int actionStatus = cursor.getInt(CardFragment.ActionsQuery.STATUS);
        String actionTitle = cursor.getString(CardFragment.ActionsQuery.DISPLAY_NAME);
        String actionDescription = cursor.getString(CardFragment.ActionsQuery.DISPLAY_DESC);
        String actionConfig = cursor.getString(CardFragment.ActionsQuery.CONFIG_INTENT);

        // The cursor stores resource names, not ids; each name is resolved to a string resource id
        // in this package before setText.
        int actionTitleResId = getResIdForResName(actionTitle);
        int actionDescResId = getResIdForResName(actionDescription);

        if (holder.actionCheckbox != null) {
            holder.actionCheckbox.setText(actionTitleResId);
            // Enabled, active and paused rows all show as checked; any other status, such as
            // disabled, shows unchecked.
            boolean actionEnabled = ((actionStatus == AssistContract.Action.STATUS_ENABLED)
                    || (actionStatus == AssistContract.Action.STATUS_ACTIVE)
                            || (actionStatus == AssistContract.Action.STATUS_PAUSED));
            holder.actionCheckbox.setChecked(actionEnabled);
            holder.actionCheckbox.setTag(actionName);
            // Attached after setChecked, so on a newly inflated row the initial state does not
            // trigger an enable or disable.
            holder.actionCheckbox.setOnCheckedChangeListener(this);
            setActionTitleTextColor(holder, actionStatus);
        }

        if (holder.descriptionText != null) {
            holder.descriptionText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggling fires onCheckedChanged, so a tap on the text enables or disables
                    // the action just like a tap on the box.
                    updateCheckBoxState(holder.actionCheckbox);
                }
            });
            holder.descriptionText.setText(actionDescResId);
            holder.descriptionText.setTag(actionName);
        }

        if (holder.configButton != null) {
            // The configuration button and its divider appear only when the row has a non-empty
            // config intent; otherwise both are GONE.
            if (!TextUtils.isEmpty(actionConfig)) {
                holder.configButton.setVisibility(View.VISIBLE);
                holder.configButton.setTag(actionName);
                holder.configButton.setOnClickListener(this);
                holder.verticalLine.setVisibility(View.VISIBLE);
            } else {
                // Hide it.
                holder.configButton.setVisibility(View.GONE);
                holder.verticalLine.setVisibility(View.GONE);
            }
        }
    }

    private void setActionTitleTextColor(ViewHolder holder, int actionStatus) {
        int actionTextColor;
        int actionDescTextColor;
        final int colorId;
        final int colorDescId;

        // Paused rows grey both title and description with one color; every other status uses the
        // normal primary and secondary colors.
        switch (actionStatus) {
            case AssistContract.Action.STATUS_PAUSED:
                colorId = R.color.location_disabled_text_color;
                colorDescId = R.color.location_disabled_text_color;
                break;
            default:
                colorId = android.R.color.primary_text_light;
                colorDescId = R.color.secondary_content_text_color;
        }
        actionTextColor = mContext.getResources().getColor(colorId);
        actionDescTextColor = mContext.getResources().getColor(colorDescId);

        holder.actionCheckbox.setTextColor(actionTextColor);
        holder.descriptionText.setTextColor(actionDescTextColor);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag set in bindView carries the action key.
        String action = (String) buttonView.getTag();

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "On checked changed, action: ", action, ", checked: ", isChecked);
        }
        // For example, checking a talktome action without the permissions unchecks the box instead
        // of enabling the action.
        if (isChecked && action.startsWith("com.motorola.hanashi.talktome.")
                && !PermissionCheckerUtils.hasTTMActivatePermissions(mContext, true)) {
            // The permission screen opens; the action stays off until it is turned on again.
            buttonView.setChecked(false);
        } else if (isChecked) {
            ActionHelper.enableAction(mContext.getApplicationContext(), action);
        } else {
            // Also reached when the permission branch above unchecks the box, since
            // setChecked(false) re-enters this listener with isChecked false.
            ActionHelper.disableAction(mContext.getApplicationContext(), action);
        }
    }

    @Override
    public void onClick(View v) {
        String action = (String) v.getTag();

        // The button's tag, set in bindView, names the action whose configuration activity is
        // opened.
        ActionHelper.launchConfigActivity(mContext, action);
    }

    public int getActionStatus() {
        Cursor cursor = getCursor();
        // An empty cursor leaves this starting value, so the result is STATUS_DISABLED.
        int result = AssistContract.Action.STATUS_DISABLED;

        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            int actionStatus = cursor.getInt(CardFragment.ActionsQuery.STATUS);
            // Keeps the numerically largest status over all rows, so which status wins depends on
            // the values of the AssistContract.Action constants.
            if (actionStatus > result) {
                result = actionStatus;
            }
            cursor.moveToNext();
        }

        return result;
    }

    /**
     * Looks up a string resource by name in this app's package.
     */
    private int getResIdForResName(String resName) {
        return mContext.getResources().getIdentifier(resName, "string",
                mContext.getPackageName());
    }

    private void updateCheckBoxState(CheckBox checkBox) {
        checkBox.setChecked(!checkBox.isChecked());
    }
}
