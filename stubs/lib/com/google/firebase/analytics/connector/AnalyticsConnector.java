// Stand-in for the Firebase analytics connector interface that AnalyticsConnectorImpl implements.
package com.google.firebase.analytics.connector;

public interface AnalyticsConnector {
}
