/*
 * Lets the user choose a map location for one LocationConfig (HOME when the launch key yields
 * none), name it through address search, and set a radius, then save or remove it through
 * LocationClientProxy. onCreate builds the model and views, onResume obtains the map via
 * setUpIfNeeded and subscribes to location updates, and onResult feeds each fix into
 * mLocationData, moves the camera with showLocation and reverse-geocodes a label. Pans of the map
 * re-read the lat/lng under the centred pin; the shared flag mIsSelfCameraChange keeps the camera
 * moves made by showLocation from counting as pans. The nested classes supply the map overlay, the
 * search suggestions and a layout-params animator for the radius circle.
 */
package com.motorola.assist.ui.screens;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.motorola.assist.location.AsyncRunner;
import com.motorola.assist.location.LocationAutoComplete;
import com.motorola.assist.location.LocationAutoComplete.AutoCompleteQuery;
import com.motorola.assist.location.LocationClientProxy;
import com.motorola.assist.location.LocationConstants;
import com.motorola.assist.location.LocationObjects.LocationConfig;
import com.motorola.assist.location.LocationObjects.LocationData;
import com.motorola.assist.location.LocationObjects.LocationError;
import com.motorola.assist.location.LocationObjects.LocationState;
import com.motorola.assist.location.google.SphericalUtil;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.assist.utils.LocationHelper;
import com.motorola.assist.utils.PermissionCheckerUtils;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class LocationPickerActivity extends Activity implements LocationConstants,
    LocationClientProxy.LocationListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener, 
    GoogleMap.OnMapClickListener, OnItemClickListener, OnEditorActionListener, 
    TextWatcher, OnClickListener, OnSeekBarChangeListener
{
    private static final String TAG = "LocationPicker";

    // Extras
    public static final String EXTRA_LOCATION_CONFIG = "extra_location_config";

    /**
     * Action name and the two values sent to AnalyticsHelper by logLocationAnalytics when a
     * location is set or removed.
     */
    private static final String ANALYTICS_LOCATION_PICKER_ACTION = "location";
    private static final String LOCATION_SET = "Set";
    private static final String LOCATION_REMOVED = "Removed";    
    /**
     * Request code handed to the Play Services error dialog in setUpIfNeeded.
     */
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 31;

    private static final int DEFAULT_CIRCLE_PIXEL_WIDTH = 0;

    /**
     * Null until setUpIfNeeded gets a map from the fragment, so code that touches the map checks
     * it first.
     */
    private GoogleMap mMap;
    /**
     * Pending zoom target for the next showLocation call; 0 means no pending zoom, and
     * showLocation resets it to 0 once used.
     */
    private float mZoomLevel = 0;
    /**
     * Last zoom seen in onCameraChange; used to detect zoom gestures and by onCurrentLocation to
     * decide whether to zoom in.
     */
    private float mPrevZoomLevel = 0;
    /**
     * Pending camera bounds for showLocation to animate to; showLocation consumes it once and sets
     * it back to null.
     */
    private LatLngBounds mLatLngBounds = null;
    private boolean mIsEditing = false;
    /**
     * Whether the radius mode is on; doShowRadius swaps the search field for the seek bar based on
     * it.
     */
    private boolean mRadiusVisible = false;

    /**
     * False until the first showLocation call, which jumps the camera without animation; later
     * calls animate.
     */
    private boolean mMapInitialized = false;
    /**
     * Set by showLocation just before it moves the camera, and cleared by the next onCameraChange,
     * by CameraUpdateCallback.onCancel, or by showLocation itself when no move happens.
     */
    private boolean mIsSelfCameraChange = false;
    /**
     * Lets onResume tell the first failed high-accuracy check, which opens GpsOffActivity, from a
     * later one, which closes the picker.
     */
    private boolean mGPSWarningDialogShown = false;

    // Models
    private LocationConfig mLocationConfig;
    /**
     * Working copy of the location being edited; its state picks the text colour and whether the
     * remove menu appears, and isComplete gates the Set button.
     */
    private LocationData mLocationData;
    /**
     * Set to null after a confirm or remove, which is why onResume and onPause check it before
     * use.
     */
    private LocationClientProxy mLocationClient;

    // Controllers
    private LocationAutoComplete mLocationCompletion;
    /**
     * Created on the first doSetLocationText call, so the search field has no suggestions until a
     * first label has been shown.
     */
    private LocationAutoCompleteAdapter mAutoCompleteAdapter;

    // Views
    private Menu mMenu;
    private Button mSetButton;
    private SeekBar mRadiusSeeker;
    private TextView mTitleText;
    private TextView mSecondaryText;
    private AutoCompleteTextView mAutoCompleteTextView;
    private PickerMapFragment mMapFragment;

    // Launch

    public static boolean startActivity(Context context, String locTypeString) {
        // Without fine location the permission screen opens instead of the picker.
        if (!PermissionCheckerUtils.hasPickLocationPermissions(context)) {
            // Returns false without launching when the picker location permissions are missing.
            return false;
        }
        Intent intent = getStartActivityIntent(context, locTypeString);
        // Returns whatever AndroidUtils.startActivity reports for the launch.
        return AndroidUtils.startActivity(context, intent);
    }

    /**
     * The mode key string goes in EXTRA_LOCATION_CONFIG; onCreate turns it back into a
     * LocationConfig with valueOfModeKey.
     */
    public static Intent getStartActivityIntent(Context context, String locTypeString) {
        Intent intent = new Intent(context, LocationPickerActivity.class);
        intent.putExtra(EXTRA_LOCATION_CONFIG, locTypeString);
        return intent;
    }

    // Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_picker_activity);

        String locTypeString = getIntent().getStringExtra(EXTRA_LOCATION_CONFIG);
        // When the key maps to no config (valueOfModeKey returns null, as for a missing extra),
        // the picker falls back to HOME.
        LocationConfig loc = LocationConfig.valueOfModeKey(locTypeString);
        if(loc == null) 
            loc = LocationConfig.HOME;
        mLocationConfig = loc;
        mLocationData = new LocationData(mLocationConfig);
        // The completion helper is given mLocationData; this activity later changes that object in
        // place through set, reset and direct field writes.
        mLocationCompletion = new LocationAutoComplete(getApplicationContext(), mLocationData);
        mLocationClient = LocationClientProxy.getInstance(getApplicationContext());

        mTitleText = (TextView)findViewById(R.id.header_text);
        mSecondaryText = (TextView)findViewById(R.id.secondary_text);
        mSetButton = (Button)findViewById(R.id.location_setas_button);
        mRadiusSeeker = (SeekBar)findViewById(R.id.location_radius_seeker);

        mTitleText.setText(mLocationConfig.pickerTitleResId);
        mSetButton.setText(mLocationConfig.pickerSetResId);
        mRadiusSeeker.setOnSeekBarChangeListener(this);

        // set map search
        mAutoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.location_autocomplete);
        // The activity itself handles suggestion taps, the keyboard action, taps on the field and
        // text changes; each of these starts or ends editing.
        mAutoCompleteTextView.setOnItemClickListener(this);
        mAutoCompleteTextView.setOnEditorActionListener(this);
        mAutoCompleteTextView.setSelectAllOnFocus(true);
        mAutoCompleteTextView.setOnClickListener(this);
        mAutoCompleteTextView.addTextChangedListener(this);
        // Ties the soft keyboard to the field's focus and starts with the field unfocused.
        initEditTextFocus(mAutoCompleteTextView);

        setTitle(mLocationConfig.titleResId);

        // Only the fragment is looked up here; the GoogleMap itself is fetched later in onResume.
        mMapFragment = (PickerMapFragment)getFragmentManager().findFragmentById(R.id.map);
    }

    /**
     * super is not called, so the framework's default view-state saving is skipped and the bundle
     * stays empty.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onResume");

        super.onResume();

        // Example: when high-accuracy mode is off on the first resume, GpsOffActivity opens and
        // the flag is set; if the user comes back with the mode still off, the flag is already set
        // and the picker finishes. Once the mode is on, the flag resets so a later change shows
        // the warning again.
        if(!LocationHelper.isHighAccuracyLocationMode(this)) {
            if (!mGPSWarningDialogShown) {
                mGPSWarningDialogShown = true;
                Intent intent = new Intent(this, GpsOffActivity.class);
                intent.putExtra("com.motorola.assist.intent.extra.KEY", mLocationConfig.viewModelKey());
                AndroidUtils.startActivity(this, intent);
            } else{
                finish();
            }
        } else{
            mGPSWarningDialogShown = false;
        }
        
        // Runs on every resume because the map may not be ready yet; setUpIfNeeded does nothing
        // once mMap is set.
        setUpIfNeeded();
        // Location fixes arrive in onResult until onPause cancels the request.
        if(mLocationClient != null) mLocationClient.requestAnyLocationUpdates(mLocationConfig, this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onPause");

        super.onPause();
        // Cancels with the same config used to subscribe, so the client stops calling onResult
        // while the picker is hidden.
        if(mLocationClient != null) mLocationClient.cancelLocationRequest(mLocationData.config, this);
    }

    // Map Logic

    protected void onMapCreated() {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onMapCreated");

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setOnMarkerDragListener(this);
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setMyLocationEnabled(true);

        UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);

        // A fix may have arrived in onResult before the map was ready; here it is placed on the
        // map and the circle is sized for it.
        if(hasLocation()) {
            showLocation();
            showRadiusOnZoom();
        }
    }

    boolean hasLocation() {
        return mLocationData.latLng != null;
    }

    @Override
    public void onResult(LocationData location) {
        // Read before set overwrites the state, so it is true only for the first fix of this
        // picker.
        boolean initialLocation = mLocationData.state == LocationState.NONE;
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onResult Location location=", location, " initialLocation? ->", initialLocation);

        mLocationData.set(location);

        // Rebuilds the menu after the first fix so onCreateOptionsMenu can add the remove item if
        // the new state is CONFIRMED; mMenu is null before the menu was first created.
        if(initialLocation && mMenu != null) invalidateOptionsMenu();

        showLocation();
        showRadiusOnZoom();

        // Reverse-geocodes the new position; the label arrives in mOnAddressCompleted and is
        // written to the search field.
        mLocationCompletion.startCompletion(mOnAddressCompleted);
    }

    /**
     * Drops the current label, asks for a fresh fix with state CURRENT, and lets the onResult path
     * centre the map.
     */
    public void onCurrentLocation(View v) {
        doInvalidateLocationText();

        // Example: at zoom 12 a pending zoom of 16 is set, so showLocation zooms in; at zoom 17
        // the user's zoom is kept.
        if(mPrevZoomLevel < 16f) mZoomLevel = 16f;
        mLocationData.state = LocationState.CURRENT;
        mLocationClient.requestCurrentLocation(mLocationConfig, this);
    }

    /**
     * Only updates the search field text; mLocationData is not touched by this listener.
     */
    private LocationClientProxy.LocationListener mOnAddressCompleted 
    = new LocationClientProxy.LocationListener() {
        @Override
        public void onResult(LocationData newLocation) {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "OnAddressCompleted: address received from latLng:", newLocation);
            if(newLocation != null) {
                doSetLocationText(newLocation.getLongLabel());
            }
        }
    };

    /**
     * Used after a search or a suggestion tap: on SUCCESS the result replaces mLocationData, the
     * camera moves to it and its label is shown; any other result is ignored.
     */
    private LocationClientProxy.LocationListener mOnLabelUpdateComplete 
    = new LocationClientProxy.LocationListener() {
        @Override
        public void onResult(LocationData newLocation) {
            if (newLocation != null && newLocation.lastError == LocationError.SUCCESS) {
                mLocationData.set(newLocation);

                showLocation();

                doSetLocationText(newLocation.getLongLabel());
            }
        }
    };

    @Override
    public void onClick(View v) {
        // A tap on the search field enters edit mode, which focuses it and so shows the keyboard.
        if(v == mAutoCompleteTextView) {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "onClick AutoCompleteTextView");
            doStartEditing();
        } 
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onMapClick");
        // Tapping the map leaves edit mode, which hides the keyboard.
        if(isEditing()) doEndEditing();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing makes a confirmed location invalid; doSetLocationText detaches this listener
        // while it writes text, so only user edits reach here.
        doInvalidateLocationText();
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onEditorAction actionId=", actionId);
        // The action id is not checked, so any editor action searches the typed text; returning
        // true consumes the key.
        mLocationCompletion.setSearchString(v.getText().toString(), mOnLabelUpdateComplete);    
        doEndEditing();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter is an ArrayAdapter of String, so the item is the suggestion text.
        String str = (String) adapterView.getItemAtPosition(position);
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onItemClick: str=", str);
        mLocationCompletion.setLabel(str, mOnLabelUpdateComplete);
        doEndEditing();
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onMarkerDragStart");
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onMarkerDragEnd");

        // Reverse-geocodes the dropped marker's position and leaves edit mode before recentring.
        mLocationCompletion.setLatLng(marker.getPosition(), mOnAddressCompleted);
        doEndEditing();
        showLocation();
    }

    /**
     * Focus counts as editing even when mIsEditing was not set through doStartEditing.
     */
    protected boolean isEditing() {
        return mIsEditing || mAutoCompleteTextView.hasFocus();
    }

    protected void doStartEditing() {
        // Guarded so repeated taps on the field do not request focus again.
        if (!mIsEditing) {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "doStartEditing");
            mIsEditing = true;
            mAutoCompleteTextView.requestFocus();
        }
    }

    protected void doEndEditing() {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "doEndEditing");
        // Clearing focus fires the focus listener, which hides the keyboard.
        mIsEditing = false;
        mAutoCompleteTextView.clearFocus();
    }

    private void doSetLocationText(String text) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "doSetLocationText:", text, " state:", mLocationData.state);
        // The text watcher is removed around setText so this programmatic change does not reach
        // onTextChanged and reset the data that produced the label.
        mAutoCompleteTextView.removeTextChangedListener(this);
        // The colour comes from the current state, so the same label text can look different for a
        // current fix and a confirmed one.
        mAutoCompleteTextView.setTextColor(getResources().getColor(mLocationData.state.textColorResId));
        mAutoCompleteTextView.setText(text);
        mAutoCompleteTextView.addTextChangedListener(this);
        // Once the adapter exists, later setText calls also reach its filter, which skips a query
        // when the text equals the current long label.
        if(mAutoCompleteAdapter == null) {
            mAutoCompleteAdapter = new LocationAutoCompleteAdapter(
                    getApplicationContext(),
                    R.layout.location_list_item,
                    mLocationCompletion);    
            mAutoCompleteTextView.setAdapter(mAutoCompleteAdapter);                        
        }
        // The Set and radius buttons are enabled only when the data is complete;
        // doInvalidateLocationText disables them again.
        if(mLocationData.isComplete()) {
            mMapFragment.getShowRadiusButton().setEnabled(true);
            mSetButton.setEnabled(true);
            mSetButton.requestFocus();
        }
    }

    private void doInvalidateLocationText() {
        // Does nothing unless the data is complete, so repeated keystrokes reset it only once.
        if(mLocationData.isComplete()) {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "doInvalidateLocationText");
            mLocationData.reset();
            mSetButton.setEnabled(false);
            mMapFragment.getShowRadiusButton().setEnabled(false);
            mAutoCompleteTextView.setTextColor(getResources().getColor(mLocationData.state.textColorResId));
        }
    }

    // Buttons

    public void onSetas(View v) {
        // return location to caller
        setResult(RESULT_OK);
        doConfirmLocationData();
    }

    public void onCancel(View v) {
        // return result to caller
        setResult(RESULT_CANCELED);
        finish();
    }

    // Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onCreateOptionsMenu");

        // Kept so onResult can tell whether a menu exists to invalidate.
        mMenu = menu;

        // Returning false hides the menu, so the remove item appears only for an already confirmed
        // location.
        if(mLocationData.state == LocationState.CONFIRMED) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.remove_location, menu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_remove_location:
                doRemoveLocationData();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Done

    void doConfirmLocationData() {
        mLocationClient.setLocationData(mLocationData);
        mLocationClient.cancelLocationRequest(mLocationData.config, this);
        mLocationClient = null;
        // all is good
        showToast(R.string.location_set_toast);
        logLocationAnalytics(LOCATION_SET);
        // finished
        finish();
    }

    /**
     * Same order as doConfirmLocationData, but removes the stored location for this config instead
     * of saving it.
     */
    void doRemoveLocationData() {
        // remove location data
        mLocationClient.removeLocationData(mLocationData.config);
        mLocationClient.cancelLocationRequest(mLocationData.config, this);
        mLocationClient = null;
        // everthing was removed
        showToast(R.string.location_removed_toast);
        logLocationAnalytics(LOCATION_REMOVED);
        // finished
        finish();
    }

    private void logLocationAnalytics(String val) {
        AnalyticsHelper.logActionEvent(getApplicationContext(),
                "home",
                "com.motorola.assist.actions",
                ANALYTICS_LOCATION_PICKER_ACTION,
                val);
    }

    // Radius

    public void onShowRadius(View v) {
        // Toggles radius mode; v is the radius button, which doShowRadius casts to ImageButton.
        doShowRadius(v, !mRadiusVisible);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Compared before mPrevZoomLevel is updated; the value is the zoom from the previous
        // callback.
        boolean zoomLevelChanged = mPrevZoomLevel != cameraPosition.zoom;
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onCameraChange: ", cameraPosition,
                " prevZoom:",mPrevZoomLevel, " zoomLevelChanged=",zoomLevelChanged);

        mPrevZoomLevel = cameraPosition.zoom;
        // A move started by showLocation is taken only once and does not re-geocode the pin.
        if(mIsSelfCameraChange) {
            mIsSelfCameraChange = false;
        } 
        // manual camera change
        else {
            // A user zoom changes how many pixels the radius covers, so the circle is resized
            // without animation.
            if(zoomLevelChanged) {
                if (Logger.DEVELOPMENT) Logger.d(TAG, "onCameraChange showing Radius on zoomLevelChanged");
                showRadiusOnZoom();
            }

            // The pin sits at the map centre, so a user pan picks the lat/lng under it, marks the
            // data CONFIRMED after the reset, and asks for its address; the result is null before
            // the map has a projection.
            LatLng latLng = mMapFragment.getPinLatLng();
            if(latLng != null) {
                doInvalidateLocationText();
                mLocationData.state = LocationState.CONFIRMED;
                mLocationCompletion.setLatLng(latLng, mOnAddressCompleted);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags change the radius; setProgress in doShowRadius reports fromUser false and so
        // leaves the radius alone.
        if(fromUser) {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "onProgressChanged: ", progress, 
                    " prev radius:", mLocationData.radius, " ZoomLevel:", mMap.getCameraPosition().zoom);
            showRadiusOnProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onStopTrackingTouch: ", seekBar.getProgress(), 
                " radius:", mLocationData.radius);

        if(mLocationData.latLng != null) {
            // After a drag, the camera fits bounds for the new radius, and showLocation animates
            // the circle to its default share of the map.
            mLatLngBounds = calcRadiusBounds(mLocationData.radius);
            showLocation();
        }
    }

    void doShowRadius(View v, boolean show) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "doShowRadius:", show, " radius=",mLocationData.radius);

        // Does nothing when the requested mode is already active, so repeated calls do not redo
        // the layout swap.
        if(mRadiusVisible != show) {
            mRadiusVisible = show;
            ImageButton showRadiusButton = (ImageButton)v;
            showRadiusButton.setImageDrawable(
                    getResources().getDrawable(
                            show ? R.drawable.ic_map_radius_selected : R.drawable.ic_map_radius));

            if(show) {
                mSecondaryText.setText(mLocationData.getShortLabel());
                if (Logger.DEVELOPMENT) Logger.d(TAG, "doShowRadius: getShortLabel():", 
                        mLocationData.getShortLabel(), 
                        " getLongLabel():", mLocationData.getLongLabel());
                // Puts the seek bar at the position matching the stored radius, e.g. radius 130
                // with max 100 gives progress 50.
                mRadiusSeeker.setProgress(
                        calcProgressFromRadius(mLocationData.radius, mRadiusSeeker.getMax()));
            } 

            // In radius mode the title switches, the seek bar and short label replace the search
            // field, and the current-location button is hidden.
            mTitleText.setText(show ? mLocationConfig.pickerRangeResId : 
                mLocationConfig.pickerTitleResId);
            mSecondaryText.setVisibility(show ? View.VISIBLE : View.GONE);
            mRadiusSeeker.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            mAutoCompleteTextView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            mMapFragment.getCurrentLocationButton().setVisibility(show ? View.INVISIBLE : View.VISIBLE);

            // Map changes need both a map and a position; without them only the overlay views
            // switch.
            if(mMap != null && mLocationData.latLng != null) {
                // Pan and zoom are locked in radius mode so the circle stays matched to the map
                // scale.
                mMap.getUiSettings().setScrollGesturesEnabled(!show);
                mMap.getUiSettings().setZoomGesturesEnabled(!show);
                if (show) {
                    // The circle first gets its true size at the current zoom, then showLocation
                    // animates the camera to the radius bounds.
                    mMapFragment.setCircleWidth(calcCirclePixelWidth(mLocationData.radius));
                    mLatLngBounds = calcRadiusBounds(mLocationData.radius);
                } else{
                    // Leaving radius mode clears the map's overlays; showLocation then recentres
                    // with no pending bounds.
                    mMap.clear();
                }

                mMapFragment.getCircleView().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                showLocation();
            }
        }
    }

    void showRadiusOnProgress(int progress) {
        // Stores the new radius and sizes the circle at once (duration 0) at the current zoom.
        mLocationData.radius = calcRadiusFromProgress(progress, mRadiusSeeker.getMax());
        // Resize the circle to the new radius
        mMapFragment.showCircleWidth(
                calcCirclePixelWidth(mLocationData.radius),
                0);    
    }

    /**
     * Keeps the radius but recomputes its pixel size, for use after the zoom changes.
     */
    void showRadiusOnZoom() {
        // Resize the circle to the new radius
        mMapFragment.showCircleWidth(
                calcCirclePixelWidth(mLocationData.radius),
                0);    
    }

    /**
     * Builds east-west bounds 1.6 radii each side of mLocationData.latLng, which must not be null.
     * Example: radius 100 gives points 160 west and 160 east, a span of 320, so the 200-wide
     * circle fills 200/320 = 62.5% of it, the same share calcDefaultCirclePixelWidth uses.
     */
    LatLngBounds calcRadiusBounds(float radius) {
        final float distanceMultiplier = 1.6f; // Increase by 60%
        float mapRadius = radius * distanceMultiplier;

        LatLng latLng = mLocationData.latLng;
        LatLng leftLatLng = SphericalUtil.computeOffset(latLng, mapRadius, -90.0);
        LatLng rightLatLng = SphericalUtil.computeOffset(latLng, mapRadius, 90.0);

        if(Logger.DEVELOPMENT) {
            double distance = SphericalUtil.computeDistanceBetween(leftLatLng, rightLatLng);
            Logger.d(TAG, "calcRadiusBounds: mapRadius: ", mapRadius, " distance:", distance,
                    " radius=", radius);       
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(rightLatLng);
        builder.include(leftLatLng);

        return builder.build();
    }

    /**
     * Converts a radius into a circle diameter in pixels from the distance across the top of the
     * visible region. Example: a 1080-pixel-wide map spanning 2000 distance units, radius 100:
     * 1080 / 2000 * 100 * 2 = 108 pixels. Without a map or projection the result is 0.
     */
    int calcCirclePixelWidth(float radius) {
        int circlePixelWidth;
        if (mMap != null && mMap.getProjection() != null) {
            // How many pixels (width) does the circle's radius take in the view?
            VisibleRegion vr = mMap.getProjection().getVisibleRegion();
            double mapDistanceWidth = 
                SphericalUtil.computeDistanceBetween(vr.farLeft, vr.farRight);
            int mapPixelWidth = mMapFragment.getMapWidth();
            
            circlePixelWidth = (int) (((mapPixelWidth / mapDistanceWidth) * radius) * 2); // Adjust by a factor of 2 to cover circle's diameter
            
            if (Logger.DEVELOPMENT) Logger.d(TAG, "calcCirclePixelWidth:", 
                    " mapDistanceWidth: ", mapDistanceWidth, 
                    " mapPixelWidth:", mapPixelWidth,
                    " circleDistanceWidth:",  radius * 2,
                    " circlePixelWidth:", circlePixelWidth);
        } else {
            circlePixelWidth = 0;
        }
        
        return circlePixelWidth;
    }
    
    int calcDefaultCirclePixelWidth() {
        // 62.5% of the container width, e.g. 1080 pixels gives 675; this matches the bounds built
        // by calcRadiusBounds.
        return (int) (mMapFragment.getMapWidth() * 0.625f);
    }
    
    /**
     * Maps progress linearly to a radius from 10 to 250: progress 0 or less gives 10, progress at
     * max or more gives 250, otherwise 10 + 240 * progress / max. Example with max 100: progress
     * 50 gives 130.
     */
    static float calcRadiusFromProgress(int progress, int seekerMax) {
        return (progress > 0) ? 
                ((progress >= seekerMax) ? 250f : (((float)progress/(float)seekerMax) * 240f + 10f)) : 10f;
    }

    /**
     * Inverse of calcRadiusFromProgress, truncated toward zero: radius 10 or less gives 0, 250 or
     * more gives max. Example with max 100: radius 130 gives (120 / 240) * 100 = 50.
     */
    static int calcProgressFromRadius(float radius, int seekerMax) {
        int progress = 0;
        if(radius > 10f)
            progress = (radius >= 250f) ? seekerMax : 
                (int)(((radius - 10f)/240f) * seekerMax);
        return progress;
    }

    /**
     * Closes the picker when the Play Services error dialog is cancelled.
     */
    private OnCancelListener mOnCancelListener = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };

    /**
     * Only runs while mMap is null. A recoverable Play Services error shows the system dialog, any
     * other error closes the picker, and on success a null map leaves mMap unset so the next
     * resume tries again.
     */
    protected void setUpIfNeeded() {
        if (mMap == null) {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if(status != ConnectionResult.SUCCESS) {
                if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
                    GooglePlayServicesUtil.getErrorDialog(status, this, 
                            REQUEST_CODE_RECOVER_PLAY_SERVICES, mOnCancelListener).show();
                }
                else {
                    showToast(R.string.location_not_supported);
                    finish();
                }
            } else {
                mMap = mMapFragment.getMap();
                if(mMap != null) {
                    onMapCreated();
                }
            }
        }
    }

    /**
     * Moves the camera for the current location: the first call jumps to zoom 16, then pending
     * bounds win over a pending zoom, which wins over a plain recentre; each pending value is
     * cleared once used.
     */
    protected void showLocation() {
        LatLng newLatLng = mLocationData.latLng;
        if(mMap != null) {
            // Marks the next camera change as caused by this method, so onCameraChange does not
            // treat it as a pan and re-geocode the pin. It is cleared again below when no camera call
            // follows.
            mIsSelfCameraChange = true;
            if(!mMapInitialized) {
                if (Logger.DEVELOPMENT) Logger.d(TAG, "showLocation initialized map to:", newLatLng, 
                        " zoomLevel=", 16f);
                if(newLatLng != null)
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, 16f));
                else
                    mMap.moveCamera(CameraUpdateFactory.zoomTo(16f));
                mMapInitialized = true;
            } else {
                if(mLatLngBounds != null) {
                    if (Logger.DEVELOPMENT) Logger.d(TAG, "showLocation animating to latLngBounds:", mLatLngBounds);
                    // Fits the bounds into the container's full size with no padding over 300 ms
                    // while the circle animates to its default width for the same 300 ms, so both
                    // finish together.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                            mLatLngBounds, 
                            mMapFragment.getMapWidth(), 
                            mMapFragment.getMapHeight(), 
                            0), 
                            300, 
                            mCameraUpdateCallback);
                    mMapFragment.showCircleWidth(
                            calcDefaultCirclePixelWidth(), 
                            300);
                    mLatLngBounds = null;
                } else if(mZoomLevel != 0) {
                    if (Logger.DEVELOPMENT) Logger.d(TAG, "showLocation zooming to:", mZoomLevel, 
                            " center:", newLatLng);
                    if(newLatLng != null)
                        mMap.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(mLocationData.latLng, mZoomLevel), 
                                450, 
                                mCameraUpdateCallback);
                    else 
                        mMap.animateCamera(
                                CameraUpdateFactory.zoomTo(mZoomLevel), 
                                350, 
                                mCameraUpdateCallback);
                    mZoomLevel = 0;
                } else if(newLatLng != null) {
                    if(!newLatLng.equals(mMap.getCameraPosition().target)) {
                        if (Logger.DEVELOPMENT) Logger.d(TAG, "showLocation centering to:", newLatLng);
                        mMap.animateCamera(
                                CameraUpdateFactory.newLatLng(newLatLng), 
                                450, 
                                mCameraUpdateCallback);
                    } else {
                        // Already centred, so no camera change will come to clear the flag; it is
                        // cleared here.
                        mIsSelfCameraChange = false;
                    }
                } else {
                    mIsSelfCameraChange = false;
                }
            }
        }
    }

    /**
     * Only the cancel case needs work: an interrupted animation clears the flag, so the next
     * camera change counts as a user move.
     */
    GoogleMap.CancelableCallback mCameraUpdateCallback = new GoogleMap.CancelableCallback() {
        @Override
        public void onFinish() {
        }

        @Override
        public void onCancel() {
            mIsSelfCameraChange = false;
        }
    };

    private void showToast(final int resId) {
        // The toast is posted to the AsyncRunner instance and built with the application context.
        AsyncRunner.getRunnerInstance().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @SuppressWarnings("unused")
    private void showAlertDialog(int resId) {
        // Shows a fixed title with the given message, tagged "location_picker_alert" in the
        // fragment manager.
        DialogFragment locationAlert = 
            LocationAlertDialog.newInstance(R.string.picker_alert_title_invalid_location, resId);
        locationAlert.show(getFragmentManager(), "location_picker_alert");        
    }

    // Edittext

    void initEditTextFocus(AutoCompleteTextView view) {
        // The keyboard follows focus: it is shown when the field gains focus and hidden when it
        // loses it.
        view.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Logger.d(TAG, "oFocusChanged: ", hasFocus);
                if (hasFocus) {
                    setImeVisibility(true);
                } else {
                    setImeVisibility(false);
                }
            }
        });
        view.clearFocus();
    }

    private void setImeVisibility(boolean visible) {
        if (visible) {
            // Shown through a post so the request runs after the focus change has been handled.
            mAutoCompleteTextView.post(mShowImeRunnable);
        } else {
            // A queued show is removed first so it cannot reopen the keyboard right after it was
            // hidden.
            mAutoCompleteTextView.removeCallbacks(mShowImeRunnable);
            InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);
            }
        }
    }

    private Runnable mShowImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mAutoCompleteTextView, 0);
            }
        }
    };

    // ---------------------------------------------------------------------------------------------------------

    public static class PickerMapFragment extends MapFragment {
        ImageView mCircleView;
        View mContainer;

        ImageButton mCurrentLocationButton;
        ImageButton mShowRadiusButton;
        ImageView mPinLocationView;
        Point mPinLocation;
        GotoAnimatorT<LayoutParams> mRadiusAnimator = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
            View mapView =  super.onCreateView(inflater, viewGroup, savedInstanceState);
            FrameLayout frameLayout = new FrameLayout(getActivity());
            frameLayout.addView(mapView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            frameLayout.addView(inflater.inflate(R.layout.location_map_controls, null), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            mCurrentLocationButton = (ImageButton)frameLayout.findViewById(R.id.location_current_button);
            // Hidden at first; doShowRadius later switches it between visible and invisible.
            mCurrentLocationButton.setVisibility(View.GONE);
            mShowRadiusButton = (ImageButton)frameLayout.findViewById(R.id.location_show_radius);
            mPinLocationView =  (ImageView)frameLayout.findViewById(R.id.location_pin_button);
            mCircleView = (ImageView)frameLayout.findViewById(R.id.location_circle);
            mContainer = frameLayout;

            return frameLayout;
        }

        int getMapWidth() {
            // The container size, which is 0 before layout.
            return mContainer.getWidth();
        }

        int getMapHeight() {
            return mContainer.getHeight();
        }

        View getShowRadiusButton() {
            return mShowRadiusButton;
        }

        Point getPinLocation() {
            // Computed once from the container's centre and cached, so it keeps the size seen on
            // the first call.
            if(mPinLocation == null) {
                mPinLocation = new Point();
                mPinLocation.x = mContainer.getWidth() / 2;
                mPinLocation.y = mContainer.getHeight() / 2;
            }
            return mPinLocation;
        }

        LatLng getPinLatLng() {
            LatLng latLng = null;

            Point pinLocation = getPinLocation();
            // Returns null until the map and its projection exist.
            if(pinLocation != null && getMap() != null && getMap().getProjection() != null) {
                latLng = getMap().getProjection().fromScreenLocation(pinLocation);
            }

            return latLng;
        }

        ImageButton getCurrentLocationButton() {
            return mCurrentLocationButton;
        }

        ImageView getCircleView() {
            return mCircleView;
        }

        public void showCircleWidth(int width, int animateDuration) {
            // A zero duration sets the size immediately; the animator then still runs with
            // duration 0.
            if(animateDuration == 0) setCircleWidth(width);

            if (Logger.DEVELOPMENT) Logger.d(TAG, "showCircleWidth: width=", width);

            // Created on first use around the circle's own layout params, so each frame writes
            // into the live params and then requests layout.
            if(mRadiusAnimator == null) {
                LayoutParams params = (LayoutParams)mCircleView.getLayoutParams();
                mRadiusAnimator = 
                    new GotoAnimatorT<FrameLayout.LayoutParams>("RadiusAnimator",
                            new GotoT<LayoutParams>(params) {
                        Point mStart = new Point();
                        Point mEnd = new Point();

                        @Override
                        public void setValues(LayoutParams start, LayoutParams end) {
                            mStart.x = start.width;
                            mStart.y = start.height;
                            mEnd.x = end.width;
                            mEnd.y = end.height;
                        }

                        @Override
                        public void applyProgress(float progress) {
                            target.width = (int)(mStart.x + ((mEnd.x - mStart.x) * progress));
                            target.height = (int)(mStart.y + ((mEnd.y - mStart.y) * progress));
                        }
                    });
                mRadiusAnimator.setUpdateListener(            
                        new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mCircleView.requestLayout();
                    }
                });
            }
            // Starts from the circle's current size, so a new call during an animation continues
            // from where the circle is.
            mRadiusAnimator.animateTo(new LayoutParams(width, width), animateDuration);    
        }

        void setCircleWidth(int width) {
            // Width and height are set together, keeping the circle square.
            LayoutParams params = (LayoutParams)mCircleView.getLayoutParams();
            params.width = width;
            params.height = width;
            mCircleView.requestLayout();
        }
    }

    // Auto-Complete

    static class LocationAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
        ArrayList<String> mAutoCompleteLocations = new ArrayList<String>();
        LocationAutoComplete mAutoComplete;

        public LocationAutoCompleteAdapter(Context context, int textViewResourceId, 
                LocationAutoComplete autoComplete) {
            super(context, textViewResourceId);
            mAutoComplete = autoComplete;
        }

        @Override
        public int getCount() {
            return mAutoCompleteLocations.size();
        }

        @Override
        public String getItem(int index) {
            // Indices past the end give an empty string.
            return index < mAutoCompleteLocations.size() ? mAutoCompleteLocations.get(index) : "";
        }

        @Override
        public Filter getFilter() {
            super.getFilter();

            Filter listFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();

                    // Runs the search for the typed text; when the current location's long label
                    // equals the constraint, no query runs.
                    if (constraint != null) {
                        // Skip the query when the text is the current location label
                        if(mAutoComplete.getLocationData().getLongLabel().equals(constraint)) {
                            if (Logger.DEVELOPMENT) Logger.d(TAG, 
                            "AutoCompleteAdapter found the location label. Not processing");
                        } else {
                            try {
                                filterResults.values = mAutoComplete.getAutoCompleteQuery()
                                        .execute(constraint.toString());
                                // The count is 1 whenever any JSON came back, not the number of
                                // predictions; publishResults parses the actual list.
                                filterResults.count = (filterResults.values == null) ? 0 : 1;
                            } catch (Exception ex) {
                                // A failed query is logged and leaves the results empty.
                                Logger.w(TAG, "performFilter Exception: ", ex);
                            }
                        }
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // New predictions replace the old list; an empty result only invalidates the
                    // list and keeps the old entries.
                    if (results != null && results.count > 0) {
                        mAutoCompleteLocations.clear();
                        mAutoCompleteLocations.addAll(
                                AutoCompleteQuery.toPredictionsList((JSONObject)results.values));
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return listFilter;
        }
    }

    // GotoAnimator

    public abstract static class GotoT<T> {
        public GotoT(T target) { this.target = target; }
        public final T target; 
        public abstract void setValues(T from, T to);
        public abstract void applyProgress(float f);
    }

    /**
     * A ValueAnimator running from 0 to 1 that passes each animated fraction to its GotoT. The
     * listeners are kept in replaceable fields and called through one internal listener of each
     * kind, so goTo and cancel can swap them per run.
     */
    public static final class GotoAnimatorT<T> extends ValueAnimator {
        private static String TAG = "GotoAnimator";

        AnimatorListener mListener = null;
        ValueAnimator.AnimatorUpdateListener mUpdateListener = null;
        GotoT<T> mGoto = null;
        T mStart = null;
        T mEnd = null;
        String mName;

        public GotoAnimatorT(String name, GotoT<T> gotoObj) {
            super.setFloatValues(0.0f, 1.0f);
            mGoto = gotoObj;
            mName = name;

            super.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if(mListener != null) mListener.onAnimationStart(animation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if(mListener != null) mListener.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if(mListener != null) mListener.onAnimationRepeat(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if(mListener != null) mListener.onAnimationEnd(animation);
                }
            });
            super.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The target is updated before the outside update listener runs, so that
                    // listener sees the new values.
                    mGoto.applyProgress(animation.getAnimatedFraction());
                    if(mUpdateListener != null) mUpdateListener.onAnimationUpdate(animation);
                }
            });
        }

        public GotoAnimatorT setListener(AnimatorListener listener) {
            mListener = listener;
            return this;
        }

        public GotoAnimatorT<T> setUpdateListener(AnimatorUpdateListener listener) {
            mUpdateListener = listener;
            return this;
        }

        public void animateTo(T to, int duration) {
            goTo(to, duration).start();
        }

        public GotoAnimatorT goTo(T to, int duration) {
            // Uses the target's current values as the start point.
            return goTo(mGoto.target, to, duration, null, null);
        }

        public GotoAnimatorT goTo(T from, T to, int duration,
                AnimatorUpdateListener updateListener, AnimatorListener listener) {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "goTo from=",from," to=",to," duration=",duration);

            // Both listeners are read before cancel, because cancel(null) sets mListener to null;
            // they are put back after the cancel.
            listener = (listener == null) ? mListener : listener;
            updateListener = (updateListener == null) ? mUpdateListener : updateListener;

            // Stops a running animation first so its frames do not keep writing into the shared
            // target.
            cancel();
            setDuration(duration);
            mListener = listener;
            mUpdateListener = updateListener;
            mGoto.setValues(from, to);

            return this;
        }

        @Override
        public void cancel() {
            cancel(null);
        }

        public void cancel(AnimatorListener listener) {
            // The given listener replaces the current one before the cancel, so the cancel event
            // goes to it; null means no listener is told.
            setListener(listener);
            super.cancel();
        }

        @Override
        public void end() {
            super.end();
            if(mListener != null) mListener.onAnimationEnd(this);
        }
    }

    /**
     * Alert dialog whose title and message resource ids travel in the fragment arguments.
     */
    public static final class LocationAlertDialog extends DialogFragment implements OnDismissListener {
        static LocationAlertDialog newInstance(int titleId, int summaryId) {        
            LocationAlertDialog dialogFragment = new LocationAlertDialog();
            Bundle args = new Bundle();
            // Stored as arguments, which the fragment framework keeps when it recreates the
            // fragment.
            args.putInt("title", titleId);args.putInt("summary", summaryId);
            dialogFragment.setArguments(args);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int titleId = getArguments().getInt("title");
            int summaryId = getArguments().getInt("summary");

            Dialog errorDialog = new AlertDialog.Builder(getActivity())
            .setTitle(titleId)
            .setMessage(summaryId)
            .setPositiveButton(R.string.dialog_positive_button, 
                    new DialogInterface.OnClickListener() {
                // The positive button has no action of its own; pressing it only closes the
                // dialog.
                public void onClick(DialogInterface dialog, int whichButton) { }
            }
            )
            .create();
            return errorDialog;
        }
    }
}
