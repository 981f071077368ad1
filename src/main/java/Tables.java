/**
 * Each table holds three entries, read by index 0 to 2.
 */
public interface Tables {
    public static final int[] lowValues = {3, 5, 10};
    public static final int[] midValues = {2, 10, 20};
    public static final int[] highValues = {15, 25, 40};
    public static final int[] wideValues = {100, 250, 500};
    public static final int[] smallScale = {1, 5, 10};
    public static final int[] largeScale = {100000, 1000000, 10000000};
}
