/*
 * Keeps one process-wide analytics connector wrapping a measurement instance, created lazily the
 * first time getInstance gets non-null arguments. For the default app, the creation bundle carries
 * its data-collection default, and later default-change events switch measurement on or off.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.internal.at;
import com.google.android.gms.measurement.internal.j;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * Volatile so the unlocked null check in getInstance sees a fully built instance, as
     * double-checked locking needs.
     */
    private static volatile AnalyticsConnector instance;
    private final AppMeasurement appMeasurement;
    final Map<String, Object> a;

    private AnalyticsConnectorImpl(AppMeasurement measurement) {
        Preconditions.checkNotNull(measurement);
        this.appMeasurement = measurement;
        this.a = new ConcurrentHashMap<>();
    }

    public static AnalyticsConnector getInstance(FirebaseApp app, Context context, Subscriber events) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(events);
        Preconditions.checkNotNull(context.getApplicationContext());
        // Once set, later calls return the first instance whatever app or context they pass.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (app.isDefaultApp()) {
                        // Forward data collection changes to the measurement instance
                        events.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                            boolean enabled = event.getPayload().enabled;
                            // Runnable::run runs this on the publishing thread; taking the class
                            // lock makes an early event wait until the instance below is assigned,
                            // not hit a null.
                            synchronized (AnalyticsConnectorImpl.class) {
                                ((AnalyticsConnectorImpl) instance).appMeasurement.setMeasurementEnabled(enabled);
                            }
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    instance = new AnalyticsConnectorImpl(at.a(context, j.a(bundle)).i());
                }
            }
        }
        return instance;
    }
}
