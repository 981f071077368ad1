/*
 * MidiPlayer keeps MIDI byte arrays in numbered slots, and play only records which slot should
 * start next. Whatever thread executes run then builds a Player from that slot's bytes, sets its
 * volume, attaches the looping listener where allowed, and starts it. The instance lock guards all
 * shared state, such as pendingTrack and currentTrack, and stop resets both to -1. Starts are
 * throttled across all instances by the static lastStartTime.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// MIDI player with loop support
public final class MidiPlayer implements Runnable {

    private LoopingPlayerListener loopListener;
    private boolean listenerAttached;

    private byte[][] trackData;
    private int volume;
    private int[] loopCounts;
    private int pendingTrack;
    private volatile boolean closed;
    private int[] priorities;
    private int currentTrack;
    private int trackCount;
    private BaseCanvas source;
    /**
     * Static, so the 500 ms gap that play enforces after a start applies across all instances.
     */
    private static long lastStartTime;
    private Player player;

    public final synchronized void shutdown() {
        if (!closed) {
            closed = true;
            // Passing -1 releases every slot, stopping any current or pending track on the way.
            unload(-1);
        }
    }

    private boolean canPlay() {
        // Refreshes the canvas sound state first, so sound that was just disabled blocks both
        // queueing and starting.
        source.updateSoundState(false);
        return !closed && source.soundEnabled;
    }

    public final synchronized void run() {
        if (canPlay()) {
            // Copied to a local because the stop call below resets pendingTrack to -1.
            int track = pendingTrack;
            if (track >= 0) {
                stop();
                pendingTrack = -1;
                try {
                    player = Manager.createPlayer(new ByteArrayInputStream(trackData[track]), "audio/midi");
                    player.realize();
                    player.prefetch();
                    // Only tracks 0 and 1 with a loop count of -1 repeat endlessly
                    if (loopCounts[track] == -1 && (track == 0 || track == 1)) {
                        if (loopListener == null)
                            loopListener = new LoopingPlayerListener(this);
                        player.addPlayerListener(loopListener);
                        listenerAttached = true;
                    } else if (listenerAttached) {
                        player.removePlayerListener(loopListener);
                        loopListener = null;
                        listenerAttached = false;
                    }
                    VolumeControl volumeControl;
                    if ((volumeControl = (VolumeControl) player.getControl("VolumeControl")) != null)
                        volumeControl.setLevel(volume);
                    player.start();
                    Thread.sleep(50L);
                    lastStartTime = System.currentTimeMillis();
                } catch (Throwable throwable) {
                    // On any failure currentTrack stays -1, because stop already reset it.
                    return;
                }
                currentTrack = track;
            }
        }
    }

    public final synchronized void load(int slot, int resourceId, int loopCount, int extra) {
        if (!closed) {
            // Reloading an occupied slot first unloads it, which stops that slot if it is current
            // or pending.
            if (trackData[slot] != null)
                unload(slot);
            loopCounts[slot] = loopCount;
            priorities[slot] = 0;
            try {
                byte data[] = source.loadResource(resourceId);
                System.gc();
                trackData[slot] = data;
            } catch (Throwable throwable) {
                return;
            }
        }
    }

    public final synchronized void unload(int slot) {
        // -1 means every slot from 0 to trackCount-1.
        if (slot == -1) {
            for (int index = 0; index < trackCount; index++)
                unload(index);
            return;
        }
        if (currentTrack == slot || pendingTrack == slot)
            stop();
        if (trackData[slot] != null) {
            trackData[slot] = null;
            System.gc();
        }
    }

    /**
     * Only queues a slot, and the next run() creates and starts the player.
     */
    public final synchronized void play(int slot) {
        // With equal priorities a later call replaces the queued slot. A pending slot with
        // priority 2 blocks a request for priority 1. Requests within 500 ms of the last start are
        // ignored.
        if (canPlay() && trackData[slot] != null && (pendingTrack < 0 || priorities[pendingTrack] <= priorities[slot])
                && System.currentTimeMillis() - lastStartTime >= 500L) {
            // A started track with a higher priority than the requested slot is not interrupted.
            if (player != null && player.getState() == Player.STARTED && priorities[currentTrack] > priorities[slot])
                return;
            pendingTrack = slot;
        }
    }

    public final synchronized void stop() {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED)
                    player.stop();
                player.close();
            } catch (Throwable throwable) {
            }
            player = null;
        }
        pendingTrack = -1;
        currentTrack = -1;
    }

    public MidiPlayer(BaseCanvas source, int trackCount) {
        trackData = new byte[7][];
        volume = 20;
        this.source = source;
        pendingTrack = -1;
        currentTrack = -1;
        this.trackCount = trackCount;
        loopCounts = new int[trackCount];
        priorities = new int[trackCount];
        // Registers itself on the canvas, which also supplies the resources and sound state.
        source.midiPlayer = this;
    }
}
