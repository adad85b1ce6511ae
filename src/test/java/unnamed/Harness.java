/*
 * Runs the game's MIDlet headlessly in MicroEmulator, so tests can drive it with key presses and
 * poll its static state. init builds the emulator context once per JVM. Each later call only
 * empties the in-memory record stores, so every start sees no saved data. press injects key events
 * and then calls flush, which blocks until the event queue has run them. waitFor polls a Condition
 * from the test thread until the game's own thread reaches a state. stop destroys the MIDlet and
 * points the bridge back at the launcher for the next start.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The headless MicroEmulator set up once per JVM: lcdui images and fonts, RMS in
 * memory, and the MIDlet started in the test's own class loader.
 */
final class Harness {
    /**
     * Key codes handed straight to keyPressed; KeyMap turns them into game codes, for example OK
     * (-5) into 8.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    /**
     * Kept so that later init calls can wipe every record store instead of rebuilding the
     * emulator.
     */
    private static MemoryRecordStoreManager stores;
    /**
     * Non-null once the emulator has been built; init checks it to choose between a full setup and
     * a plain wipe.
     */
    private static Common common;

    static synchronized void init() {
        if (common != null) {
            stores.deleteStores();
            return;
        }
        // Uses the no-UI display with J2SE input and fonts, and reads resources from the test
        // class path. platformRequest answers false, so no URL is ever opened.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Harness.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        stores = new MemoryRecordStoreManager();
        common.setRecordStoreManager(stores);
        // An empty parameter list and the default device entry, built as a J2SEDevice.
        common.initParams(new ArrayList(), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        MIDletBridge.setCurrentMIDlet(common.getLauncher());
    }

    /** Starts a MIDlet as the emulator does. */
    static MIDlet start(Class midletClass) throws Exception {
        init();
        Main.paused = false;
        // Binds a fresh MIDletContext to this thread while the MIDlet is constructed and started,
        // then unbinds it.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDlet midlet = (MIDlet) midletClass.newInstance();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        MIDletBridge.setThreadMIDletContext(null);
        return midlet;
    }

    /**
     * Starts the game as a player does: music off, "new game", past the story scroll, until the
     * hero stands in the town with no script, transition or battle running.
     */
    static MIDlet newGame() throws Exception {
        MIDlet m = start(Main.class);
        waitFor(new Condition() {
            public boolean holds() { return GameView.state == 1; }
        });
        // Title screen (state 1) first, then OK on options state 3.
        press(m, SOFT_RIGHT);
        waitFor(new Condition() {
            public boolean holds() { return GameView.state == 3 && GameView.instance.optionsScreen != null && GameView.instance.optionsScreen.state == 3; }
        });
        press(m, OK);
        waitFor(new Condition() {
            public boolean holds() { return GameView.state == 5 || GameView.instance.optionsScreen.state == 8; }
        });
        // The story scroll (options state 8) needs one more OK; if the map (state 5) came up at
        // once, none is pressed.
        if (GameView.state != 5) {
            press(m, OK);
        }
        waitFor(new Condition() {
            public boolean holds() {
                GameScreen gs = GameView.instance.gameScreen;
                return GameView.state == 5 && gs != null && gs.mode == 2 && gs.subState == 0 && gs.battle == null
                        && GameData.party != null && GameData.party[0] != null && gs.cameraSettled
                        && gs.script != null && !gs.script.running && (gs.transition == null || !gs.transition.isRunning());
            }
        });
        return m;
    }

    /** Presses and releases a key (MIDP key code), then waits until the event queue has run it. */
    static void press(MIDlet midlet, int keyCode) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Sent back to back, so no frame sees the key held; MapJobsTest holds keys by calling
        // keyPressed alone.
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
        flush(midlet);
    }

    /** Waits up to 10 s for the game's own thread to reach a state. */
    static void waitFor(Condition condition) throws Exception {
        // The condition is checked before the first sleep, so one that already holds returns at
        // once. After 10 s the test fails with AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void stop(MIDlet midlet) throws Exception {
        if (midlet != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        // Runs even when midlet is null, so the launcher is the current MIDlet again before the
        // next start.
        MIDletBridge.setCurrentMIDlet(common.getLauncher());
        // Destroying the MIDlet hides its canvas, which marks the game paused for the next start.
        Main.paused = false;
    }

    static void flush(MIDlet midlet) throws Exception {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        // The lock is taken before callSerially, so the runnable's notifyAll cannot come before
        // this thread waits. ran[0] covers wake-ups that come early or are lost. After 5 s it
        // returns without any error.
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
    }
}
