/*
 * Stand-in for Firebase Performance's URL instrumentation (not served by any registry reachable
 * here): the real one wraps a connection to measure it; this one hands the connection back.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
