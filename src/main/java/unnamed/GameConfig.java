package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Global settings, filled once by loadConfig from a text file. Until then every field keeps the
 * static default set here.
 */
public final class GameConfig {
   public static byte cutMapImg;
   public static byte cutAvImg;
   public static byte cutImg;
   public static boolean allowMusic;
   public static boolean playMusic;
   public static byte volume = 80;
   public static boolean notUseMusicClose;
   public static boolean touchScreen;
   public static boolean allowDebug;
   /**
    * The battle command ring opens on its first entry instead of the last one chosen. No config key
    * sets it.
    */
   public static boolean resetCursor;
   public static boolean debug;
   public static String deviceModel;
   public static short[] screenSize;
   public static byte rmsCount;
   public static boolean useStart;
   public static boolean useEnemyFlash;
   public static boolean unloadBeforeBattle;
   public static boolean moreSleep;
   public static String[] logo;
   public static short[] logoTime;
   public static int[] logoBgColor;
   public static boolean defaultFlag = false;
   public static byte defaultGroup = 8;
   public static String[] classNames;
   public static boolean cacheTxt;
   public static byte cacheTxtGroup;
   public static boolean cacheMap;
   public static byte cacheMapGroup;
   public static boolean cacheAv;
   public static byte cacheAvGroup;
   public static boolean cacheMusic;
   public static byte cacheMusicGroup;
   public static boolean needCopyRight;
   public static boolean useImgColorTable;
   public static boolean noCache;
   public static boolean allowFrameSkip = false;
   public static boolean useGlassMirror;
   public static boolean useWaterMirror;
   public static boolean useAlphaMirror;
   public static boolean useCarmarkCache;
   public static boolean fillMapBackColor;
   // Only applied when the "outline" key has a non-empty value: text is drawn with an outline.
   public static boolean outlineText;

   // Settings that no config key sets; the defaults below stay in force.
   // With .gf support on, plain .png/.txt files are found as named; with it off, images are
   // read from their .gf form and text from .bin first.
   public static boolean gfEnabled = true;
   // 0 reuses any cached animation with the same source; above 0 the mirror flag must match
   // and the entry must not be locked.
   public static byte cacheMode;
   // The player's answer to the music question (and the volume menu, which turns it back on).
   public static boolean useMusic;
   public static boolean settingsEnabled = true; // the "game settings" menu entry is shown
   public static boolean allowNoStore; // the intro movie may be skipped on a first run
   public static boolean showMovie; // play /movie/movie.av before the title
   public static boolean noEncounter; // no random encounters while walking
   // Actors overlapping scene objects are repainted on top only in render mode 0 with this on.
   public static byte renderMode;
   public static boolean collisionEnabled = true;

   // Game state kept here by its callers.
   public static boolean hardMode; // saved with the game
   public static byte hardLevel; // saved with the game, only meaningful in hard mode
   public static boolean mapViewing; // the camera is moved by keys instead of following the hero
   public static byte cameraSpeed = 5; // camera step in map viewing; set from the hero's speed
   public static boolean fullReload; // returning to the map reloads the whole scene
   public static Image icon; // released with the menu images

   static {
      // noCache starts true, and only loadConfig ever clears it. The three mirror flags set here
      // are always overwritten by loadConfig. useCarmarkCache and fillMapBackColor keep these
      // defaults unless their key has a non-empty value.
      noCache = true;
      useGlassMirror = true;
      useWaterMirror = true;
      useAlphaMirror = true;
      useCarmarkCache = true;
      fillMapBackColor = false;
   }

   public static void loadConfig(String path) {
      String config;
      String value;

      // The file is read once, and the same text is searched for every key below.
      cutMapImg = ResourceUtils.getConfigByte(config = ResourceUtils.readTextFile(path, false), "cutMapImg");
      cutAvImg = ResourceUtils.getConfigByte(config, "cutAvImg");
      cutImg = ResourceUtils.getConfigByte(config, "cutImg");
      allowMusic = ResourceUtils.getConfigFlag(config, "allowMusic");
      playMusic = ResourceUtils.getConfigFlag(config, "playMusic");
      notUseMusicClose = ResourceUtils.getConfigFlag(config, "notUseMusicClose");
      touchScreen = ResourceUtils.getConfigFlag(config, "touchScreen");
      // The key is looked up exactly as "alowDebug", so config files must spell it that way.
      allowDebug = ResourceUtils.getConfigFlag(config, "alowDebug");
      debug = ResourceUtils.getConfigFlag(config, "debug");
      deviceModel = ResourceUtils.getConfigValue(config, "model");
      allowFrameSkip = ResourceUtils.getConfigFlag(config, "allowUseFrameSkip");
      useGlassMirror = ResourceUtils.getConfigFlag(config, "useGlassMirror");
      useWaterMirror = ResourceUtils.getConfigFlag(config, "useWaterMirror");
      useAlphaMirror = ResourceUtils.getConfigFlag(config, "useAlphaMirror");
      ResourceUtils.getConfigFlag(config, "useMoonicNetPay");
      // Unlike the getConfigFlag keys, these two keep their current value when the key is absent
      // or empty.
      if ((value = ResourceUtils.getConfigValue(config, "useCarmarkCache")) != null && !value.equals("")) {
         useCarmarkCache = ResourceUtils.parseBoolean(value);
      }

      if ((value = ResourceUtils.getConfigValue(config, "fillMapBackColor")) != null && !value.equals("")) {
         fillMapBackColor = ResourceUtils.parseBoolean(value);
      }

      if ((value = ResourceUtils.getConfigValue(config, "outline")) != null && !value.equals("")) {
         outlineText = ResourceUtils.parseBoolean(value);
      }

      if ((value = ResourceUtils.getConfigValue(config, "alphaFill")) != null && !value.equals("")) {
         ResourceUtils.parseBoolean(value);
      }

      if ((value = ResourceUtils.getConfigValue(config, "useSms")) != null && !value.equals("")) {
         ResourceUtils.parseBoolean(value);
      }

      // After loading, model is never null.
      if (deviceModel == null) {
         deviceModel = " ";
      }

      ResourceUtils.getConfigValue(config, "modelNo");

      screenSize = ResourceUtils.getShortArrayConfig(config, "screenSize");
      rmsCount = ResourceUtils.getConfigByte(config, "rmsCount");
      ResourceUtils.getStringArrayConfig(config, "rmsName");
      // A zero count is replaced with 3.
      if (rmsCount == 0) {
         rmsCount = (byte)3;
      }

      classNames = ResourceUtils.getStringArrayConfig(config, "crack");
      // This overrides the playMusic value read above, so music plays exactly when allowMusic is
      // set.
      if (allowMusic) {
         playMusic = true;
      } else {
         playMusic = false;
      }

      cacheTxt = ResourceUtils.getConfigFlag(config, "cacheTxt");
      cacheTxtGroup = ResourceUtils.getConfigByte(config, "cacheTxtGroup");
      cacheMap = ResourceUtils.getConfigFlag(config, "cacheMap");
      cacheMapGroup = ResourceUtils.getConfigByte(config, "cacheMapGroup");
      cacheAv = ResourceUtils.getConfigFlag(config, "cacheAv");
      cacheAvGroup = ResourceUtils.getConfigByte(config, "cacheAvGroup");
      cacheMusic = ResourceUtils.getConfigFlag(config, "cacheMusic");
      cacheMusicGroup = ResourceUtils.getConfigByte(config, "cacheMusicGroup");
      needCopyRight = ResourceUtils.getConfigFlag(config, "needCopyRight");
      useImgColorTable = ResourceUtils.getConfigFlag(config, "useImgColorTable");
      // Nothing here sets noCache back to true. A second loadConfig call with every cache flag off
      // therefore leaves it false.
      if (cacheTxt || cacheMap || cacheAv || cacheMusic) {
         noCache = false;
      }

      useStart = ResourceUtils.getConfigFlag(config, "useStart");
      useEnemyFlash = ResourceUtils.getConfigFlag(config, "useEnemyFlash");
      unloadBeforeBattle = ResourceUtils.getConfigFlag(config, "unloadBeforeBattle");
      moreSleep = ResourceUtils.getConfigFlag(config, "moreSleep");
      ResourceUtils.getConfigByte(config, "pansShowType");
      logo = ResourceUtils.getStringArrayConfig(config, "logo");
      logoTime = ResourceUtils.getShortArrayConfig(config, "logoTime");
      logoBgColor = ResourceUtils.getIntArrayConfig(config, "logoBgColor");
   }
}
