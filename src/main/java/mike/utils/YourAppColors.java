package mike.utils;

/**
 * The colours of a shop's own app.
 */
public class YourAppColors {
    public int barColor;
}
