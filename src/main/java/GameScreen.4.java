/*
 * Builds the menu and information screens of a canvas-based MIDlet and opens external links
 * through the platform. enterState saves the current state into previousState, resets animPhase
 * and then lays out the chosen screen. Option screens build matching label and command arrays that
 * go to setOptions. Panel screens place the shared TextPanel in menu above the footer, and some
 * fill it from a record read with loadRecord and readBigEndian. All of them set the soft-key
 * labels through setText. openUrl hands a URL to the running MIDlet and then always replays key
 * event 3.
 */
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas
  implements Tables
{

  /**
   * Static handle to a GameScreen; nothing in this class assigns it.
   */
  public static GameScreen instance;

  private int mode;

  private String title;

  private int index;

  /**
   * Subtracted in every panel branch so the panel's bottom edge sits above the footer strip.
   */
  private int footerHeight;

  /**
   * Shared panel reused by every text and panel state; only state 27 creates it, so the other
   * panel branches expect it to exist already.
   */
  private TextPanel menu;

  /**
   * Corner sprites; element 2's width spaces the markers drawn beside panel titles.
   */
  public static Sprite[] cornerSprites;

  private boolean altPrompt;

  private int attempts;

  private int state;

  /**
   * State that was active before the last enterState call; state 3 reads it to choose its soft-key
   * labels.
   */
  private int previousState;

  private int column;

  private int animPhase;

  private boolean hasPendingAnswer;

  /**
   * Set to -1 on entry to states 4, 5, 13, 17 and 35.
   */
  private byte confirmMode;

  private int keyState;

  private String[][] labelTexts;

  private String[][] dialogHints;

  private byte[] itemStates;

  /**
   * One value per statistics row in state 11, read from the record and capped at element 2 of the
   * matching threshold table.
   */
  private int[] itemCounts;

  /**
   * Per-row widths read after layoutRow; the largest one sets maxWidth and, with it, each row's
   * centring offset.
   */
  private short[] itemStates0;

  /**
   * Holds references to the six threshold tables, so gridCoords[r][2] is the cap and display
   * maximum for row r.
   */
  private int[][] gridCoords;

  private short counter;

  private short barCount;

  private short barStep;

  /**
   * Per-row offset that centres a row of width itemStates0[j] inside maxWidth.
   */
  private short[] barOffsets;

  private short maxWidth;

  private short barGap;

  /**
   * Three layout values for the titled panels: x of the left marker, x of the right marker, and y
   * of the title line's vertical middle.
   */
  private short[] labelPositions;

  private boolean autoRepeat;

  private short rowSpacing;

  private short lineOffset;

  private short cursorY2;

  private short[] rowHeights;

  private static Sprite[] bgSprites;

  /**
   * Selects the message in state 5 and is shown there as "n / 6".
   */
  private byte speedLevel;

  private int posX;

  private int posY;

  private int panelWidth;

  private int panelHeight;

  private String message;

  private String[] menuLabels;

  /**
   * Command codes that pair by index with menuLabels; both serve only as scratch while an option
   * list is built.
   */
  private Byte[] menuCommands;

  /**
   * Raw record bytes, held only while a statistics screen decodes them and then cleared.
   */
  private byte[] recordData;

  private static String appVersion = "";

  private static char[] charBuffer;

  private int stepX;

  // Switches to the given screen and sets up its menu or text panel.
  private void enterState(int state)
  {
    previousState = this.state;
    this.state = state;
    animPhase = 0;
    switch(state)
    {
    // Main menu; conditional entries are added at matching positions in both lists, so label i and
    // command i always refer to the same item.
    case 0: // '\0'
      textScreen = false;
      Vector vector = new Vector();
      if(Config.hasFirstExtra)
        vector.addElement(getString(Config.firstExtraTextId));
      // With the first extra present, the second entry shows the play text; without it, string 21
      // takes that slot.
      vector.addElement(Config.hasFirstExtra ? getString(Config.playTextId) : getString(21));
      if(Config.hasSecondExtra)
        vector.addElement(getString(Config.secondExtraTextId));
      vector.addElement(getString(22));
      vector.addElement(getString(48));
      vector.addElement(getString(24));
      vector.addElement(getString(25));
      vector.addElement(getString(26));
      vector.addElement(getString(27));
      menuLabels = new String[vector.size()];
      vector.copyInto(menuLabels);
      vector.removeAllElements();
      if(Config.hasFirstExtra)
      {

        vector.addElement(new Byte((byte)34));
      }
      vector.addElement(new Byte((byte)2));
      if(Config.hasSecondExtra)
      {
        vector.addElement(new Byte((byte)33));
      }
      vector.addElement(new Byte((byte)14));
      vector.addElement(new Byte((byte)8));
      vector.addElement(new Byte((byte)1));
      vector.addElement(new Byte((byte)5));
      vector.addElement(new Byte((byte)4));
      vector.addElement(new Byte((byte)12));
      menuCommands = new Byte[vector.size()];
      vector.copyInto(menuCommands);
      vector.removeAllElements();
      // Shift binds looser than minus, so this is (132 - width) >> 1, which centres the sprite's
      // width within 132; a width of 100 gives 16.
      posX = 132 - bgSprites[0].width >> 1;
      posY = 105;
      setOptions(posX, posY, menuLabels, menuCommands);
      // The arrays are cleared only after setOptions has received them.
      menuLabels = null;
      menuCommands = null;
      setText(getString(10), null, getString(17), false);
      break;

    case 1: // '\001'
      Vector vector1 = new Vector();
      // The first entry's wording depends on altPrompt, but its command is 0 either way.
      vector1.addElement(altPrompt ? getString(46) : getString(47));
      vector1.addElement(getString(50));
      vector1.addElement(getString(49));
      menuLabels = new String[vector1.size()];
      vector1.copyInto(menuLabels);
      vector1.removeAllElements();
      vector1.addElement(new Byte((byte)0));
      vector1.addElement(new Byte((byte)3));
      vector1.addElement(new Byte((byte)17));
      menuCommands = new Byte[vector1.size()];
      vector1.copyInto(menuCommands);
      vector1.removeAllElements();
      setText(getString(10), null, getString(14), false);
      posX = 132 - bgSprites[0].width >> 1;
      posY = 105;
      setOptions(posX, posY, menuLabels, menuCommands);
      menuLabels = null;
      menuCommands = null;
      break;

    case 2: // '\002'
      Vector vector2 = new Vector();
      vector2.addElement(getString(43));
      vector2.addElement(getString(44));
      menuLabels = new String[vector2.size()];
      vector2.copyInto(menuLabels);
      vector2.removeAllElements();
      vector2.addElement(new Byte((byte)0));
      vector2.addElement(new Byte((byte)3));
      menuCommands = new Byte[vector2.size()];
      vector2.copyInto(menuCommands);
      vector2.removeAllElements();
      posX = 132 - bgSprites[0].width >> 1;
      posY = 105;
      setOptions(posX, posY, menuLabels, menuCommands);
      setText(getString(10), null, getString(14), false);
      menuLabels = null;
      menuCommands = null;
      break;

    case 3: // '\003'
      Vector vector3 = new Vector();
      vector3.addElement(getString(87));
      vector3.addElement(getString(85));
      vector3.addElement(getString(88));
      vector3.addElement(getString(89));
      vector3.addElement(getString(86));
      vector3.addElement(getString(185));
      menuLabels = new String[vector3.size()];
      vector3.copyInto(menuLabels);
      vector3.removeAllElements();
      vector3.addElement(new Byte((byte)0));
      vector3.addElement(new Byte((byte)1));
      vector3.addElement(new Byte((byte)2));
      vector3.addElement(new Byte((byte)3));
      vector3.addElement(new Byte((byte)4));
      vector3.addElement(new Byte((byte)5));
      menuCommands = new Byte[vector3.size()];
      vector3.copyInto(menuCommands);
      vector3.removeAllElements();
      // The right soft key is shown only when this menu was reached from state 1.
      if(previousState == 1)
      {
        setText(getString(10), null, getString(14), false);
      } else
      {
        setText(getString(10), null, null, false);
      }
      posX = 132 - bgSprites[0].width >> 1;
      posY = 105;
      // Entering this menu marks an answer as pending and starts the column at the current
      // attempts count.
      hasPendingAnswer = true;
      column = attempts;
      setOptions(posX, posY, menuLabels, menuCommands);
      menuLabels = null;
      menuCommands = null;
      charBuffer = null;
      break;

    case 4: // '\004'
      textScreen = true;
      confirmMode = -1;
      posX = 6;
      panelWidth = (short)(132 - (posX << 1));
      panelHeight = 100;
      // The panel's bottom edge ends 3 above the footer; with footerHeight 20 this gives 176 - 20
      // - 3 - 100 = 53.
      posY = (short)(176 - footerHeight - 3 - panelHeight);
      appVersion = Config.getAppProperty("MIDlet-Version");
      // Three '@'-prefixed lines, in this order: string 179, the MIDlet-Version property, and
      // string 36.
      message = (new StringBuffer()).append('@').append(getString(179)).append('\n').append('@').append(appVersion.equals("") ? "1.0.0" : appVersion).append('\n').append('@').append(getString(36)).toString();
      menu.setupText(posX, posY, panelWidth, panelHeight, getString(55), 0, message, 1, 0, (byte)0, 2, false, true);
      setText(null, null, getString(14), false);
      break;

    case 5: // '\005'
      textScreen = true;
      confirmMode = -1;
      posX = 6;
      panelWidth = (short)(132 - (posX << 1));
      panelHeight = 100;
      posY = (short)(176 - footerHeight - 3 - panelHeight);
      // String ids follow the level, so speedLevel 1 shows string 37 and each higher level shows
      // the next id.
      message = getString((37 + speedLevel) - 1);
      String s = (new StringBuffer()).append(getString(56)).append(" ").append(speedLevel).append(" / ").append(6).toString();
      menu.setupText(posX, posY, panelWidth, panelHeight, s, 0, message, 1, 0, (byte)0, 2, false, true);
      message = null;
      // Left marker: centre the title, then step back two corner widths. With posX 6, panelWidth
      // 120 and a 40-wide title, (120 - 40) >> 1 = 40, so 46 - 2w.
      labelPositions[0] = (short)(posX + (panelWidth - textWidth(menu.titleLines[0]) >> 1) - 2 * cornerSprites[2].width);
      // Right marker: one corner width past the title's right end, which is 6 + 80 + w in the same
      // example.
      labelPositions[1] = (short)(posX + (panelWidth + textWidth(menu.titleLines[0]) >> 1) + cornerSprites[2].width);
      labelPositions[2] = (short)(menu.top + menu.headerOffset + (menu.lineHeight >> 1));
      setText(null, null, getString(14), false);
      break;

    case 6: // '\006'
      setText(null, null, null, false);
      posX = 6;
      panelWidth = (short)(132 - (posX << 1));
      panelHeight = 58;
      posY = (short)(176 - footerHeight - 3 - panelHeight);
      menu.setup(posX, posY, panelWidth, panelHeight, getString(0), 1, 0, (byte)0, 2, false, true);
      animPhase = 0;
      break;

    case 8: // '\b'
      initLayout();
      setText(getString(11), null, getString(14), false);
      break;

    case 10: // '\n'
      break;

    case 11: // '\013'
      setText(null, null, getString(14), false);
      posX = 6;
      panelWidth = (short)(132 - (posX << 1));
      panelHeight = 100;
      posY = (short)(176 - footerHeight - 3 - panelHeight);
      menu.setupText(posX, posY, panelWidth, panelHeight, getString(93), 0, "", 0, 0, (byte)0, 2, false, true);
      menu.lineCount--;
      // The font must be selected before the title widths are measured below, or the markers would
      // be placed with another font's widths.
      selectFont(3);
      labelPositions[0] = (short)(posX + (panelWidth - textWidth(menu.titleLines[0]) >> 1) - 2 * cornerSprites[2].width);
      labelPositions[1] = (short)(posX + (panelWidth + textWidth(menu.titleLines[0]) >> 1) + cornerSprites[2].width);
      labelPositions[2] = (short)(menu.top + menu.headerOffset + (menu.lineHeight >> 1));
      counter = 0;
      autoRepeat = false;
      labelTexts = new String[6][];
      dialogHints = new String[6][];
      itemStates0 = new short[6];
      itemCounts = new int[6];
      barOffsets = new short[6];
      gridCoords = new int[6][];
      rowHeights = new short[6];
      itemStates = new byte[6];
      recordData = loadRecord(1);
      // With no record every count stays 0, so all rows show zero progress.
      if(recordData != null)
      {
        itemCounts[0] = (short)readBigEndian(recordData, 20, 2);
        if(itemCounts[0] > lowValues[2])
          itemCounts[0] = lowValues[2];
        itemCounts[1] = (short)readBigEndian(recordData, 22, 2);
        if(itemCounts[1] > midValues[2])
          itemCounts[1] = midValues[2];
        // Integer division drops the remainder; a stored 7,500,000 becomes 7 before the cap is
        // applied.
        itemCounts[2] = readBigEndian(recordData, 0, 4) / 1000000;
        if(itemCounts[2] > highValues[2])
          itemCounts[2] = highValues[2];
        itemCounts[3] = (short)readBigEndian(recordData, 4, 2);
        if(itemCounts[3] > wideValues[2])
          itemCounts[3] = wideValues[2];
        itemCounts[4] = readBigEndian(recordData, 24, 4) / 3600;
        if(itemCounts[4] > smallScale[2])
          itemCounts[4] = smallScale[2];
        // Reads the same four bytes as row 2, but without dividing, and compares the result
        // against the largeScale thresholds.
        itemCounts[5] = readBigEndian(recordData, 0, 4);
        if(itemCounts[5] > largeScale[2])
          itemCounts[5] = largeScale[2];
      }
      gridCoords[0] = lowValues;
      gridCoords[1] = midValues;
      gridCoords[2] = highValues;
      gridCoords[3] = wideValues;
      gridCoords[4] = smallScale;
      gridCoords[5] = largeScale;
      String s2 = (new StringBuffer()).append(itemCounts[0]).append(" / ").append(gridCoords[0][2]).append(" ").append(getString(95)).toString();
      layoutRow(0, getString(94), s2, itemCounts[0], gridCoords[0]);
      s2 = (new StringBuffer()).append(itemCounts[1]).append(" / ").append(gridCoords[1][2]).append(" ").append(getString(97)).toString();
      layoutRow(1, getString(96), s2, itemCounts[1], gridCoords[1]);
      s2 = (new StringBuffer()).append(itemCounts[2]).append(" / ").append(gridCoords[2][2]).append(" ").append(getString(99)).toString();
      layoutRow(2, getString(98), s2, itemCounts[2], gridCoords[2]);
      s2 = (new StringBuffer()).append(itemCounts[3]).append(" / ").append(gridCoords[3][2]).append(" ").append(getString(101)).toString();
      layoutRow(3, getString(100), s2, itemCounts[3], gridCoords[3]);
      s2 = (new StringBuffer()).append(itemCounts[4]).append(" / ").append(gridCoords[4][2]).append(" ").append(getString(103)).toString();
      layoutRow(4, getString(102), s2, itemCounts[4], gridCoords[4]);
      String s3;
      // Thresholds are tested from highest to lowest, so the first bound the value reaches picks
      // the label, and values below element 0 fall through to string 110.
      if(itemCounts[5] >= gridCoords[5][2])
        s3 = getString(109);
      else
      if(itemCounts[5] >= gridCoords[5][1])
        s3 = getString(108);
      else
      if(itemCounts[5] >= gridCoords[5][0])
        s3 = getString(107);
      else
        s3 = getString(110);
      layoutRow(5, getString(106), s3, itemCounts[5], gridCoords[5]);
      recordData = null;
      barCount = 0;
      maxWidth = 0;
      for(int i = 0; i < 6; i++)
        if(itemStates0[i] > maxWidth)
          maxWidth = itemStates0[i];

      // maxWidth starts at 0 and only grows, so after adding 10 it is at least 10, and the divisor
      // on the next line is at least 9, never zero.
      maxWidth += 10;
      barStep = (short)(menu.innerHeight / (maxWidth - 1));
      barCount = barStep;
      for(int j = 0; j < 6; j++)
        barOffsets[j] = (short)(maxWidth - itemStates0[j] >> 1);

      // barCount cannot be negative, so barCount + 1 is at least 1; the result is the spare height
      // split evenly into barCount + 1 gaps.
      barGap = (short)((menu.innerHeight - barCount * maxWidth) / (barCount + 1));
      // When fewer than five rows fit, autoRepeat is turned on and lineOffset divides the height
      // into (6 - barCount) + 1 steps; with barCount 3, that is rowSpacing / 4.
      if(barCount < 5)
      {
        autoRepeat = true;
        rowSpacing = (short)(menu.innerHeight - 1);
        cursorY2 = (short)(menu.innerTop + 3);
        lineOffset = (short)(rowSpacing / ((6 - barCount) + 1));
        break;
      }
      break;

	case 13: // '\r'
      confirmMode = -1;
      posX = 4;
      panelWidth = 132 - (posX << 1);
      panelHeight = 176 - footerHeight - 8;
      // Since panelHeight is 176 - footerHeight - 8, this always works out to 6 for any footer
      // height.
      posY = 176 - footerHeight - 2 - panelHeight;
      menu.setup(posX, posY, panelWidth, panelHeight, getString(32), 1, 0, (byte)0, 2, true, true);
      menu.setSoftKeys(getString(12), null);
      break;

    case 14: // '\016'
      setText(null, null, getString(14), false);
      recordData = loadRecord(1);
      String s4 = (new StringBuffer()).append(getString(111)).append('\n').toString();
      // Each value line starts with '@' and is followed by a blank line; the four-byte totals here
      // go through formatNumber with string 124 in front.
      s4 = (new StringBuffer()).append(s4).append(String.valueOf('@')).append(getString(124)).append(formatNumber(readBigEndian(recordData, 0, 4))).append('\n').append('\n').toString();
      s4 = (new StringBuffer()).append(s4).append(getString(112)).append('\n').toString();
      s4 = (new StringBuffer()).append(s4).append(String.valueOf('@')).append(Integer.toString((short)readBigEndian(recordData, 4, 2))).append('\n').append('\n').toString();
      s4 = (new StringBuffer()).append(s4).append(getString(113)).append('\n').toString();
      int j1 = 0;
      // The divisor is tested first, so an empty record field shows 0 % in both this line and its
      // complement.
      if((short)readBigEndian(recordData, 4, 2) != 0)
        j1 = ((short)readBigEndian(recordData, 6, 2) * 100) / (short)readBigEndian(recordData, 4, 2);
      s4 = (new StringBuffer()).append(s4).append(String.valueOf('@')).append(Integer.toString(j1)).append(" %\n").append('\n').toString();
      s4 = (new StringBuffer()).append(s4).append(getString(114)).append('\n').toString();
      s4 = (new StringBuffer()).append(s4).append(String.valueOf('@')).append(Integer.toString((short)readBigEndian(recordData, 4, 2) == 0 ? 0 : 100 - j1)).append(" %\n").append('\n').toString();
      s4 = (new StringBuffer()).append(s4).append(getString(115)).append('\n').toString();
      int k1 = 0;
      if((short)readBigEndian(recordData, 10, 2) != 0)
        k1 = ((short)readBigEndian(recordData, 8, 2) * 100) / (short)readBigEndian(recordData, 10, 2);
      s4 = (new StringBuffer()).append(s4).append(String.valueOf('@')).append(Integer.toString(k1)).append(" %\n").append('\n').toString();
      s4 = (new StringBuffer()).append(s4).append(getString(116)).append('\n').toString();
      s4 = (new StringBuffer()).append(s4).append(String.valueOf('@')).append(Integer.toString((short)readBigEndian(recordData, 10, 2) == 0 ? 0 : 100 - k1)).append(" %\n").append('\n').toString();
      s4 = (new StringBuffer()).append(s4).append(getString(117)).append('\n').toString();
      s4 = (new StringBuffer()).append(s4).append(String.valueOf('@')).append(getString(124)).append(formatNumber(readBigEndian(recordData, 12, 4))).append('\n').append('\n').toString();
      s4 = (new StringBuffer()).append(s4).append(getString(118)).append('\n').toString();
      s4 = (new StringBuffer()).append(s4).append(String.valueOf('@')).append(Integer.toString((short)readBigEndian(recordData, 16, 2))).append('\n').append('\n').toString();
      s4 = (new StringBuffer()).append(s4).append(getString(123)).append('\n').toString();
      s4 = (new StringBuffer()).append(s4).append(String.valueOf('@')).append(Integer.toString((short)readBigEndian(recordData, 18, 2))).toString();
      // The bytes are used only to build the text, so the reference is dropped before the panel is
      // set up.
      recordData = null;
      posX = 6;
      panelWidth = (short)(132 - (posX << 1));
      panelHeight = 100;
      posY = (short)(176 - footerHeight - 3 - panelHeight);
      menu.setupText(posX, posY, panelWidth, panelHeight, getString(53), 0, s4, 1, 0, (byte)0, 2, false, true);
      labelPositions[0] = (short)(posX + (panelWidth - textWidth(menu.titleLines[0]) >> 1) - 2 * cornerSprites[2].width);
      labelPositions[1] = (short)(posX + (panelWidth + textWidth(menu.titleLines[0]) >> 1) + cornerSprites[2].width);
      labelPositions[2] = (short)(menu.top + menu.headerOffset + (menu.lineHeight >> 1));
      break;

    case 17: // '\021'
      confirmMode = -1;
      posX = 4;
      panelWidth = 132 - (posX << 1);
      panelHeight = 176 - footerHeight - 8;
      // Same arithmetic as state 13, so posY is again always 6.
      posY = 176 - footerHeight - 2 - panelHeight;
      menu.setup(posX, posY, panelWidth, panelHeight, getString(51), 1, 0, (byte)0, 2, true, true);
      menu.setSoftKeys(getString(34), getString(35));
      break;

    case 30: // '\036'
      posX = 13;
      panelWidth = 106;
      panelHeight = 35;
      // Fixed 106-wide panel starting at 13, lifted 3 above the footer like the other panels.
      posY = 176 - footerHeight - 3 - panelHeight;
      menu.setup(posX, posY, panelWidth, panelHeight, getString(126), 1, 0, (byte)0, 2, true, true);
      setText(getString(34), null, getString(35), false);
      break;

    case 29: // '\035'
      Vector vector4 = new Vector();
      vector4.addElement(getString(31));
      vector4.addElement(getString(30));
      menuLabels = new String[vector4.size()];
      vector4.copyInto(menuLabels);
      vector4.removeAllElements();
      vector4.addElement(new Byte((byte)0));
      vector4.addElement(new Byte((byte)30));
      menuCommands = new Byte[vector4.size()];
      vector4.copyInto(menuCommands);
      vector4.removeAllElements();
      posX = 132 - bgSprites[0].width >> 1;
      posY = 105;
      setOptions(posX, posY, menuLabels, menuCommands);
      setText(getString(10), null, getString(14), false);
      menuLabels = null;
      menuCommands = null;
      break;

    case 27: // '\033'
      posX = 13;
      panelWidth = (short)(132 - (posX << 1));
      // Panel height follows the first background sprite's height, not a fixed value.
      panelHeight = bgSprites[0].height;
      posY = 176 - footerHeight - panelHeight - 3;
      if(menu == null)
        menu = new TextPanel();
      menu.setup(posX, posY, panelWidth, panelHeight, getString(167), 1, 0, (byte)0, 2, true, true);
      menu.setSoftKeys(getString(34), getString(35));
      break;

    case 35: // '#'
      panelWidth = 88;
      panelHeight = 100;
      // (132 - 88) >> 1 = 22 centres the 88-wide panel.
      posX = (short)(132 - panelWidth >> 1);
      posY = (short)(176 - footerHeight - 3 - panelHeight);
      message = (new StringBuffer()).append(Config.secondsRemaining).append(" seconds remaining.").toString();
      menu.setupText(posX, posY, panelWidth, panelHeight, getString(Config.timerTitleId), 0, message, 1, 0, (byte)0, 2, false, true);
      setText(getString(12), null, getString(14), false);
      break;
    }
  }

  /**
   * Passes the URL to the running MIDlet's platformRequest; any exception is printed and not
   * rethrown.
   */
  private void openUrl(String url)
  {
    try
    {
      ((MIDlet)PowerOf10MIDlet.instance).platformRequest(url);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // Runs whether or not the request failed, so the screen always continues as if key event 3 had
    // arrived.
    handleKeyEvent(3);
  }
}
