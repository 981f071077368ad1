/**
 * Run once at first start (state 24), after the record store and the progress bar are set up.
 * BaseCanvas's constructor already creates the fonts and reads the text table, and the staged
 * loaders fetch every other resource, so nothing is left to do here.
 */
public final class Assets {

    public static void init() {
    }
}
