/*
 * Renders one mode card: it inflates the card layout into itself, caches its child views, and
 * fills the header from a view model chosen by the mode key. setModeKey must run before initView
 * or showActiveHeaderImage, since both look up the view model by that key. The embedded
 * ExpandablePanel reports expand and collapse back to this view, which plays a flip animation each
 * time. After an expand animation ends, the optional listener is told that the card opened.
 * Subclasses add their own content to the location and optional containers, and may override
 * updateLocationButton.
 */
package com.motorola.assist.ui.views;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.assist.location.LocationObjects;
import com.motorola.assist.ui.viewmodels.AbstractViewModel;
import com.motorola.assist.ui.viewmodels.ViewModelFactory;
import com.motorola.hanashi.R;

public class CardView extends LinearLayout implements ExpandablePanel.OnExpandListener {
  private static final String TAG = CardView.class.getSimpleName();
  ExpandablePanel mExpandablePanel;
  TextView mHeaderTextView;
  TextView mHeader2TextView;
  TextView mHeaderActiveTextView;
  ImageView mHeaderImageView;
  RelativeLayout mHeaderContainer;
  LinearLayout mActionsContainer;
  LinearLayout mLocationContainer;
  LinearLayout mOptionalContainer;
  /**
   * Key used to pick the view model; it stays null until setModeKey is called.
   */
  String mModeKey;
  /**
   * Optional; onExpand checks it for null before notifying.
   */
  CardUpdateListener mCardUpdateListener;

  public static interface CardUpdateListener {
    void onCardOpened(String modeKey);
  }

  public CardView(Context context) {
    super(context);
    inflateView();
  }

  public CardView(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflateView();
  }

  public void setCardUpdateListener(CardUpdateListener cardUpdateListener) {
    mCardUpdateListener = cardUpdateListener;
  }

  /**
   * The layout is attached to this view, so the lookups below search the inflated tree.
   * Registering as the panel's expand listener is what routes onExpand and onCollapse here.
   */
  private void inflateView() {
    LayoutInflater inflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.card_view, this, true);

    mExpandablePanel = (ExpandablePanel) findViewById(R.id.parent_container);
    mExpandablePanel.setOnExpandListener(this);

    mHeaderImageView = (ImageView) findViewById(R.id.header_image);
    mHeaderTextView = (TextView) findViewById(R.id.header_text);
    mHeader2TextView = (TextView) findViewById(R.id.header2_text);
    mHeaderActiveTextView = (TextView) findViewById(R.id.header_active_text);
    mHeaderContainer = (RelativeLayout) findViewById(R.id.header_container);
    mActionsContainer = (LinearLayout) findViewById(R.id.actions_container);
    mOptionalContainer = (LinearLayout) findViewById(R.id.optional_container);
    mLocationContainer = (LinearLayout) findViewById(R.id.location_container);
  }

  public void setModeKey(String modeKey) {
    mModeKey = modeKey;
  }

  /**
   * Each call asks ViewModelFactory for a view model, so a changed mode key takes effect on the
   * next call.
   */
  public void initView() {
    final AbstractViewModel viewModel = ViewModelFactory.create(mModeKey);
    mHeaderTextView.setText(viewModel.getHeaderTextRes());
    mHeader2TextView.setText(viewModel.getHeader2TextRes());
  }

  /**
   * Active shows the view model's normal header image; inactive shows its inactive variant.
   */
  public void showActiveHeaderImage(boolean active) {
    AbstractViewModel viewModel = ViewModelFactory.create(mModeKey);
    int resource = active ? viewModel.getHeaderImageRes() : viewModel.getHeaderImageInactiveRes();
    mHeaderImageView.setImageResource(resource);
  }

  /**
   * GONE rather than INVISIBLE, so the hidden label takes up no layout space.
   */
  public void showActiveHeaderText(boolean active) {
    int visibility = active ? View.VISIBLE : View.GONE;
    mHeaderActiveTextView.setVisibility(visibility);
  }

  /**
   * The branch picks a colour resource id, and getColor turns it into the actual colour value.
   */
  public void setHeaderTextToActiveColor(boolean active) {
    int color = active ? R.color.blue : R.color.primary_content_text_color;
    mHeaderTextView.setTextColor(getResources().getColor(color));
  }

  /**
   * Toggles only while collapsed, so repeated calls leave an open card open; hideActionsContainer
   * mirrors this for closing.
   */
  public void showActionsContainer() {
    if (!mExpandablePanel.isExpanded()) {
      mExpandablePanel.toggleCard();
    }
  }

  public void hideActionsContainer() {
    if (mExpandablePanel.isExpanded()) {
      mExpandablePanel.toggleCard();
    }
  }

  /**
   * A new animator set is loaded on every expand and aimed at the panel. Its end callback notifies
   * the listener only if the actions container is visible by then.
   */
  @Override
  public void onExpand(View header, View content) {
    AnimatorSet headerClickAnim =
        (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.flip_up);
    headerClickAnim.setTarget(mExpandablePanel);
    headerClickAnim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        if (mCardUpdateListener != null && mActionsContainer.getVisibility() == View.VISIBLE) {
          mCardUpdateListener.onCardOpened(mModeKey);
        }
      }
    });
    headerClickAnim.start();
  }

  /**
   * Collapse plays the same flip animation but does not notify the listener.
   */
  @Override
  public void onCollapse(View header, View content) {
    AnimatorSet headerClickAnim =
        (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.flip_up);
    headerClickAnim.setTarget(mExpandablePanel);
    headerClickAnim.start();
  }

  /**
   * Empty here, so cards without a location button ignore location data.
   */
  public void updateLocationButton(LocationObjects.LocationData data) {
  }
}
