// Stand-in for the Firebase data-collection-changed event: a tells whether collection is enabled.
package com.google.firebase;

public class a_2 {
    public final boolean a;

    public a_2(boolean enabled) {
        this.a = enabled;
    }
}
