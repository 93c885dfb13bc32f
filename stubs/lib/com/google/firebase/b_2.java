// Stand-in for the Firebase app: e() tells whether data collection is on by default, f() whether
// this is the default app (only that one forwards data-collection changes).
package com.google.firebase;

public class b_2 {
    private final boolean defaultApp;
    private final boolean dataCollectionDefaultEnabled;

    public b_2(boolean defaultApp, boolean dataCollectionDefaultEnabled) {
        this.defaultApp = defaultApp;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    public boolean e() {
        return dataCollectionDefaultEnabled;
    }

    public boolean f() {
        return defaultApp;
    }
}
