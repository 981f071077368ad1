/**
 * Settings shared by the menus and the game: the trial check and its time limit, the optional
 * main-menu entries, the ids of the texts they show, and the two web addresses, which are read
 * from the MIDlet's properties (JAD or manifest) when the class is first used.
 */
public final class GameConfig {

    /**
     * The trial check. It stays on in the shipped game, and no property or setting turns it off;
     * only test code assigns it.
     */
    public static boolean trialMode = true;
    /**
     * Play time allowed in one game while in trial mode; the trial clock restarts at every game
     * load.
     */
    public static int trialSeconds = 180;
    /**
     * First main-menu entry (command 34, opens primaryUrl); it also relabels the play entry.
     */
    public static final boolean hasFirstExtra = trialMode;
    public static final int firstExtraTextId = 59;
    public static final int playTextId = 60;
    /**
     * Main-menu entry after play (command 33, opens secondaryUrl).
     */
    public static final boolean hasSecondExtra = true;
    public static final int secondExtraTextId = 61;
    public static final int timerTitleId = 62;
    /**
     * The option entry whose label is this text blinks: the first extra entry.
     */
    public static final int promptId = firstExtraTextId;
    /**
     * Line shown above the option list on the top menu page.
     */
    public static final boolean introEnabled = trialMode;
    public static final int introId = 63;
    /**
     * Texts and captions of trial end page 36.
     */
    public static final int textSelectTxt1 = 64;
    public static final int textSelectTxt2 = 65;
    public static final int textSelectBtn1 = 66;
    public static final int textSelectBtn2 = 67;
    /**
     * Opened by the first extra entry and by a confirm on trial end page 36.
     */
    public static final String primaryUrl = getAppProperty("Buy-URL");
    /**
     * Opened by the second extra entry.
     */
    public static final String secondaryUrl = getAppProperty("More-URL");

    /**
     * The MIDlet's property, or "" when it is absent or no MIDlet is running.
     */
    public static String getAppProperty(String key) {
        String value = PowerOf10MIDlet.instance == null ? null : PowerOf10MIDlet.instance.getAppProperty(key);
        return value == null ? "" : value;
    }
}
