/*
 * Reads /bin/sms.txt once and fills the static fields: an extra menu entry and its link, logo
 * names with per-logo times and background colors, the about text, and the free-code flag. The
 * text and flag can be adjusted from application properties. The remaining keys are read and their
 * values not kept.
 */
package unnamed;

public final class ExtraLinks {
    static String addMenu;
    static String addMenuLink;
    static String logo[];
    static short logoTime[];
    static int logoBgColor[];
    static String aboutUs;
    static boolean useFreeCode;

    public static void loadLinks() {
        String s = "";
        s = ResourceUtils.readTextResource("/bin/sms.txt");

        addMenu = ResourceUtils.getConfigValue(s, "addMenu");
        addMenuLink = ResourceUtils.getConfigValue(s, "addMenuLink");

        logo = ResourceUtils.getStringArrayConfig(s, "logo");
        logoTime = ResourceUtils.getShortArrayConfig(s, "logoTime");
        logoBgColor = ResourceUtils.getIntArrayConfig(s, "logoBgColor");

        aboutUs = ResourceUtils.extractBetween(s, "aboutus:", "aboutusEnd");
        String version;
        // The MIDlet version is appended to the about text only when both the property and the
        // about section exist.
        if ((version = Main.instance.getAppProperty("MIDlet-Version")) != null && aboutUs != null) {
            aboutUs += ("版本号：" + version);
        }

        useFreeCode = ResourceUtils.getConfigFlag(s, "useFreeCode");
        // A useFreeCode application property overrides the file: "1" means true, and any other
        // value means false.
        if ((version = Main.instance.getAppProperty("useFreeCode")) != null) {
            if (version.equals("1")) {
                useFreeCode = true;
            } else {
                useFreeCode = false;
            }
        }

        ResourceUtils.getConfigInt(s, "smsNum");
        ResourceUtils.getConfigValue(s, "CPID");
        ResourceUtils.getConfigValue(s, "GAMEID");
        ResourceUtils.getConfigValue(s, "channelCode");

        if ((version = Main.instance.getAppProperty("net")) != null) {
            version.equals("0");
        }
    }
}
