import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Restarts a player when it reaches the end of its media or stops, so the track loops
final class LoopingPlayerListener implements PlayerListener {
    LoopingPlayerListener(MidiPlayer owner) {}

    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
                // Restart and rewind failures are swallowed, which leaves the player idle rather
                // than breaking the callback.
                player.start();
                player.setMediaTime(0L);
            }
        } catch (Exception exception) {
        }
    }
}
