// Stand-in for the process-wide measurement service: a(Context, j) makes one shared instance (its
// data collection starts from the options' "dataCollectionDefaultEnabled", default true) and i()
// returns its AppMeasurement.
package com.google.android.gms.measurement.internal;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;

public class at {
    private static at instance;

    private final AppMeasurement measurement;

    private at(j options) {
        measurement = new AppMeasurement(options.bundle.getBoolean("dataCollectionDefaultEnabled", true));
    }

    public static synchronized at a(Context context, j options) {
        if (instance == null) {
            instance = new at(options);
        }
        return instance;
    }

    public AppMeasurement i() {
        return measurement;
    }
}
