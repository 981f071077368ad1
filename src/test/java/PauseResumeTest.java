/*
 * Calls pauseApp and startApp through MicroEmulator's MIDletAccess and watches animPhase,
 * lastFrameTime, menuState and the menu MidiPlayer's pending slot. On the main menu it holds the
 * event thread with a latch so startApp's effects can be read before any frame runs; in a game it
 * checks that pausing opens the pause menu and resuming keeps it there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * pauseApp stops the loop (hideNotify, event 1: the pause menu in a game); startApp restarts it
 * (showNotify, event 2: frame timing; event 5: the menu music).
 */
public class PauseResumeTest {
    @Test
    public void pauseStopsTheLoopAndResumeRestartsIt() throws Exception {
        Emulator.toMainMenu();
        MIDletAccess app = MIDletBridge.getMIDletAccess(PowerOf10MIDlet.instance);
        app.pauseApp();
        Thread.sleep(100); // a frame that had begun ends
        int ticks = Emulator.intField("animPhase");
        Thread.sleep(500);
        assertEquals("no frame runs while paused", ticks, Emulator.intField("animPhase"));
        long resumed = System.currentTimeMillis();
        // Holding the event thread first means pendingTrack still shows the queued menu track 0
        // and lastFrameTime shows startApp's reset, not a later frame's update.
        CountDownLatch hold = holdEventThread();
        app.startApp();
        assertEquals("the menu music is queued again", 0, pendingTrack());
        assertTrue("frame timing restarts", (Long) Emulator.field("lastFrameTime") >= resumed);
        hold.countDown();
        Emulator.waitFor("frames run again", () -> Emulator.intField("animPhase") > ticks);

        // a game: play, the trial page, the contestant message, the contestant page
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("the play entry", () -> Emulator.intField("optionIndex") == 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the trial page", () -> Emulator.intField("menuId") == 35);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the contestant message", () -> Emulator.intField("menuId") == 13);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the contestant page", () -> Emulator.intField("menuId") == 8);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the round intro", () -> Emulator.intField("screenState") == 10 && Emulator.intField("menuState") == 110);
        app.pauseApp();
        assertEquals("pausing a game opens the pause menu", 21, Emulator.intField("menuState"));
        long gameResumed = System.currentTimeMillis();
        app.startApp();
        // A lastFrameTime more than 300 ms past the resume shows frames have run again, so the
        // pause-menu state below is checked while the game loop is live.
        Emulator.waitFor("frames run again", () -> (Long) Emulator.field("lastFrameTime") > gameResumed + 300);
        assertEquals("the game stays in the pause menu", 21, Emulator.intField("menuState"));
    }

    /** Blocks the event thread, which runs the frames, until the latch is counted down. */
    private static CountDownLatch holdEventThread() throws InterruptedException {
        // hold keeps the serial call blocked; held lets this method return only after that call
        // has started, so the event thread is busy from then on.
        CountDownLatch hold = new CountDownLatch(1);
        CountDownLatch held = new CountDownLatch(1);
        Emulator.display.getDisplay().callSerially(() -> {
            held.countDown();
            try {
                hold.await();
            } catch (InterruptedException e) {
                // let the frames run
            }
        });
        held.await();
        return hold;
    }

    /**
     * Reads MidiPlayer's private pendingTrack by reflection from the canvas's soundPlayer.
     */
    private static int pendingTrack() throws Exception {
        Field pending = MidiPlayer.class.getDeclaredField("pendingTrack");
        pending.setAccessible(true);
        return pending.getInt(Emulator.field("soundPlayer"));
    }
}
