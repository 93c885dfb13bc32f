// Stand-in for the Firebase analytics connector interface that the connector b implements.
package com.google.firebase.analytics.connector;

public interface a_2 {
}
