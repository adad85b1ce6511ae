package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/** The jobs of the title screen, each driven by the keys a user presses. */
public class TitleJobsTest {
    private MIDlet midlet;
    private Recorder recorder;

    @After
    public void tearDown() throws Exception {
        // As "return to title" does, so that the next new game in this VM starts afresh.
        if (GameView.instance != null && GameView.instance.gameScreen != null && GameData.party != null) {
            GameView.state = 0;
            GameData.resetAll();
        }
        Harness.stop(recorder != null && recorder.destroyed ? null : midlet);
        if (recorder != null) {
            MIDletBridge.setMicroEmulator(recorder.real);
        }
        // Hiding the canvas on the way out sets Main.paused, which a new VM would not carry over.
        Main.paused = false;
        GameConfig.volume = 80;
    }

    @Test
    public void musicQuestionLeftSoftKeyTurnsMusicOn() throws Exception {
        start();
        Harness.press(midlet, Harness.SOFT_LEFT);
        assertTrue(GameConfig.useMusic);
        waitMenu(3);
    }

    @Test
    public void logoScreenStaysUpBeforeTheLoadingScreen() throws Exception {
        GameConfig.volume = 80;
        midlet = Harness.start(Main.class);
        long shown = System.currentTimeMillis();
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameView.state != 9; }
        });
        assertTrue(System.currentTimeMillis() - shown > 1500);
    }

    @Test
    public void musicQuestionRightSoftKeyTurnsMusicOff() throws Exception {
        start();
        Harness.press(midlet, Harness.SOFT_RIGHT);
        assertFalse(GameConfig.useMusic);
        waitMenu(3);
    }

    @Test
    public void keyMapFileAddsItsOkKeyAtStartUp() throws Exception {
        start();
        // -20 is an OK key only in /data/keymap.txt, not in KeyMap's defaults.
        Harness.press(midlet, -20);
        assertTrue(GameConfig.useMusic);
        waitMenu(3);
    }

    @Test
    public void newGameScrollsTheStoryThenPlacesTheHeroInTheFirstScene() throws Exception {
        start();
        toMenu();
        Harness.press(midlet, Harness.OK);
        assertEquals(7, GameView.instance.optionsScreen.state);
        // The white story text needs a dark screen under it.
        assertEquals(0, screenPixel(0, 0) & 0xFFFFFF);
        waitMenu(8);
        // "Press any key", the only thing on the white screen, in the line above the bottom.
        int w = GameView.instance.getWidth(), h = GameView.instance.getHeight();
        Image screen = Image.createImage(w, h);
        GameView.instance.paint(screen.getGraphics());
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        int top = h;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                top = Math.min(top, i / w);
            }
        }
        assertTrue("prompt's top row " + top, top >= h - 2 * ResourceUtils.fontHeight - 1 && top < h - ResourceUtils.fontHeight);
        Harness.press(midlet, Harness.RIGHT);
        waitScene();
        Actor hero = GameData.party[0];
        assertEquals(1, GameData.chapter);
        // The first start point of scene 1 in /bin/sceneChange.txt.
        assertEquals(240, hero.posX);
        assertEquals(400, hero.posY);
        assertTrue(java.util.Arrays.asList(GameView.instance.gameScreen.spriteLayer.objects).contains(hero));
    }

    @Test
    public void emptySlotShowsItsMessageAndLoadsNothing() throws Exception {
        start();
        toMenu();
        Harness.press(midlet, Harness.DOWN);
        Harness.press(midlet, Harness.OK);
        Harness.press(midlet, Harness.OK);
        assertTrue(GameView.instance.textVisible);
        assertEquals(10, GameView.instance.optionsScreen.state);
        assertEquals(3, GameView.state);
        assertNull(GameView.instance.gameScreen);
    }

    @Test
    public void helpAndAboutShowTheTextOfTheAboutFile() throws Exception {
        start();
        toMenu();
        Harness.press(midlet, Harness.DOWN);
        Harness.press(midlet, Harness.DOWN);
        Harness.press(midlet, Harness.OK);
        assertEquals(4, GameView.instance.optionsScreen.state);
        Field help = MainMenu.class.getDeclaredField("helpText");
        help.setAccessible(true);
        assertTrue(((String) help.get(GameView.instance.optionsScreen)).indexOf("\u65b9\u5411\u952e") >= 0);
        Harness.press(midlet, Harness.SOFT_RIGHT);
        Harness.press(midlet, Harness.DOWN);
        Harness.press(midlet, Harness.DOWN);
        Harness.press(midlet, Harness.OK);
        assertEquals(9, GameView.instance.optionsScreen.state);
        assertTrue(MainMenu.aboutText.indexOf("\u7248\u672c1.0.0") >= 0);
    }

    @Test
    public void volumeDownToZeroTurnsMusicOffAndUpAgainOn() throws Exception {
        start();
        toMenu();
        for (int i = 0; i < 3; i++) {
            Harness.press(midlet, Harness.DOWN);
        }
        Harness.press(midlet, Harness.OK);
        assertEquals(5, GameView.instance.optionsScreen.state);
        Harness.press(midlet, Harness.LEFT);
        assertEquals(70, GameConfig.volume);
        for (int i = 0; i < 9; i++) {
            Harness.press(midlet, Harness.LEFT);
        }
        assertEquals(0, GameConfig.volume);
        assertFalse(GameConfig.useMusic);
        Harness.press(midlet, Harness.RIGHT);
        assertEquals(10, GameConfig.volume);
        assertTrue(GameConfig.useMusic);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start();
        toMenu();
        // Up from the first entry wraps to the last one, exit.
        Harness.press(midlet, Harness.UP);
        pressEndingKey(Harness.OK);
    }

    @Test
    public void pauseShowsTheResumePromptAndOnlyOkResumes() throws Exception {
        start();
        toMenu();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(Main.paused);
        // As MicroEmulator does on restoring its window, with the canvas still the display's current.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Harness.flush(midlet);
        waitView(7);
        Harness.press(midlet, Harness.DOWN);
        assertEquals(7, GameView.state);
        Harness.press(midlet, Harness.OK);
        assertEquals(3, GameView.state);
        // The loop paints again.
        final int frame = GameView.instance.frameCounter;
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameView.instance.frameCounter != frame; }
        });
    }

    @Test
    public void extraLinkEntryOpensTheConfiguredUrlAndExits() throws Exception {
        start();
        // The entry and its URL are settings of /bin/sms.txt, which the shipped file leaves out.
        ExtraLinks.addMenu = "\u66f4\u591a\u6e38\u620f";
        ExtraLinks.addMenuLink = "http://localhost/more";
        toMenu();
        Harness.press(midlet, Harness.UP);
        pressEndingKey(Harness.OK);
        assertEquals("http://localhost/more", recorder.url);
    }

    /** Starts the MIDlet as after a fresh launch (statics as a new VM has them), up to the music question. */
    private void start() throws Exception {
        GameConfig.volume = 80;
        midlet = Harness.start(Main.class);
        recorder = new Recorder(MIDletBridge.getMicroEmulator());
        MIDletBridge.setMicroEmulator(recorder);
        waitView(1);
    }

    /** Presses a key that ends the MIDlet, so there is no event queue left to flush afterwards. */
    private void pressEndingKey(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return recorder.destroyed; }
        });
        // The emulator shows its launcher again; let that hide the canvas before the next start.
        Harness.flush(recorder.real.getLauncher());
    }

    private void toMenu() throws Exception {
        Harness.press(midlet, Harness.OK);
        waitMenu(3);
    }

    private static int screenPixel(int x, int y) {
        Image screen = Image.createImage(GameView.instance.getWidth(), GameView.instance.getHeight());
        GameView.instance.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    private static void waitView(final int state) throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameView.state == state; }
        });
    }

    private static void waitMenu(final int state) throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameView.state == 3 && GameView.instance.optionsScreen != null
                        && GameView.instance.optionsScreen.state == state;
            }
        });
    }

    private static void waitScene() throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameView.state == 5 && GameView.instance.gameScreen != null
                        && GameView.instance.gameScreen.mode == 2;
            }
        });
    }

    /** The emulator as the MIDlet sees it, noting platform requests and the MIDlet's end. */
    private static final class Recorder implements MicroEmulator {
        final MicroEmulator real;
        String url;
        volatile boolean destroyed;

        Recorder(MicroEmulator real) { this.real = real; }

        public RecordStoreManager getRecordStoreManager() { return real.getRecordStoreManager(); }
        public Launcher getLauncher() { return real.getLauncher(); }
        public String getAppProperty(String key) { return real.getAppProperty(key); }
        public InputStream getResourceAsStream(String name) { return real.getResourceAsStream(name); }
        public void notifyDestroyed(MIDletContext context) { real.notifyDestroyed(context); destroyed = true; }
        public void destroyMIDletContext(MIDletContext context) { real.destroyMIDletContext(context); }
        public int checkPermission(String permission) { return real.checkPermission(permission); }
        public boolean platformRequest(String url) { this.url = url; return real.platformRequest(url); }
    }
}
