// Stand-in for the measurement instance: records whether data collection is enabled.
package com.google.android.gms.measurement;

public class AppMeasurement {
    private volatile boolean dataCollectionEnabled;

    public AppMeasurement(boolean dataCollectionEnabled) {
        this.dataCollectionEnabled = dataCollectionEnabled;
    }

    public void setMeasurementEnabled(boolean enabled) {
        dataCollectionEnabled = enabled;
    }

    public boolean isDataCollectionEnabled() {
        return dataCollectionEnabled;
    }
}
