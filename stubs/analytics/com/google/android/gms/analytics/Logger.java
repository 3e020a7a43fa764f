// Stand-in for Google Analytics' Logger (see GoogleAnalytics.java): keeps the level it is given.
package com.google.android.gms.analytics;

public class Logger {
    public int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public static class LogLevel {
        public static final int VERBOSE = 0;
    }
}
