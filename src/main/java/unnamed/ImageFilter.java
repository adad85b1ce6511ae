package unnamed;

/**
 * Recolours PNG image bytes by rewriting their palette (the PLTE chunk) before
 * Image.createImage. Only palette (indexed-colour) PNGs can be recoloured this way; the bytes of
 * any other image come back as an unchanged copy. The input array is never changed.
 */
public final class ImageFilter {
    /**
     * Built on first use by updateCrc: the 256-entry table of the reflected CRC-32 that PNG chunks
     * carry.
     */
    private static int[] crcTable;

    /** Every palette colour equal to one of fromColors becomes toColor. */
    static byte[] tint(byte[] png, int[] fromColors, int toColor) {
        // All changes go to a copy, so the caller's bytes never change. A null input comes back as
        // null.
        byte[] out = copy(png);
        int plte = findPalette(out);
        if (plte < 0 || fromColors == null) {
            return out;
        }
        int length = readInt(out, plte);
        // Entries start 8 bytes past the length field, after the length and type. A trailing part
        // of an entry is skipped. For a length of 9 the loop visits three entries.
        for (int p = plte + 8; p + 2 < plte + 8 + length; p += 3) {
            int rgb = rgbAt(out, p);
            for (int i = 0; i < fromColors.length; i++) {
                // Only the low 24 bits are compared, so alpha in fromColors is ignored. The first
                // match wins.
                if ((fromColors[i] & 0xFFFFFF) == rgb) {
                    putRgb(out, p, toColor);
                    break;
                }
            }
        }
        // Changing the palette invalidates the stored CRC, so it is rewritten before
        // Image.createImage sees the bytes.
        updateCrc(out, plte);
        return out;
    }

    /** Palette colour fromColors[i] becomes toColors[i], pair by pair. */
    static byte[] applyPalette(byte[] png, int[] fromColors, int[] toColors) {
        byte[] out = copy(png);
        int plte = findPalette(out);
        if (plte < 0 || fromColors == null || toColors == null) {
            return out;
        }
        int length = readInt(out, plte);
        for (int p = plte + 8; p + 2 < plte + 8 + length; p += 3) {
            int rgb = rgbAt(out, p);
            // Pairs beyond the shorter of the two arrays are ignored.
            for (int i = 0; i < fromColors.length && i < toColors.length; i++) {
                if ((fromColors[i] & 0xFFFFFF) == rgb) {
                    putRgb(out, p, toColors[i]);
                    break;
                }
            }
        }
        updateCrc(out, plte);
        return out;
    }

    /** The game defines no filter mode, so the colours stay as they are. */
    static byte[] applyFilter(byte[] png, int filter) {
        return copy(png);
    }

    private static byte[] copy(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[data.length];
        System.arraycopy(data, 0, out, 0, data.length);
        return out;
    }

    /**
     * Offset of the PLTE chunk (its length field), or -1 when the data is not a PNG or has none.
     * Chunks follow the 8-byte signature: length, type, data, CRC.
     */
    private static int findPalette(byte[] png) {
        if (png == null || png.length < 8 || (png[0] & 0xFF) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
            return -1;
        }
        int pos = 8;
        while (pos + 12 <= png.length) {
            int length = readInt(png, pos);
            // 12 counts the length, type and CRC fields. A length with the top bit set reads as
            // negative and ends the search.
            if (length < 0 || pos + 12 + length > png.length) {
                return -1;
            }
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                return pos;
            }
            // PLTE must come before IDAT, so reaching image data means there is no palette.
            if (png[pos + 4] == 'I' && png[pos + 5] == 'D' && png[pos + 6] == 'A' && png[pos + 7] == 'T') {
                return -1;
            }
            pos += 12 + length;
        }
        return -1;
    }

    private static int readInt(byte[] data, int pos) {
        return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
    }

    private static int rgbAt(byte[] data, int pos) {
        return (data[pos] & 0xFF) << 16 | (data[pos + 1] & 0xFF) << 8 | data[pos + 2] & 0xFF;
    }

    private static void putRgb(byte[] data, int pos, int rgb) {
        data[pos] = (byte) (rgb >> 16);
        data[pos + 1] = (byte) (rgb >> 8);
        data[pos + 2] = (byte) rgb;
    }

    /** Rewrites the CRC of the chunk at pos, computed over its type and data. */
    private static void updateCrc(byte[] png, int pos) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int length = readInt(png, pos);
        int crc = 0xFFFFFFFF;
        // Covers the type and data, not the length field.
        for (int i = pos + 4; i < pos + 8 + length; i++) {
            crc = crcTable[(crc ^ png[i]) & 0xFF] ^ (crc >>> 8);
        }
        crc ^= 0xFFFFFFFF;
        int end = pos + 8 + length;
        // findPalette checked that pos + 12 + length fits, so these four bytes are in bounds. The
        // CRC is stored big-endian.
        png[end] = (byte) (crc >>> 24);
        png[end + 1] = (byte) (crc >>> 16);
        png[end + 2] = (byte) (crc >>> 8);
        png[end + 3] = (byte) crc;
    }
}
