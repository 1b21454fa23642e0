/*
 * Sleep card that extends the base card's initView with a time chooser. It applies sleep-specific
 * margins to the optional container, then appends a divider labelled with the choose-time string
 * and a TimePickerView. The result appears below the header.
 */
package com.motorola.assist.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.hanashi.R;

public class SleepCardView extends CardView {

  public SleepCardView(Context context) {
    super(context);
  }

  public SleepCardView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void initView() {
    super.initView();
    setupTimePickerView();
  }

  private void setupTimePickerView() {
    LayoutInflater inflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The cast requires the optional container's parent to be a LinearLayout, since the params
    // type follows the parent.
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mOptionalContainer.getLayoutParams();
    // getDimension returns pixels as a float, and the int cast truncates them; for example, 12.75
    // becomes 12.
    int marginLeft =
        (int) getResources().getDimension(R.dimen.sleep_optional_margin_left);
    int marginTop =
        (int) getResources().getDimension(R.dimen.sleep_optional_margin_top);
    int marginRight =
        (int) getResources().getDimension(R.dimen.sleep_optional_margin_right);
    int marginBottom =
        (int) getResources().getDimension(R.dimen.sleep_optional_margin_bottom);
    layoutParams.setMargins(marginLeft,
        marginTop,
        marginRight,
        marginBottom);
    mOptionalContainer.setLayoutParams(layoutParams);

    // Inflated without a parent, then its text is set before it is added.
    RelativeLayout divider =
        (RelativeLayout) inflater.inflate(R.layout.card_view_divider, null);
    TextView text = (TextView) divider.findViewById(R.id.text);
    text.setText(R.string.card_view_divider_choose_time);
    mOptionalContainer.addView(divider);

    // Added after the divider, so in the container's order the picker appears below its label.
    mOptionalContainer.addView(new TimePickerView(getContext()));
  }
}
