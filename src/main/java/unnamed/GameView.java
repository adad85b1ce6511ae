/*
 * Runs the game's full-screen canvas. A background thread repaints it about every 16 ms, and paint
 * picks what to draw from the static state byte: it hands off to the loading, menu or game screen,
 * or draws simple black screens itself. Key and pointer input is mapped through KeyMap, tracked in
 * a held-key buffer and routed by the same state byte, with an open dialog taking keys first. A
 * queue of timed messages and the dialog are drawn on top of every state except 7. Hiding the
 * canvas records the state, showing it again switches to state 7, and OK there restores the saved
 * state. paint and handleKey both synchronize on the view, so input never runs in the middle of a
 * frame.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameView
        extends Canvas
        implements Runnable {
    /**
     * The most recently built view; set in the constructor and used throughout paint and
     * hideNotify to reach the screens.
     */
    static GameView instance;
    /**
     * Incremented at the end of every paint and reset to 0 on reaching 127, so it stays in 0..126;
     * it drives frameInterval and the blinkPhase toggle.
     */
    short frameCounter;
    /**
     * Loop condition of run; stop clears it and the thread exits after its current iteration or 2
     * s pause.
     */
    private boolean running;
    /**
     * While true, run sleeps 2 s per pass instead of repainting.
     */
    boolean paused;
    private long frameStartTime;
    private long frameEndTime;
    private long nowTime;
    /**
     * 1000 divided by the last frame's length in ms, sleep included; a 20 ms frame gives 50. Shown
     * only in the debug overlay.
     */
    private long fps;
    /**
     * Target frame length in ms; a frame that finishes early sleeps for the rest.
     */
    private short frameDelay;
    /**
     * Together with the thread null check, keeps start from launching a second loop; both are
     * reset when run returns.
     */
    private boolean threadStarted;
    private Thread thread = null;
    /**
     * 0 means the timed-screen clock in shownLongEnough is not running.
     */
    private long stateEnterTime;
    /**
     * Selects what paint draws and where keys go: 0 black, 1 the yes/no screen that sets
     * GameConfig.useMusic, 2 loading screen, 3 menu, 5 game, 6 exit screen where any key quits, 7
     * resume prompt, 8 and 9 timed screens.
     */
    static byte state;
    /**
     * State restored when OK is pressed on state 7; hideNotify never stores 7 here, so resuming
     * cannot land back on the prompt.
     */
    static byte lastState;
    LoadingScreen2 menuScreen;
    MainMenu optionsScreen;
    GameScreen gameScreen;
    /**
     * Mapped codes of keys currently held, each at most once; added on press, removed on release,
     * dropped on resume.
     */
    int[] keyBuffer;
    /**
     * Cached screen size, updated by sizeChanged and returned by the getWidth and getHeight
     * overrides.
     */
    short width;
    short height;
    static Random random;
    /**
     * Created on the first showDialog and reused afterwards; while dialogShowing is set it is
     * drawn on top and receives keys.
     */
    MessageDialog dialog;
    boolean dialogShowing;
    /**
     * Both logos are loaded on the first state-9 frame and released when that screen's time runs
     * out.
     */
    private Image logoImage;
    private Image nameLogoImage;
    /**
     * Parallel to textLines: the wrap width in pixels of each queued message. Index 0 is the one
     * on screen.
     */
    private short[] textWidths;
    private String[] textLines;
    boolean textVisible;
    private long textStartTime;
    private Sprite2 pendingText;
    /**
     * While true, keyPressed swallows every key except on state 7. It is set by showMessage and
     * cleared when the queue empties or clearText runs.
     */
    private boolean textPending;
    /**
     * While true, the front message is not timed out.
     */
    private boolean textDone;
    /**
     * The front message wrapped to its width. It is built on one frame, drawn from the next, and
     * reset when the message expires.
     */
    private String[] wrappedLines;
    /**
     * Flips between 0 and 3 on every frame where frameCounter is a multiple of 4.
     */
    byte blinkPhase;
    /**
     * The dialog and messages are drawn only on frames where frameCounter is divisible by this; 1
     * draws them every frame.
     */
    byte frameInterval = 1;
    /**
     * Toggled by raw key code 48 whatever the config says.
     */
    public static boolean debugEnabled;

    protected GameView() {
        this.setFullScreenMode(true);
        instance = this;
        this.frameDelay = 16;
        this.running = false;
        this.paused = false;
        // One Random is shared by all views and seeded from the clock only once.
        if (random == null) {
            random = new Random();
            random.setSeed(System.currentTimeMillis());
        }
        // Read from super because the overridden getWidth returns this field, which is still 0 at
        // this point.
        this.width = (short) super.getWidth();
        this.height = (short) super.getHeight();
    }

    /**
     * Stores the new size and forces an immediate repaint so the next frame lays out with it.
     */
    public final void sizeChanged(int width, int height) {
        this.width = (short) width;
        this.height = (short) height;
        this.repaint();
        this.serviceRepaints();
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * If stop was called but the old thread is still in its 2 s sleep, setting running again keeps
     * that same thread looping and no second thread is started.
     */
    public final void start() {
        this.running = true;
        if (this.thread == null && !this.threadStarted) {
            this.thread = new Thread(this);
            this.thread.start();
            this.threadStarted = true;
        }
    }

    public final void stop() {
        this.running = false;
    }

    protected final void hideNotify() {
        // Stay active while one of the game screen's sub views is in state 3
        if (state == 5 && GameView.instance.gameScreen != null && GameView.instance.gameScreen.mode == 2
                && (GameView.instance.gameScreen.shopScreen != null && GameView.instance.gameScreen.shopScreen.state == 3 || GameView.instance.gameScreen.unusedView != null && GameView.instance.gameScreen.unusedView.state == 3)) {
            return;
        }
        // Only the first hide records anything; a second hide before the resume does not overwrite
        // lastState or stop the music again.
        if (!Main.paused) {
            Main.paused = true;
            if (state != 7) {
                lastState = state;
            }
            Main.instance.stopMusic();
        }
        this.paused = true;
    }

    /**
     * After a real pause, pending messages are dropped and the resume prompt (state 7) is shown.
     * Keys held at hide time are forgotten so none stays pressed.
     */
    protected final void showNotify() {
        if (Main.paused) {
            this.clearText();
            Main.paused = false;
            state = 7;
        }
        this.paused = false;
        this.keyBuffer = null;
    }

    protected final void keyPressed(int keyCode) {
        // Raw device code, checked before mapping.
        if (keyCode == 48) {
            debugEnabled = !debugEnabled;
        }
        // Debug keys (only with the config's alowDebug) that change money, stats and the paid flight
        if (GameConfig.allowDebug && keyCode == 49) {
            GameData.money = 10000000;
            GameData.party[0].baseStats[3] += 500;
            GameData.party[0].baseStats[4] += 500;
            GameData.party[0].baseStats[5] += 500;
            GameData.party[0].baseStats[6] += 500;
            GameData.party[0].baseStats[7] += 300;
            GameData.party[0].baseStats[8] += 300;
            GameData.party[0].baseStats[9] += 100;
            GameData.party[0].baseStats[10] += 100;
        }
        if (GameConfig.allowDebug && keyCode == 35) {
            GameData.money = 10000000;
            GameData.party[0].baseStats[9] = 1;
            GameData.party[0].baseStats[10] = 1;
            GameData.party[0].baseStats[3] = 100;
            GameData.party[0].baseStats[4] = 100;
            GameData.party[0].baseStats[5] = 100;
            GameData.party[0].baseStats[6] = 100;
            GameData.party[0].baseStats[7] = 10;
            GameData.party[0].baseStats[8] = 10;
        }
        if (GameConfig.allowDebug && keyCode == 42) {
            GameData.money = 10000000;
            GameData.party[0].baseStats[3] = 99999;
            GameData.party[0].baseStats[4] = 99999;
            GameData.party[0].baseStats[5] = 99999;
            GameData.party[0].baseStats[6] = 99999;
            GameData.party[0].baseStats[7] = 19999;
            GameData.party[0].baseStats[8] = 19999;
        }
        if (GameConfig.allowDebug && keyCode == 57) {
            ShopScreen.swordFlightLevel = 1;
        }
        // On the resume prompt the message block is lifted so OK can get through.
        if (state == 7) {
            this.textPending = false;
        }
        if (this.textPending) {
            return;
        }
        int keyIndex = 0;
        this.handleKey(KeyMap.mapKeyCode(keyCode));
    }

    /**
     * Takes codes that are already mapped, from keyPressed or from a touch hit. A repeated press
     * is not added twice, so one release clears it.
     */
    private void handleKey(int keyCode) {
        if (!ResourceUtils.containsInt(this.keyBuffer, keyCode)) {
            this.keyBuffer = ResourceUtils.appendInt(this.keyBuffer, keyCode);
        }
        // Mapped 42 is the star key, which flips GameConfig.debug and so the memory and FPS
        // overlay.
        if (GameConfig.allowDebug && keyCode == 42) {
            GameConfig.debug = !GameConfig.debug;
        }
        synchronized (this) {
            // An open dialog takes every key first, except on the resume prompt.
            if (this.dialogShowing && this.dialog != null && state != 7) {
                this.dialog.onKey(keyCode);
                return;
            }
            if (state == 2) {
                // On the loading screen keys act only when debug is allowed, skipping ahead to the
                // sound screen or the menu depending on playMusic.
                if (this.menuScreen != null && GameConfig.allowDebug) {
                    if (GameConfig.playMusic) {
                        Main.instance.showSoundSet();
                    } else {
                        Main.instance.showMenu();
                    }
                }
            } else if (state == 3) {
                if (this.optionsScreen != null) {
                    this.optionsScreen.handleKey(keyCode);
                }
            } else if (state == 5) {
                if (this.gameScreen != null) {
                    this.gameScreen.onKey(keyCode);
                }
            } else if (state == 1) {
                // OK (8) or soft-left turns music on, soft-right turns it off; both then open the
                // menu, and any other key is ignored. For example, raw -6 maps to 998, which
                // equals softLeftCode, so music is turned on.
                if (keyCode != 8 && keyCode != KeyMap.softLeftCode) {
                    if (keyCode == KeyMap.softRightCode) {
                        GameConfig.useMusic = false;
                        Main.instance.showMenu();
                    }
                } else {
                    GameConfig.useMusic = true;
                    Main.instance.showMenu();
                }
            } else if (state == 6) {
                // Any key on this screen quits; a refused destroy is only printed.
                try {
                    Main.instance.destroyApp(true);
                }
                catch (MIDletStateChangeException ex) {
                    ex.printStackTrace();
                }
            } else if (state == 7) {
                // Only OK resumes: it restarts the current music, returns to the saved state and
                // drops held keys.
                switch (keyCode) {
                    case 8: {
                        Main.instance.playMusic(Main.currentMusic, Main.musicVolume, GameConfig.volume);
                        state = lastState;
                        this.keyBuffer = null;
                    }
                }
            }
            return;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Mapped the same way as presses so the code matches the one stored in keyBuffer.
        int mapped = KeyMap.mapKeyCode(keyCode);
        if (ResourceUtils.containsInt(this.keyBuffer, mapped)) {
            this.keyBuffer = ResourceUtils.removeFirstInt(this.keyBuffer, mapped);
        }
    }

    /**
     * The game screen gets the raw coordinates first. The touch is then tested against the
     * on-screen key rectangles, where 0 means no key was hit, and a hit goes through handleKey
     * like a key press.
     */
    public final void pointerPressed(int x, int y) {
        if (state == 5 && this.gameScreen != null) {
            this.gameScreen.onPointerPressed(x, y);
        }
        short key = Drawing.hitTest(x, y);
        if (key == 0) {
            return;
        }
        this.handleKey(key);
    }

    public final void pointerDragged(int x, int y) {
        if (state == 5 && this.gameScreen != null) {
            this.gameScreen.updateDragStart(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        if (state == 5 && this.gameScreen != null) {
            this.gameScreen.logDragRect(x, y);
        }
    }

    /**
     * Example: if a frame paints in 6 ms with frameDelay 16, the loop sleeps 10 ms, and fps
     * becomes 1000/16 = 62 by integer division.
     */
    public final void run() {
        while (this.running) {
            if (!this.paused) {
                this.frameStartTime = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                this.frameEndTime = System.currentTimeMillis();
                if (this.frameEndTime - this.frameStartTime < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - (this.frameEndTime - this.frameStartTime));
                    }
                    catch (InterruptedException interruptedException) {}
                }
                this.nowTime = System.currentTimeMillis();
                // Skips the division when the clock has not advanced, which would divide by zero.
                if (this.nowTime > this.frameStartTime) {
                    this.fps = 1000 / (this.nowTime - this.frameStartTime);
                }
                continue;
            }
            try {
                Thread.sleep(2000L);
            }
            catch (InterruptedException interruptedException) {}
        }
        // Lets a later start launch a fresh thread.
        this.thread = null;
        this.threadStarted = false;
    }

    /**
     * Queues the text at its natural one-line width and blocks keys while it shows.
     */
    public final void showText(String text, boolean beginMusic) {
        this.showMessage(text, true, false, ResourceUtils.defaultFont.stringWidth(text));
    }

    public final void showMessage(String text, boolean showText, boolean clear, int width) {
        // The blocking flag applies to the whole queue, so the last caller's value wins.
        this.textPending = showText;
        this.textLines = ResourceUtils.appendString(this.textLines, text);
        this.textWidths = ResourceUtils.appendShort(this.textWidths, width);
        this.textDone = false;
        // The 800 ms clock starts only when nothing was showing; a message queued behind another
        // waits for the earlier ones to expire.
        if (!this.textVisible) {
            this.textVisible = true;
            this.textStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Empties the message queue and stops swallowing keys.
     */
    public final void clearText() {
        this.textPending = false;
        this.textVisible = false;
        this.textDone = false;
        this.textLines = null;
        this.pendingText = null;
        this.textWidths = null;
        this.wrappedLines = null;
    }

    /**
     * True once the current timed screen (states 8 and 9) has been painted for 1.8 s. The clock
     * starts on its first frame and is cleared when it runs out, ready for the next screen.
     */
    private boolean shownLongEnough() {
        if (this.stateEnterTime == 0) {
            this.stateEnterTime = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - this.stateEnterTime > 1800) {
            this.stateEnterTime = 0;
            return true;
        }
        return false;
    }

    protected final void paint(Graphics g) {
        synchronized (this) {
            g.setFont(ResourceUtils.defaultFont);
            if (state == 2) {
                if (this.menuScreen != null) {
                    this.menuScreen.draw(g);
                }
            } else if (state == 3) {
                if (this.optionsScreen != null) {
                    this.optionsScreen.paint(g);
                }
            } else if (state == 5) {
                if (this.gameScreen != null) {
                    // Errors from the game screen are printed and swallowed so the overlays,
                    // counters and loop still run.
                    try {
                        this.gameScreen.render(g);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            } else if (state == 0) {
                g.setColor(0);
                g.fillRect(0, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
            } else if (state == 1) {
                g.setColor(0);
                g.fillRect(0, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
                // Draws four centred lines with bottom anchors (33 is HCENTER|BOTTOM), then two
                // soft-key labels in the bottom corners.
                ResourceUtils.drawOutlinedString(g, "\u66f4\u591a\uff22\uff34\u6e38\u620f\u8bf7\u767b\u5f55", GameView.instance.getWidth() / 2, GameView.instance.getHeight() / 2 - 100, 62580, 0, 33);
                g.setColor(62580);
                ResourceUtils.drawOutlinedString(g, "games.example", GameView.instance.getWidth() / 2, GameView.instance.getHeight() / 2 - 60, 16599999, 0, 33);
                g.setColor(16599999);
                ResourceUtils.drawOutlinedString(g, "sampleuser\u4fee\u6539", GameView.instance.getWidth() / 2, GameView.instance.getHeight() / 2, 62580, 0, 33);
                g.setColor(62580);
                ResourceUtils.drawOutlinedString(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", GameView.instance.getWidth() / 2, GameView.instance.getHeight() / 2 + 100, 16776960, 0, 33);
                g.setColor(16776960);
                // These models have their soft keys the other way round
                if (GameConfig.deviceModel.equals("E2") || GameConfig.deviceModel.equals("E398") || GameConfig.deviceModel.equals("L7") || GameConfig.deviceModel.equals("L6") || GameConfig.deviceModel.equals("K1") || GameConfig.deviceModel.equals("V8") || GameConfig.deviceModel.equals("V600")) {
                    g.drawString("\u662f", GameView.instance.getWidth() - 1, GameView.instance.getHeight() - 1, 40);
                    g.drawString("\u5426", 1, GameView.instance.getHeight() - 1, 36);
                } else {
                    g.drawString("\u5426", GameView.instance.getWidth() - 1, GameView.instance.getHeight() - 1, 40);
                    g.drawString("\u662f", 1, GameView.instance.getHeight() - 1, 36);
                }
                // Touch targets for the two bottom corners, each as wide as one label and one font
                // line high, used by Drawing.hitTest.
                if (GameConfig.touchScreen) {
                    Drawing.softLeftRect = new int[]{1, GameView.instance.getHeight() - 1 - ResourceUtils.fontHeight, ResourceUtils.defaultFont.stringWidth("\u662f"), ResourceUtils.fontHeight};
                    Drawing.softRightRect = new int[]{GameView.instance.getWidth() - 1 - ResourceUtils.defaultFont.stringWidth("\u662f"), GameView.instance.getHeight() - 1 - ResourceUtils.fontHeight, ResourceUtils.defaultFont.stringWidth("\u662f"), ResourceUtils.fontHeight};
                }
            } else if (state == 6) {
                g.setColor(0);
                g.fillRect(0, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
                g.setColor(16711680);
                // Three lines in red, centred around the middle of the screen.
                g.drawString("\u652f\u6301\u6b63\u7248!", GameView.instance.getWidth() / 2, GameView.instance.getHeight() / 2 - ResourceUtils.fontHeight, 33);
                g.drawString("\u8bf7\u5728\u624b\u673a\u4e0a", GameView.instance.getWidth() / 2, GameView.instance.getHeight() / 2, 33);
                g.drawString("\u8fdb\u884c\u6e38\u620f", GameView.instance.getWidth() / 2, GameView.instance.getHeight() / 2 + ResourceUtils.fontHeight, 33);
            } else if (state == 7) {
                g.setColor(0);
                g.fillRect(0, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
                g.setColor(16777215);
                g.drawString("\u63095\u952e/\u786e\u5b9a\u952e\u7ee7\u7eed", GameView.instance.getWidth() >> 1, GameView.instance.getHeight() >> 1, 33);
            } else if (state == 8) {
                g.setColor(0);
                g.fillRect(0, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
                g.setColor(16777215);
                g.drawString("\u8be5\u6e38\u620f\u53ea\u80fd\u7ad6\u5c4f", GameView.instance.getWidth() >> 1, GameView.instance.getHeight() >> 1, 33);
                // After 1.8 s the screen moves on through showLogo; the rest of this frame still
                // paints.
                if (this.shownLongEnough()) {
                    Main.instance.showLogo();
                }
            } else if (state == 9) {
                g.setColor(0);
                g.fillRect(0, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
                // The first frame only loads the images and shows black. Later frames stack them
                // centred with an 8 px gap: with heights 40 and 60 on a 320 px screen, the top is
                // (320-108)/2 = 106 and the second image starts at 154.
                if (this.nameLogoImage == null) {
                    this.logoImage = ResourceCache.loadImage("/bin/logo2.png", 0);
                    this.nameLogoImage = ResourceCache.loadImage("/bin/namelogo.png", 0);
                } else {
                    int top;
                    int centeredTop = (GameView.instance.getHeight() - (this.nameLogoImage.getHeight() + 8 + this.logoImage.getHeight())) / 2;
                    g.drawImage(this.nameLogoImage, GameView.instance.getWidth() / 2, top = centeredTop, 17);
                    g.drawImage(this.logoImage, GameView.instance.getWidth() / 2, top + this.nameLogoImage.getHeight() + 8, 17);
                }
                // Releasing the images makes the next visit to this screen load them again.
                if (this.shownLongEnough()) {
                    Main.instance.showLogo();
                    this.nameLogoImage = null;
                    this.logoImage = null;
                }
            }
            // No overlays on the resume prompt, or on frames skipped by frameInterval.
            if (state != 7 && GameView.instance.frameCounter % GameView.instance.frameInterval == 0) {
                if (this.dialogShowing && this.dialog != null) {
                    this.dialog.draw(g);
                }
                if (this.textLines != null) {
                    if (this.textVisible) {
                        int line;
                        int boxHeight;
                        if (this.textLines != null && this.textWidths != null && this.textLines[0] != null) {
                            // Wrapping happens on its own frame and drawing starts on the next
                            // one. The width is first capped at screen width minus 40: on a 240 px
                            // screen, a 300 px message wraps at 200.
                            if (this.wrappedLines == null) {
                                if (this.textWidths != null) {
                                    if (this.textWidths[0] > instance.width - 40) {
                                        this.textWidths[0] = (short) (instance.width - 40);
                                    }
                                    this.wrappedLines = ResourceUtils.splitAndWrapLines(this.textLines[0], "#", this.textWidths[0]);
                                }
                            } else if (this.textWidths != null) {
                                // The box is 18 px larger than the text in each direction, at
                                // least 100 wide and 60 tall, centred and raised 20 px. Two 16 px
                                // lines need 50, so the box is 60 tall and the text starts
                                // (60-32)/2 = 14 px below its top.
                                int boxWidth = this.textWidths[0] + 18;
                                if (boxWidth < 100) {
                                    boxWidth = 100;
                                }
                                if ((boxHeight = this.wrappedLines.length * ResourceUtils.fontHeight + 18) < 60) {
                                    boxHeight = 60;
                                }
                                int boxX = (instance.width - boxWidth) / 2;
                                int boxY = (instance.height - boxHeight) / 2 - 20;
                                GameMenuPanel.drawPanelBackground(g, boxX, boxY, boxWidth, boxHeight);
                                g.setColor(0xFF0000);
                                int textY = boxY + (boxHeight - ResourceUtils.fontHeight * this.wrappedLines.length) / 2;
                                for (line = 0; line < this.wrappedLines.length; ++line) {
                                    ResourceUtils.drawOutlinedString(g, this.wrappedLines[line], instance.getWidth() / 2, textY + ResourceUtils.fontHeight * line, 16770900, 15687952, 17);
                                }
                            }
                        }
                        // Each message stays for 800 ms before the next one is shown
                        if (!this.textDone && System.currentTimeMillis() - this.textStartTime > 800) {
                            // Drops the front message and its wrap. If more remain, the clock
                            // restarts for the next one; otherwise keys are unblocked and the box
                            // hides.
                            this.textLines = ResourceUtils.removeStringAt(this.textLines, 0);
                            this.textWidths = ResourceUtils.removeShortAt(this.textWidths, 0);
                            this.wrappedLines = null;
                            if (this.textLines != null) {
                                this.textStartTime = System.currentTimeMillis();
                            } else {
                                this.textPending = false;
                                this.textVisible = false;
                            }
                        }
                    }
                }
            }
            // Resets any clip a screen left behind so the debug text is not cut off.
            g.setClip(0, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
            if (GameConfig.debug) {
                if (GameConfig.touchScreen) {
                    Drawing.draw(g);
                }
                g.setColor(0xFF0000);
                // Free and total heap in KiB (shifted right by 10), with the FPS line one font
                // height above.
                g.drawString("\u5185\u5b58:" + (Runtime.getRuntime().freeMemory() >> 10) + "/" + (Runtime.getRuntime().totalMemory() >> 10), 2, GameView.instance.getHeight() - 2, 36);
                g.drawString("FPS:" + GameView.instance.fps, 2, GameView.instance.getHeight() - ResourceUtils.fontHeight - 2, 36);
            }
            this.frameCounter = (short) (this.frameCounter + 1);
            if (this.frameCounter >= 127) {
                this.frameCounter = 0;
            }
            if (GameView.instance.frameCounter % 4 == 0) {
                if (this.blinkPhase == 0) {
                    this.blinkPhase = 3;
                } else {
                    this.blinkPhase = 0;
                }
            }
        }
        // With noCache set, loaded resources are dropped after every frame.
        if (GameConfig.noCache) {
            ResourcePack.clearCache();
        }
    }

    public final void showDialog(String text, byte iconType, int action) {
        // Null or empty text opens nothing.
        if (text == null || "".equals(text)) {
            return;
        }
        this.dialogShowing = true;
        if (this.dialog == null) {
            this.dialog = new MessageDialog();
        }
        this.dialog.show(text, iconType);
        // The action is kept only in a byte, so values outside -128..127 wrap.
        this.dialog.action = (byte) action;
    }
}
