package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.x;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.internal.at;
import com.google.android.gms.measurement.internal.j;
import com.google.firebase.a.d;
import com.google.firebase.b_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b implements a_2 {
    private static volatile a_2 b;
    private final AppMeasurement c;
    final Map<String, Object> a;

    private b(AppMeasurement measurement) {
        x.a(measurement);
        this.c = measurement;
        this.a = new ConcurrentHashMap<>();
    }

    public static a_2 a(b_2 app, Context context, d events) {
        x.a(app);
        x.a(context);
        x.a(events);
        x.a(context.getApplicationContext());
        // Double-checked locking: the volatile field lets later calls skip the lock, and the
        // second check inside it keeps two threads from each building an instance.
        if (b == null) {
            synchronized (b.class) {
                if (b == null) {
                    Bundle bundle = new Bundle(1);
                    if (app.f()) {
                        // Forward data collection changes to the measurement instance
                        events.a(com.google.firebase.a_2.class, Runnable::run, event -> {
                            boolean enabled = ((com.google.firebase.a_2) event.b()).a;
                            // The listener is registered before the field is set, so taking the
                            // class lock makes it wait until the creating thread has assigned it.
                            synchronized (b.class) {
                                ((b) b).c.a(enabled);
                            }
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.e());
                    }
                    b = new b(at.a(context, j.a(bundle)).i());
                }
            }
        }
        return b;
    }
}
