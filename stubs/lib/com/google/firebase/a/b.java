// Stand-in for a Firebase event handler: called with each event it subscribed to.
package com.google.firebase.a;

public interface b<T> {
    void a(a<T> event);
}
