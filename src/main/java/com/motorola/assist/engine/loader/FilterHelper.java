/*
 * Decides whether a JSON entry applies to the running device by evaluating filter objects read
 * from the stream. The factory maps a filter name to an implementation. The composite config
 * filter walks a nested object of named filters and needs every one to accept. The build-device
 * filter accepts when the device model name appears in its list. Each filter consumes its own
 * value from the reader, so the caller can keep parsing after it returns.
 */
package com.motorola.assist.engine.loader;

import android.content.Context;
import android.util.JsonReader;

import com.motorola.assist.device.DeviceConfigFactory;
import com.motorola.contextaware.common.util.Logger;

import java.io.IOException;
import java.util.List;

public class FilterHelper {
    private static final String TAG = "FilterHelper";

    private FilterHelper() {
        //NO-OP
    }

    interface FilterKeys {
        String CONFIG_FILTER_KEY = "config_filter";
        String BUILD_DEVICE_KEY = "build_device";
    }

    static class FilterFactory {
        private FilterFactory() {
            //NO-OP
        }

        /**
         * Returns null for an unknown name, and callers treat that as a rejection.
         */
        static Filter create(String filterKey) {
            Filter filter = null;
            if (FilterKeys.CONFIG_FILTER_KEY.equals(filterKey)) {
                filter = new ConfigFilter();
            } else if (FilterKeys.BUILD_DEVICE_KEY.equals(filterKey)) {
                filter = new BuildDeviceFilter();
            } else {
                Logger.e(TAG, "Unknown filter: ", filterKey);
            }
            return filter;
        }
    }

    interface Filter {
        boolean accept(Context context, JsonReader reader) throws IOException;
    }

    static class ConfigFilter implements Filter {
        @Override
        public boolean accept(Context context, JsonReader reader) throws IOException {
            boolean accept = true;
            reader.beginObject();

            while (reader.hasNext()) {
                // After the first rejection, the remaining entries are skipped without evaluation,
                // so the result is a logical AND of the nested filters. An empty object accepts,
                // since accept starts true.
                if (!accept) {
                    // If previous filter did not accept, then ignore the rest
                    reader.skipValue();
                    continue;
                }
                String key = reader.nextName();
                Filter filter = FilterFactory.create(key);
                if (filter == null) {
                    Logger.w(TAG, "Unknown filter: ", key);
                    // The unknown filter's value is skipped here so the reader stays positioned on
                    // the next name.
                    accept = false; // Need to ignore the rest
                    reader.skipValue();
                } else {
                    accept = filter.accept(context, reader);
                }
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Filter: ", key, ", accept: ", accept);
                }
            }

            reader.endObject();
            return accept;
        }
    }

    static class BuildDeviceFilter implements Filter {

        @Override
        public boolean accept(Context context, JsonReader reader) throws IOException {
            // Matching is an exact membership test of the model name in the JSON list.
            List<String> items = JsonLoaderUtils.readList(reader);
            String deviceModel = DeviceConfigFactory.getInstance().getModelName();
            return items.contains(deviceModel);
        }
    }
}
