import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Engine base of the game screen: the loop thread, key state, record slots, resources, text,
 * fonts, animation slots and music. Resource id N is the classpath file "/rN"; record slot N is
 * the record store "sN", which holds one record.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /**
     * Key bits: a game action gives 1 << action (up 2, left 4, right 32, down 64, fire 256), a
     * digit, '*' or '#' gives 1 << (keyCode - 32) ('2' 262144, '5' 2097152, '8' 16777216).
     */
    private static final int KEY_LEFT_SOFT = 134217728;
    private static final int KEY_RIGHT_SOFT = 536870912;
    private static final int KEY_CLEAR = 16;
    // Loop period in ms; GameScreen runs one game tick per 45 ms on top of it.
    private static final int TICK = 45;

    private MIDlet midlet;
    private volatile Thread loopThread;
    private final Object loopLock = new Object();
    private boolean started;
    private boolean paused;
    private int tickTime;

    private int keyState;
    private int pressedKey;
    private int heldKey;

    private String[] texts;
    private Hashtable animations = new Hashtable();
    private boolean[] keptPacks = new boolean[256];
    private int[][][] slotFrames = new int[21][][];
    private int[] slotFrame = new int[21];
    private int[] slotTime = new int[21];
    private boolean[] slotRunning = new boolean[21];
    private Player musicPlayer;

    public static boolean fullRepaint;
    public Image overlay;
    public boolean textScreen;
    public boolean soundEnabled;
    public MidiPlayer midiPlayer;
    public BitmapFont currentFont;
    public BitmapFont font1;
    public BitmapFont font2;
    public BitmapFont font3;

    public BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        font1 = new BitmapFont(0, "font1", midlet);
        font2 = new BitmapFont(0, "font2", midlet);
        font3 = new BitmapFont(0, "font3", midlet);
        currentFont = font2;
        // Text id k is record k of /r0: 3 header bytes, then records that each end in CR LF.
        byte[] data = loadResource(0);
        Vector lines = new Vector();
        for (int pos = 3; pos < data.length; ) {
            int end = pos;
            while (end < data.length && data[end] != 13)
                end++;
            byte[] chunk = new byte[end - pos];
            System.arraycopy(data, pos, chunk, 0, chunk.length);
            lines.addElement(toText(chunk));
            pos = end + 2;
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public abstract void runFrame();

    private boolean ticking;
    private final Runnable tick = new Runnable() {
        public void run() {
            synchronized (loopLock) {
                if (ticking && loopThread != null)
                    runFrame();
                ticking = false;
                loopLock.notifyAll();
            }
            repaint();
        }
    };

    /**
     * GameScreen paces itself inside runFrame and polls the keys there, so the loop only has it
     * called, repaints and starts queued MIDI tracks, once every TICK ms.
     */
    public final void run() {
        Thread current = Thread.currentThread();
        long last = System.currentTimeMillis();
        while (loopThread == current) {
            long start = System.currentTimeMillis();
            tickTime = (int) (start - last);
            last = start;
            // The frame runs on the event thread, between paints and key events, and this loop
            // waits for it. A loop replaced by showNotify ends here, so two loops never run one.
            synchronized (loopLock) {
                if (loopThread != current)
                    break;
                ticking = true;
                Display.getDisplay(midlet).callSerially(tick);
                while (ticking && loopThread == current) {
                    try {
                        loopLock.wait(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
            serviceRepaints();
            if (midiPlayer != null)
                midiPlayer.run();
            long wait = TICK - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Starts the loop unless it runs already, so a second call sends nothing. The first start
     * sends event 0; a resume sends 2 (timing reset and redraw) and 5 (menu music restart).
     */
    public void showNotify() {
        paused = false;
        updateSoundState(false);
        fullRepaint = true;
        if (loopThread == null) {
            if (started) {
                handleAppEvent(2);
                handleAppEvent(5);
            } else {
                handleAppEvent(0);
            }
            started = true;
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    public void hideNotify() {
        boolean running = loopThread != null;
        loopThread = null;
        updateSoundState(true);
        if (midiPlayer != null)
            midiPlayer.stop();
        playMusic(-1);
        if (running)
            handleAppEvent(1);
    }

    public void shutdown(int code) {
        loopThread = null;
        updateSoundState(true);
        if (midiPlayer != null)
            midiPlayer.shutdown();
        playMusic(-1);
    }

    /**
     * Event 3 quits: the loop and sound stop, then Sprite's Runnable calls notifyDestroyed.
     */
    public void handleAppEvent(int ev) {
        if (ev == 3) {
            shutdown(ev);
            Display.getDisplay(midlet).callSerially(new Sprite(midlet));
        }
    }

    public final void requestRepaint() {
        fullRepaint = true;
        repaint();
    }

    // ----- keys -----

    private int keyBit(int keyCode) {
        switch (keyCode) {
        case -6:
            return KEY_LEFT_SOFT;
        case -7:
            return KEY_RIGHT_SOFT;
        case -8:
            return KEY_CLEAR;
        }
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND)
            return 1 << keyCode - 32;
        int action = getGameAction(keyCode);
        return action == 0 ? 0 : 1 << action;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit != 0) {
            pressedKey = bit;
            heldKey = bit;
        }
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        if (keyBit(keyCode) == heldKey)
            heldKey = 0;
    }

    /**
     * A press since the last poll becomes the key state, which then stays while the key is held;
     * a release clears it at the next poll, so a short tap is still seen once.
     */
    public final void pollKeys() {
        if (pressedKey != 0) {
            keyState = pressedKey;
            pressedKey = 0;
        } else if (heldKey == 0) {
            keyState = 0;
        }
    }

    public final int getKeyState() {
        return keyState;
    }

    public final boolean isKeyPressed(int bit) {
        return (keyState & 1 << bit) != 0;
    }

    /**
     * A key still held comes back only with its next press or repeat event.
     */
    public final void resetKeys() {
        keyState = 0;
    }

    // ----- records -----

    /**
     * Returns null when slot id has no record.
     */
    public static byte[] readRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("s" + id, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("s" + id, true);
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the record of slot id, or zeros where it is missing or shorter than the 38 bytes of
     * the statistics record.
     */
    public static byte[] readRecordPadded(int id) {
        byte[] data = readRecord(id);
        if (data == null || data.length < 38) {
            byte[] buffer = new byte[38];
            if (data != null)
                System.arraycopy(data, 0, buffer, 0, data.length);
            data = buffer;
        }
        return data;
    }

    /**
     * Creates the record of slot id with data when it is missing; false only when storing fails.
     */
    public static boolean ensureRecord(int id, byte[] data) {
        if (readRecord(id) != null)
            return true;
        return writeRecord(id, data);
    }

    /**
     * Creates the (empty) record store of slot id if it does not exist yet.
     */
    public static void initRecord(int id) {
        try {
            RecordStore.openRecordStore("s" + id, true).closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void clearData(int id) {
        try {
            RecordStore.deleteRecordStore("s" + id);
        } catch (Exception e) {
        }
    }

    /**
     * Record 11 only probes for free storage, so once ensureRecord has stored it, it is dropped
     * again and the next probe has to store it anew.
     */
    public final void discardRecord(int id) {
        clearData(id);
    }

    // ----- resources -----

    /**
     * Returns a new array each call, so callers may edit it; null when "/r<id>" is missing.
     */
    public final byte[] loadResource(int id) {
        InputStream in = getClass().getResourceAsStream("/r" + id);
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public final Image loadImage(int id) {
        byte[] data = loadResource(id);
        return Image.createImage(data, 0, data.length);
    }

    public final Sprite[] loadSprites(int id) {
        return createSprites(id, null);
    }

    /**
     * Sprite set: u8 count, count x 10 s16 {srcX, srcY, w, h, x, y, marginLeft, marginTop,
     * marginRight, marginBottom}, then the PNG atlas. A palette is 3 header bytes, the new PLTE
     * data and its CRC (see updateChecksum); all but the header replace the PLTE data and CRC.
     */
    public final Sprite[] createSprites(int id, byte[] palette) {
        byte[] data = loadResource(id);
        int count = data[0] & 0xff;
        int png = 1 + count * 20;
        if (palette != null) {
            for (int i = png; i < data.length - 4; i++) {
                if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
                    System.arraycopy(palette, 3, data, i + 4, palette.length - 3);
                    break;
                }
            }
        }
        Image image = Image.createImage(data, png, data.length - png);
        Sprite[] sprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            int off = 1 + i * 20;
            Sprite sprite = new Sprite(image);
            sprite.sourceX = readShort(data, off);
            sprite.sourceY = readShort(data, off + 2);
            sprite.width = readShort(data, off + 4);
            sprite.height = readShort(data, off + 6);
            sprite.x = readShort(data, off + 8);
            sprite.y = readShort(data, off + 10);
            sprite.marginLeft = readShort(data, off + 12);
            sprite.marginTop = readShort(data, off + 14);
            sprite.marginRight = readShort(data, off + 16);
            sprite.marginBottom = readShort(data, off + 18);
            sprites[i] = sprite;
        }
        return sprites;
    }

    /**
     * Writes the PNG CRC-32 of "PLTE" and bytes 3 to length - 4 of the palette into its last 4
     * bytes, big-endian.
     */
    public final void updateChecksum(byte[] palette) {
        int end = palette.length - 4;
        int crc = -1;
        for (int i = 0; i < 4; i++)
            crc = crc(crc, "PLTE".charAt(i));
        for (int i = 3; i < end; i++)
            crc = crc(crc, palette[i]);
        crc = ~crc;
        palette[end] = (byte) (crc >> 24);
        palette[end + 1] = (byte) (crc >> 16);
        palette[end + 2] = (byte) (crc >> 8);
        palette[end + 3] = (byte) crc;
    }

    private static int crc(int crc, int b) {
        crc ^= b & 0xff;
        for (int k = 0; k < 8; k++)
            crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xedb88320 : crc >>> 1;
        return crc;
    }

    /**
     * Animation: u8 count; per animation u8 frames; per frame u16 ms, u8 parts; per part u8
     * sprite index, s16 dx, s16 dy, u8 transform. Kept as int[anim][frame] = {ms, then index, dx,
     * dy, transform per part}.
     */
    private int[][][] animation(int id) {
        int[][][] anim = (int[][][]) animations.get(new Integer(id));
        if (anim == null) {
            byte[] data = loadResource(id);
            int pos = 1;
            anim = new int[data[0] & 0xff][][];
            for (int a = 0; a < anim.length; a++) {
                int[][] frames = anim[a] = new int[data[pos++] & 0xff][];
                for (int f = 0; f < frames.length; f++) {
                    int[] frame = frames[f] = new int[1 + 4 * (data[pos + 2] & 0xff)];
                    frame[0] = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
                    pos += 3;
                    for (int p = 1; p < frame.length; p += 4) {
                        frame[p] = data[pos] & 0xff;
                        frame[p + 1] = readShort(data, pos + 1);
                        frame[p + 2] = readShort(data, pos + 3);
                        frame[p + 3] = data[pos + 5] & 0xff;
                        pos += 6;
                    }
                }
            }
            animations.put(new Integer(id), anim);
        }
        return anim;
    }

    public final void loadAnimation(int id) {
        animation(id);
    }

    /**
     * Keeps the cached animations of pack id >> 8 through releaseResources.
     */
    public final void setPackCached(int id, boolean keep) {
        keptPacks[id >> 8] = keep;
    }

    public final void reserve(int id) {
        setPackCached(id, true);
    }

    /**
     * Drops the cached animations of every pack not kept; running slots keep their own frames.
     */
    public final void releaseResources() {
        Vector ids = new Vector();
        for (Enumeration e = animations.keys(); e.hasMoreElements(); ) {
            Integer key = (Integer) e.nextElement();
            if (!keptPacks[key.intValue() >> 8])
                ids.addElement(key);
        }
        for (int i = 0; i < ids.size(); i++)
            animations.remove(ids.elementAt(i));
        System.gc();
    }

    /**
     * Stops the music started by playMusic; the MidiPlayer tracks play on.
     */
    public final void stopMusic() {
        playMusic(-1);
    }

    public static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    private static short readShort(byte[] b, int off) {
        return (short) ((b[off] & 0xff) << 8 | b[off + 1] & 0xff);
    }

    /**
     * The data is not packed: this is a copy from off to the end.
     */
    public final byte[] unpack(byte[] data, int off) {
        byte[] part = new byte[data.length - off];
        System.arraycopy(data, off, part, 0, part.length);
        return part;
    }

    public static String toText(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    /**
     * Decimal value of the digits of s from index start on; other characters, such as the space
     * of " 7", are skipped.
     */
    public static int parseDigits(String s, int start) {
        int value = 0;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9')
                value = value * 10 + (c - '0');
        }
        return value;
    }

    // ----- text -----

    /**
     * Returns "" for an id past the end of the text table.
     */
    public final String getText(int id) {
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    public final int textWidth(String s) {
        return currentFont.stringWidth(s.toCharArray(), 0, s.length());
    }

    public final int fontHeight() {
        return currentFont.getHeight();
    }

    public final void drawText(Graphics g, String s, int x, int y, int anchor) {
        currentFont.draw(g, s.toCharArray(), 0, s.length(), x, y, anchor);
    }

    // ----- animation slots -----

    /**
     * (Re)starts sequence seq of animation animId in slot, from its first frame.
     */
    public final void startAnimation(int slot, int animId, int seq) {
        slotFrames[slot] = animation(animId)[seq];
        slotFrame[slot] = 0;
        slotTime[slot] = 0;
        slotRunning[slot] = true;
    }

    /**
     * Adds ms to the slot's clock and moves on by the frame durations it covers. A sequence stays
     * on its last frame once that has run out; false from then on, or for a slot never started.
     */
    public final boolean updateAnimation(int slot, int ms) {
        if (!slotRunning[slot])
            return false;
        int[][] frames = slotFrames[slot];
        slotTime[slot] += ms;
        while (slotTime[slot] >= frames[slotFrame[slot]][0]) {
            slotTime[slot] -= frames[slotFrame[slot]][0];
            if (slotFrame[slot] + 1 == frames.length) {
                slotRunning[slot] = false;
                break;
            }
            slotFrame[slot]++;
        }
        return slotRunning[slot];
    }

    /**
     * Milliseconds the last loop iteration took.
     */
    public final int frameTime() {
        return tickTime;
    }

    /**
     * Draws the current frame of slot; nothing for a slot never started.
     */
    public final void drawFrame(Graphics g, Sprite[] set, int slot, int x, int y, int transform) {
        if (slotFrames[slot] != null)
            drawParts(g, set, slotFrames[slot][slotFrame[slot]], x, y, transform);
    }

    /**
     * Draws the first frame of sequence seq of animation animId.
     */
    public final void drawFrame(Graphics g, Sprite[] set, int animId, int seq, int x, int y, int transform) {
        drawParts(g, set, animation(animId)[seq][0], x, y, transform);
    }

    /**
     * The transform applies to the whole frame, like Sprite.draw's: bit 2 mirrors the offsets
     * horizontally, bit 1 vertically.
     */
    private static void drawParts(Graphics g, Sprite[] set, int[] frame, int x, int y, int transform) {
        for (int p = 1; p < frame.length; p += 4) {
            set[frame[p]].draw(g, x + ((transform & 2) != 0 ? -frame[p + 1] : frame[p + 1]),
                    y + ((transform & 1) != 0 ? -frame[p + 2] : frame[p + 2]), frame[p + 3] ^ transform);
        }
    }

    /**
     * Fills out with {left, top, width, height} of the box around frame frame of sequence seq,
     * relative to the draw point; all zero for a frame without parts.
     */
    public final void measureSprites(Sprite[] set, int animId, int seq, int frame, int[] out) {
        int[] parts = animation(animId)[seq][frame];
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        for (int p = 1; p < parts.length; p += 4) {
            Sprite sprite = set[parts[p]];
            int l = parts[p + 1] + ((parts[p + 3] & 2) != 0 ? -(sprite.x + sprite.width) : sprite.x);
            int t = parts[p + 2] + ((parts[p + 3] & 1) != 0 ? -(sprite.y + sprite.height) : sprite.y);
            if (p == 1 || l < left)
                left = l;
            if (p == 1 || t < top)
                top = t;
            if (p == 1 || l + sprite.width > right)
                right = l + sprite.width;
            if (p == 1 || t + sprite.height > bottom)
                bottom = t + sprite.height;
        }
        out[0] = left;
        out[1] = top;
        out[2] = right - left;
        out[3] = bottom - top;
    }

    // ----- sound -----

    /**
     * paused is set by hideNotify and shutdown (pause true) and cleared by showNotify; MidiPlayer
     * passes false before each play, which only refreshes soundEnabled.
     */
    public final void updateSoundState(boolean pause) {
        if (pause)
            paused = true;
        soundEnabled = !paused && isShown();
    }

    /**
     * Stops the current music; an id other than -1 then plays MIDI resource id once, while sound
     * is enabled.
     */
    public final void playMusic(int id) {
        if (musicPlayer != null) {
            try {
                musicPlayer.close();
            } catch (Exception e) {
            }
            musicPlayer = null;
        }
        updateSoundState(false);
        if (id == -1 || !soundEnabled)
            return;
        try {
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(loadResource(id)), "audio/midi");
            musicPlayer.start();
        } catch (Exception e) {
            musicPlayer = null;
        }
    }
}
