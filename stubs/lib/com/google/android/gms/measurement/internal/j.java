// Stand-in for the measurement start-up options: wraps the Bundle of settings (a(Bundle)).
package com.google.android.gms.measurement.internal;

import android.os.Bundle;

public class j {
    final Bundle bundle;

    private j(Bundle bundle) {
        this.bundle = bundle;
    }

    public static j a(Bundle bundle) {
        return new j(bundle == null ? new Bundle() : new Bundle(bundle));
    }
}
