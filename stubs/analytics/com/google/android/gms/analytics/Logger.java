// Stand-in for Google Analytics' Logger (see GoogleAnalytics.java): logs nothing,
// so the level changes nothing.
package com.google.android.gms.analytics;

public class Logger {
    public void setLogLevel(int level) {
    }

    public static class LogLevel {
        public static final int VERBOSE = 0;
    }
}
