/*
 * Receives a dialog's outcome as an integer code plus a message.
 */
package unnamed;

public interface Callback {
    void onDialogResult(int resultCode, String message);
}
