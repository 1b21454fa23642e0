/*
 * Home card that adds a set-location button below the base card content. Location updates restyle
 * that button: a confirmed location shows its short label in blue on white with a blue pin. Null
 * data or the CURRENT state shows the mode's prompt in white on blue. Other states leave the
 * button as it is. Clicking the button opens the location picker for this card's mode key.
 */
package com.motorola.assist.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.motorola.assist.location.LocationObjects;
import com.motorola.assist.ui.fragments.CardFragment;
import com.motorola.assist.ui.screens.LocationPickerActivity;
import com.motorola.assist.ui.viewmodels.ViewModelFactory;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

public class HomeCardView extends CardView implements CardFragment.LocationUpdateListener, View.OnClickListener {
  private static final String TAG = HomeCardView.class.getSimpleName();
  private Button mSetLocationButton;

  public HomeCardView(Context context) {
    super(context);
  }

  public HomeCardView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Must run before any location update, since it creates the button that updateLocationButton
   * styles.
   */
  @Override
  public void initView() {
    super.initView();
    addSetLocationButton();
  }

  @Override
  public void onLocationUpdated(LocationObjects.LocationData result) {
    if (Logger.DEVELOPMENT) {
      Logger.d(TAG, "onResult: ", result);
    }

    if (result == null) {
      updateLocationButton(null);
      return;
    }
    // States other than CONFIRMED and CURRENT fall to the default case and leave the button as it
    // is.
    switch (result.state) {
      case CONFIRMED:
        updateLocationButton(result);
        break;
      case CURRENT:
        updateLocationButton(null);
        break;

      default:
        break;
    }
  }

  /**
   * Inflated without a parent, so the layout's root layout attributes are not applied and addView
   * uses default parameters. The location container is hidden by default and made visible here.
   */
  private void addSetLocationButton() {
    LayoutInflater inflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mSetLocationButton =
        (Button) inflater.inflate(R.layout.set_location_button, null, false);
    mSetLocationButton.setOnClickListener(this);

    mLocationContainer.addView(mSetLocationButton);
    mLocationContainer.setVisibility(VISIBLE);

  }


  @Override
  public void updateLocationButton(LocationObjects.LocationData data) {
    ViewModelFactory.create(mModeKey);
    if (data != null) {
      mSetLocationButton.setCompoundDrawablesWithIntrinsicBounds(null,
          null,
          getResources().getDrawable(R.drawable.ic_set_location_pin_blue),
          null);
      mSetLocationButton.setText(data.getShortLabel());
      mSetLocationButton.setTextColor(getResources().getColor(R.color.text_blue));
      mSetLocationButton.setBackgroundColor(getResources().getColor(R.color.bg_white));
    } else {
      mSetLocationButton.setCompoundDrawablesWithIntrinsicBounds(null,
          null,
          getResources().getDrawable(R.drawable.ic_set_location_pin_white),
          null);
      mSetLocationButton.setText(ViewModelFactory.create(mModeKey).getLocationSetMessageRes());
      mSetLocationButton.setTextColor(getResources().getColor(R.color.text_white));
      mSetLocationButton.setBackgroundColor(getResources().getColor(R.color.bg_blue));
    }
  }

  @Override
  public void onClick(View view) {

    // The id check ties this handler to the button inflated from set_location_button.
    if (view.getId() == R.id.set_location_button) {
      LocationPickerActivity.startActivity(getContext(), mModeKey);
    }
  }
}
