package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet. startApp runs the start-up loaders, builds the one GameView and starts its thread
 * on the logo screen (state 9). The show* methods and newGame/continueGame switch the view's
 * state and build the screen that state paints. It also owns the one music player.
 */
public class Main extends MIDlet {
    /**
     * Set in the constructor so other classes can reach the MIDlet statically.
     */
    static Main instance;
    /**
     * Set by the first hide of the canvas, cleared when it is shown again.
     */
    static boolean paused;
    /**
     * The track and loop count of the last playMusic, which the resume prompt plays again.
     */
    static String currentMusic;
    static int musicVolume;
    static MusicPlayer music;
    GameView canvas;
    boolean newGameStarted;
    /**
     * Set by continueGame: the next GameScreen.loadResources restores the save in saveSlot.
     */
    boolean speed;
    byte saveSlot;
    long startTime;
    long elapsedTime;
    boolean soundEnabled;

    public Main() {
        instance = this;
    }

    protected void startApp() throws MIDletStateChangeException {
        // On resume the canvas is still current: setCurrent would queue a hideNotify after its
        // showNotify and pause the game again.
        if (this.canvas != null) {
            this.canvas.showNotify();
            return;
        }
        // Config is read first, because initRecords below takes its record count from it.
        GameConfig.loadConfig("/data/config.txt");
        KeyMap.loadKeyConfig("/data/keymap.txt");
        ExtraLinks.loadLinks();
        GameData.initRecords(GameConfig.rmsCount);
        GameData.loadGameSettings();
        ShopScreen.loadProgress();
        this.canvas = new GameView();
        // The state is set before the canvas is shown and its thread started, so the first frame
        // painted is the logo.
        GameView.state = 9;
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.start();
    }

    protected void pauseApp() {
        if (this.canvas != null) {
            // A system pause takes the same path as the canvas being hidden.
            this.canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.stopMusic();
        this.stopThread();
        this.notifyDestroyed();
    }

    public final void stopThread() {
        // canvas is null when destroyApp comes before startApp has run.
        if (this.canvas != null) {
            this.canvas.stop();
        }
    }

    /**
     * Loads and starts the track, unless the player turned music off at the music question.
     */
    public final void playMusic(String name, int loop, int volume) {
        // Stored before the checks, so the track is remembered even when music is off or the name
        // is empty.
        currentMusic = name;
        musicVolume = loop;
        if (!GameConfig.useMusic || name == null || name.equals("")) {
            return;
        }
        // One player is reused. stopMusic releases and drops it, and the next call makes a fresh
        // one.
        if (music == null) {
            music = new MusicPlayer();
        }
        music.load(name);
        music.setLoopCount(loop);
        music.setVolume(volume);
        music.start();
    }

    public final void stopMusic() {
        if (music != null) {
            music.stop();
            music.release();
            music = null;
        }
    }

    /**
     * The logo sequence of LoadingScreen2 (state 2).
     */
    public final void showLogo() {
        this.canvas.menuScreen = new LoadingScreen2();
        GameView.state = 2;
    }

    /**
     * The music question (state 1).
     */
    public final void showSoundSet() {
        this.canvas.menuScreen = null;
        GameView.state = 1;
    }

    /**
     * The main menu (state 3), which loads its resources behind a loading screen.
     */
    public final void showMenu() {
        // The previous screens are dropped, so only the menu is held.
        this.canvas.menuScreen = null;
        this.canvas.gameScreen = null;
        this.canvas.optionsScreen = new MainMenu();
        this.canvas.optionsScreen.start();
        GameView.state = 3;
    }

    /**
     * Play (state 5) in a new GameScreen, which loads its first scene behind a loading screen.
     */
    public final void newGame() {
        this.canvas.optionsScreen = null;
        this.canvas.gameScreen = new GameScreen();
        this.canvas.gameScreen.startLoading();
        GameView.state = 5;
    }

    /**
     * Like newGame, but the scene loading restores the save in saveSlot.
     */
    public final void continueGame() {
        this.newGameStarted = false;
        // speed is the flag that makes scene loading restore the save. It is set before newGame,
        // which starts the loading.
        this.speed = true;
        this.newGame();
    }
}
