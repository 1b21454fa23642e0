/*
 * Defines the value types the location feature passes around. LocationData holds one place's
 * label, coordinates, geofence radius, state and last error. LocationConfig lists the home and
 * work geofences with their CE config strings, default radii and UI resources. LocationState
 * records where a location came from and how its text is coloured, and LocationError lists failure
 * codes. LocationData is Parcelable and stores its LocationConfig and LocationState by enum name,
 * so the constant names of both enums are part of the parcel format.
 */
package com.motorola.assist.location;

import android.content.res.Resources;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.motorola.hanashi.R;

public interface LocationObjects {

    /**
     * Every field except config can change in place through set and reset, so holders that share
     * one instance see each other's edits.
     */
    public class LocationData implements Parcelable {
        public final LocationConfig config;
        /**
         * Holds the full address text. It may be null, which getLongLabel reports as empty.
         */
        public String label;
        /**
         * Null until a position is known. isComplete requires it.
         */
        public LatLng latLng;
        public float radius;
        public LocationState state;
        public LocationError lastError;


        /**
         * Builds an empty placeholder: blank label, no coordinates, the config's default radius
         * and state NONE.
         */
        public LocationData(LocationConfig config) {
            this(config, "", null, null, config.defaultRadius, LocationState.NONE);
        }

        public LocationData(LocationConfig config, LocationState state) {
            this(config, "", null, null, config.defaultRadius, state);
        }

        /**
         * Wraps the raw latitude and longitude in a LatLng and delegates to the main constructor.
         */
        public LocationData(LocationConfig config, String label, double latitude, double longitude,
                Address address, float radius, LocationState state) {
            this(config, label, new LatLng(latitude, longitude), address, radius, state);
        }

        public LocationData(LocationConfig config, String label, LatLng latLng, Address address,
                float radius, LocationState state) {
            this.config = config;
            this.label = label;
            this.latLng = latLng;
            // Clamps radius into [MAP_MIN_RADIUS, MAP_MAX_RADIUS]: 300 becomes 250, 5 becomes 10,
            // and 50 stays 50.
            this.radius = Math.max(LocationConstants.MAP_MIN_RADIUS, Math.min(radius, LocationConstants.MAP_MAX_RADIUS));
            this.state = state;
            this.lastError = LocationError.SUCCESS;
        }

        /**
         * This is an overload taking LocationData, not Object, so it is chosen only when the
         * argument's static type is LocationData. Equality needs the same config, equal long
         * labels, equal or both-null latLng, the identical radius and equal or both-null state.
         * lastError is not compared.
         */
        public boolean equals (LocationData locData) {
            boolean result = false;
            if (locData != null) {
                if (config == locData.config) {
                    final String thisLabel = getLongLabel();
                    final String thatLabel = locData.getLongLabel();
                    // Each pair of clauses is a null-safe equality. (a != null || b == null) && (a
                    // == null || a.equals(b)) holds only when both are null or a.equals(b).
                    if ((thisLabel != null || thatLabel == null) &&
                        (thisLabel == null || thisLabel.equals(thatLabel)) &&
                        (latLng != null || locData.latLng == null) &&
                        (latLng == null || latLng.equals(locData.latLng)) &&
                        radius == locData.radius && (state != null || locData.state == null) &&
                        (state == null || state.equals(locData.state))) {
                        result = true;
                    }
                }
            }
            return result;
        }

        public boolean hasLabel() {
            return !(label == null || label.isEmpty());
        }

        /**
         * A location is usable only with a non-empty label and coordinates. Radius and state are
         * not checked.
         */
        public boolean isComplete() {
            return hasLabel() && latLng != null;
        }

        /**
         * Copies every field except the final config from locData. A null argument resets to
         * defaults, and passing the instance itself changes nothing.
         */
        public void set(LocationData locData) {
            if (locData == null) {
                reset();
            } else if (this != locData) {
                label = locData.label;
                latLng = locData.latLng;
                radius = locData.radius;
                state = locData.state;
                lastError = locData.lastError;
            }
        }

        /**
         * Restores the same defaults as the one-argument constructor, taking the radius from
         * config.
         */
        public void reset() {
            label = "";
            latLng = null;
            radius = config.defaultRadius;
            state = LocationState.NONE;
            lastError = LocationError.SUCCESS;
        }

        /**
         * Returns the text before the first ", " delimiter: "12 Main St, Springfield" gives "12
         * Main St". A label without the delimiter is returned whole, and a null or empty label
         * gives "".
         */
        public String getShortLabel() {
            String shortLabel = "";
            if (label != null && !label.isEmpty()) {
                int delimIndex = label.indexOf(LocationConstants.LOCATION_ADDRESS_DELIM_TOKEN);
                if (delimIndex != -1) {
                    shortLabel = label.substring(0, delimIndex);
                } else {
                    shortLabel = label;
                }
            }
            return shortLabel;
        }

        /**
         * Never returns null, so callers can compare and display the result directly.
         */
        public String getLongLabel() {
            return label == null ? "" : label;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("LocationData:");
            sb.append(config).append(" ");
            sb.append(getLongLabel());
            sb.append(" latLng:").append(latLng);
            sb.append(" radius:").append(radius);
            sb.append(" state:").append(state);
            sb.append(" lastError:").append(lastError);
            return sb.toString();
        }

        // Parcelable implementation

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes config, label, latLng, radius and state in this order, and the Parcel
            // constructor must read them back in the same order. config and state must be non-null
            // here because name() is called on them. lastError is not written.
            dest.writeString(config.name());
            dest.writeString(label);
            dest.writeParcelable(latLng, 0);
            dest.writeFloat(radius);
            dest.writeString(state.name());
        }

        /**
         * Reads the fields in write order and resolves config and state by enum name with valueOf.
         */
        private LocationData(Parcel in) {
            config = LocationConfig.valueOf(in.readString());
            label = in.readString();
            latLng = in.readParcelable(LatLng.class.getClassLoader());
            radius = in.readFloat();
            state = LocationState.valueOf(in.readString());
        }

        /**
         * Parcelable requires this creator so the platform can rebuild LocationData from a Parcel.
         */
        public static final Parcelable.Creator<LocationData> CREATOR
                = new Parcelable.Creator<LocationData>() {
            public LocationData createFromParcel(Parcel in) {
                return new LocationData(in);
            }

            public LocationData[] newArray(int size) {
                return new LocationData[size];
            }
        };
    }

    /**
     * Has one constant per place type. Each carries its modeKey, the CE geofence config string,
     * the default radius and the string and drawable resources the UI shows for it.
     */
    public enum LocationConfig {
        HOME("home", "Geofence=Home;Version=1.0", LocationConstants.MAP_DEFAULT_RADIUS_HOME,
            R.string.title_home, R.string.set_home_location, R.string.change_home_location,
            R.string.confirm_home_location, R.string.reconfirm_old_location, R.string.reconfirm_new_home_location,
            R.string.picker_title_home,
            R.drawable.ic_map_home, R.string.picker_home_range, R.string.picker_set_home_location),
        WORK("work", "Geofence=Work;Version=1.0", LocationConstants.MAP_DEFAULT_RADIUS_WORK,
            R.string.title_work, R.string.set_work_location, R.string.change_work_location,
            R.string.confirm_work_location, R.string.reconfirm_old_location, R.string.reconfirm_new_work_location,
            R.string.picker_title_work,
            R.drawable.ic_map_work, R.string.picker_work_range, R.string.picker_set_work_location);

        /**
         * This is the key that valueOfModeKey matches.
         */
        public final String modeKey;
        /**
         * Sent as the config value in CE feedback and used as the selection when querying stored
         * addresses.
         */
        public final String config;
        public final float defaultRadius;
        public final int titleResId;
        public final int setResId;
        public final int changeResId;
        public final int confirmResId;
        public final int reConfirmOldResId;
        public final int reConfirmNewResId;
        public final int pickerTitleResId;
        public final int pickerMarkerIconResId;
        public final int pickerRangeResId;
        public final int pickerSetResId;

        LocationConfig(String modeKey, String config, float defaultRadius,
                int titleResId, int setResId, int changeResId, int confirmResId,
                int reconfirmOldResId, int reconfirmNewResId,
                int pickerTitleResId, int pickerMarkerIconResId,
                int pickerRangeResId, int pickerSetResId) {
            this.modeKey = modeKey;
            this.config = config;
            this.defaultRadius = defaultRadius;
            this.titleResId = titleResId;
            this.setResId = setResId;
            this.changeResId = changeResId;
            this.confirmResId = confirmResId;
            this.reConfirmOldResId = reconfirmOldResId;
            this.reConfirmNewResId = reconfirmNewResId;
            this.pickerTitleResId = pickerTitleResId;
            this.pickerMarkerIconResId = pickerMarkerIconResId;
            this.pickerRangeResId = pickerRangeResId;
            this.pickerSetResId = pickerSetResId;
        }

        /**
         * Returns home or work for the two constants, the same text as modeKey.
         */
        public String viewModelKey() {
            switch(this) {
            case HOME:
                return "home";
            case WORK:
                return "work";
            default:
                return "home";
            }
        }

        /**
         * Puts label into the confirm string resource with String.format, so the resource needs a
         * placeholder such as %s for the label to appear.
         */
        public String formatConfirmLabel(Resources res, String label) {
            return String.format(res.getString(confirmResId), label);
        }

        public String formatReConfirmOldLabel(Resources res, String label) {
            return String.format(res.getString(reConfirmOldResId), label);
        }

        public String formatReConfirmNewLabel(Resources res, String label) {
            return String.format(res.getString(reConfirmNewResId), label);
        }

        /**
         * Searches the constants in order by modeKey. An unknown or null key returns null instead
         * of throwing as valueOf would.
         */
        public static LocationConfig valueOfModeKey(String modeKey) {
            LocationConfig[] values = LocationConfig.values();
            for (int i = 0; i < values.length; i++) {
                if (values[i].modeKey.equals(modeKey)) {
                    return values[i];
                }
            }
            return null;
        }
    }

    /**
     * Records where a location came from, with a numeric type, the source text the CE stores and
     * the text colour used for display.
     */
    enum LocationState {
        NONE(-2, "", R.color.primary_content_text_color),
        CURRENT(-1, "", R.color.location_unconfirmed_text_color),
        LEARNED(1, "LEARNED", R.color.location_unconfirmed_text_color),
        CONFIRMED(0, "USER_SET", R.color.primary_content_text_color),
        /**
         * RELEARNED has the same typeId and sourceName as LEARNED, so valueOfSource never yields
         * it; it has to be assigned directly.
         */
        RELEARNED(1, "LEARNED", R.color.location_unconfirmed_text_color);

        public final int typeId;
        public final String sourceName;
        public final int textColorResId;

        /**
         * Maps a CE source string back to a state. LEARNED gives LEARNED, USER_SET gives
         * CONFIRMED, and anything else, including null, gives CURRENT, so it never returns null.
         */
        public static LocationState valueOfSource(String sourceName) {
            if (LEARNED.sourceName.equals(sourceName)) {
                return LEARNED;
            } else if (CONFIRMED.sourceName.equals(sourceName)) {
                return CONFIRMED;
            } else {
                return CURRENT;
            }
        }

        /**
         * Returns false only for CURRENT. NONE, LEARNED, CONFIRMED and RELEARNED all count as CE
         * states.
         */
        public boolean isCEState() {
            boolean result = true;
            switch(this) {
            case CURRENT:
                result = false;
                break;
            default:
                break;
            }
            return result;
        }

        LocationState(int typeId, String sourceName, int textColorResId) {
            this.typeId = typeId;
            this.sourceName = sourceName;
            this.textColorResId = textColorResId;
        }
    }

    /**
     * Failure codes stored in LocationData.lastError, grouped by the step that failed: geocoding,
     * the places lookup, the location client or the CE.
     */
    enum LocationError {
        SUCCESS,
        APP_ERROR,
        SYSTEM_ERROR,
        GPS_ERROR,
        PLAY_SERVICES_INIT,
        URL_ERROR,
        URL_UNSUPPORTED_ENCODING,
        HTTPS_CONNECTION_ERROR,
        HTTPS_RESPONSE_EMPTY,
        GEOCODE_INIT,
        GEOCODE_TIMEOUT,
        GEOCODE_CONNECT,
        GEOCODE_OVER_QUERY_LIMIT,
        GEOCODE_DENIED,
        GEOCODE_NO_RESULTS,
        PLACES_INIT,
        PLACES_TIMEOUT,
        PLACES_CONNECT,
        PLACES_OVER_QUERY_LIMIT,
        PLACES_ZERO_RESULTS,
        PLACES_DENIED,
        LOCATION_CLIENT_INIT,
        LOCATION_CLIENT_TIMEOUT,
        LOCATION_CLIENT_CONNECT,
        CE_INIT,
        CE_TIMEOUT,
        CE_QUERY,
        CE_CONNECTION_FAILED,
        CE_NOT_AUTHORIZED,
    }

}
