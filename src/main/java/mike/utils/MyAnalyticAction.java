/*
 * Names of analytics event actions, passed to MyAnalyticHelper.doTrack.
 */
package mike.utils;

public class MyAnalyticAction {
    public static final String click = "click";
}
