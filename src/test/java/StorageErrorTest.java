import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Storage error screen 15: a record the program cannot write shows it, and its key ends the MIDlet. */
public class StorageErrorTest {
    @Test
    public void aFullRecordStoreShowsTheErrorAndItsKeyEndsTheMidlet() throws Exception {
        Emulator.start();
        Emulator.waitFor("the theme list", () -> Emulator.intField("screenState") == 3);
        // from here on the emulator's record store has no room left
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        // the first entry is the theme already set, so nothing is written until the main menu
        // probes for free storage with record 11
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the sound prompt", () -> Emulator.intField("screenState") == 27);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the storage error", () -> Emulator.intField("screenState") == 15);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the MIDlet ends", () -> Emulator.destroyed(PowerOf10MIDlet.instance));
    }
}
