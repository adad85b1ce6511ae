package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the phone's SMS billing SDK, which cannot be had here. It sends no message and
 * charges nothing: every purchase is answered as unpaid (a non-zero result), after the caller has
 * entered its waiting state, on the display's event thread, as the real SDK answers later.
 * Only a test's own call may set {@link #answerPaid}; nothing shipped sets it.
 */
public class PaymentHandler {
    static boolean answerPaid;

    public void startPayment(MIDlet midlet, String text, String appId, String channelId, int code, int price, final String gameName, String phone, final Callback callback) {
        final int result = answerPaid ? 0 : 1;
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                callback.onDialogResult(result, result == 0 ? "paid" : "unpaid");
            }
        });
    }
}
