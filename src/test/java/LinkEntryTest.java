/*
 * Wraps the emulator's MicroEmulator in a recording proxy, chooses main-menu entry 34 and checks
 * that exactly one platformRequest carried the buy URL before the MIDlet was destroyed.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** A main-menu link entry hands its URL to platformRequest and then quits. */
public class LinkEntryTest {
    @Test
    public void buyEntryOpensTheBuyUrl() throws Exception {
        Emulator.toMainMenu();
        List<Object> requests = new ArrayList<Object>();
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Records only platformRequest arguments and forwards every call to the original host, so
        // the emulator keeps working behind the proxy.
        InvocationHandler recorder = (proxy, method, args) -> {
            if (method.getName().equals("platformRequest")) {
                requests.add(args[0]);
            }
            return method.invoke(host, args);
        };
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                MicroEmulator.class.getClassLoader(), new Class<?>[] {MicroEmulator.class}, recorder));

        Emulator.choose(34);
        Emulator.waitFor("the MIDlet quits", () -> Emulator.destroyed(PowerOf10MIDlet.instance));
        // A single request shows the entry calls platformRequest once before quitting.
        assertEquals(1, requests.size());
        assertEquals("http://127.0.0.1:8080/buy", requests.get(0));
    }
}
