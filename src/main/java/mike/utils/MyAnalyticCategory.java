/*
 * Names of analytics event categories, passed to MyAnalyticHelper.doTrack.
 */
package mike.utils;

public class MyAnalyticCategory {
    public static final String cart = "cart";
}
