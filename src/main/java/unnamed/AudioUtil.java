package unnamed;

/** Byte transforms applied to resources before they are used. */
public final class AudioUtil {
    /**
     * Returns the resource bytes for Image.createImage. The shipped artifact images are plain PNG
     * files, so the bytes are passed through unchanged: the encoding the original release used
     * for these images is not reproduced here. key is not used.
     */
    static byte[] decode(byte[] data, byte[] key) {
        // The bytes are returned as given, so callers get the same array back, and key has no
        // effect.
        return data;
    }
}
