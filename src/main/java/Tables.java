/**
 * Achievement thresholds of the statistics in record 1, three per statistic, read by index 0 to 2.
 */
public interface Tables {
    public static final int[] winStreakThresholds = {3, 5, 10};
    public static final int[] closeGuessThresholds = {2, 10, 20};
    public static final int[] millionsWonThresholds = {15, 25, 40};
    public static final int[] questionsAskedThresholds = {100, 250, 500};
    public static final int[] hoursPlayedThresholds = {1, 5, 10};
    public static final int[] rankThresholds = {100000, 1000000, 10000000};
}
