/*
 * Decodes a GIF89a from an input stream into a list of full-canvas frame images with a delay for
 * each frame, and word-wraps text to a pixel width. load reads the whole stream into data, then
 * walks the blocks with the read cursor pos, shared through u8 and u16. A graphic control
 * extension sets the delay, transparency and disposal for the next image. Each image descriptor is
 * LZW-decoded, drawn onto one ARGB canvas and captured as a frame. After load, frame, frameCount
 * and frameDelay read the parallel frames and delays; wrap is static and independent of them.
 */
package app.ads.overlay;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import app.ui.view.Actionable;

/**
 * Decodes an animated GIF (GIF89a) into full-size frames, and word-wraps ad text.
 */
public final class DesignParser {
    private final Actionable listener;
    /**
     * Frame images in decode order; delays[i] holds the delay of frames.elementAt(i), and delays
     * doubles in length when frames outgrow it.
     */
    private final Vector frames = new Vector();
    private int[] delays = new int[8];

    /**
     * The whole GIF file and its read cursor, used by u8, u16, palette, skipBlocks and lzw; data
     * is set only while load runs.
     */
    private byte[] data;
    private int pos;

    public DesignParser(Actionable listener) {
        this.listener = listener;
    }

    /**
     * Reads a GIF; returns 0 when it is animated (two or more frames decoded),
     * 1 when it is not a GIF89a, 2 for a single frame and 3 on a decoding error.
     */
    public int load(InputStream in) {
        // Cleared first so that a failed or non-GIF load leaves frameCount at 0 rather than
        // keeping the previous file's frames.
        frames.removeAllElements();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            data = out.toByteArray();
            // Thirteen bytes is the header plus the logical screen descriptor; a GIF87a file also
            // returns 1.
            if (data.length < 13 || !new String(data, 0, 6).equals("GIF89a")) return 1;
            pos = 6;
            int sw = u16(), sh = u16(), flags = u8();
            pos += 2; // background index, aspect ratio
            // Bit 0x80 flags a global colour table of 2 << (flags & 7) entries; for example, low
            // bits 7 give 256 entries.
            int[] global = (flags & 0x80) != 0 ? palette(2 << (flags & 7)) : null;
            int[] canvas = new int[sw * sh];
            int[] saved = null;
            // Graphic control values apply only to the next image and are reset after it; trans -1
            // means no transparent index.
            int delay = 0, trans = -1, dispose = 0;
            int px = 0, py = 0, pw = 0, ph = 0; // previous frame rectangle
            while (pos < data.length) {
                int block = u8();
                if (block == 0x21) {
                    // 0xF9 is the graphic control extension: block size, packed flags (bit 0
                    // transparency, bits 2-4 disposal), delay in hundredths of a second, then
                    // transparent index; pos += size - 4 skips any extra bytes before skipBlocks
                    // consumes the terminator, and other extensions are skipped whole.
                    if (u8() == 0xF9) {
                        int size = u8(), f = u8();
                        delay = u16();
                        int t = u8();
                        trans = (f & 1) != 0 ? t : -1;
                        dispose = (f >> 2) & 7;
                        pos += size - 4;
                    }
                    skipBlocks();
                } else if (block == 0x2C) {
                    int x = u16(), y = u16(), w = u16(), h = u16(), f = u8();
                    int[] colors = (f & 0x80) != 0 ? palette(2 << (f & 7)) : global;
                    // An image with neither a local nor a global colour table cannot be mapped to
                    // colours, so the load fails with 3.
                    if (colors == null) return 3;
                    byte[] pix = lzw(u8(), w * h);
                    // Disposal 3 restores the canvas as it was before this image, so the canvas is
                    // saved before drawing.
                    if (dispose == 3) saved = clone(canvas);
                    draw(canvas, sw, sh, pix, colors, trans, x, y, w, h, (f & 0x40) != 0);
                    // Each frame is created from the whole composited canvas, so every frame is
                    // full-size, with earlier frames showing through transparent pixels.
                    frames.addElement(Image.createRGBImage(canvas, sw, sh, true));
                    if (frames.size() > delays.length) {
                        int[] d = new int[delays.length * 2];
                        System.arraycopy(delays, 0, d, 0, delays.length);
                        delays = d;
                    }
                    // GIF delays are in hundredths of a second, so 5 becomes 50 ms, and 0 (or no
                    // control block) becomes 100 ms.
                    delays[frames.size() - 1] = delay > 0 ? delay * 10 : 100;
                    // dispose of this frame before the next one is drawn
                    if (dispose == 2) {
                        // Disposal 2 clears only this image's rectangle, clipped to the canvas, to
                        // fully transparent 0.
                        for (int r = Math.max(y, 0); r < Math.min(y + h, sh); r++)
                            for (int c = Math.max(x, 0); c < Math.min(x + w, sw); c++)
                                canvas[r * sw + c] = 0;
                    } else if (dispose == 3 && saved != null) {
                        System.arraycopy(saved, 0, canvas, 0, canvas.length);
                    }
                    delay = 0; trans = -1; dispose = 0;
                } else {
                    break; // 0x3B trailer or unknown data
                }
            }
        } catch (Throwable e) {
            // Truncated data makes u8 index past the end of the array; any such throwable discards
            // partial frames and returns 3.
            frames.removeAllElements();
            return 3;
        } finally {
            // data is dropped on every exit, so the byte copy is not kept once the frames are
            // built.
            data = null;
        }
        if (frames.size() == 0) return 3;
        return frames.size() > 1 ? 0 : 2;
    }

    public Image firstFrame() {
        return frame(0);
    }

    public Image frame(int i) {
        return i >= 0 && i < frames.size() ? (Image) frames.elementAt(i) : null;
    }

    public int frameCount() {
        return frames.size();
    }

    /** Returns the delay of frame i in milliseconds. */
    public int frameDelay(int i) {
        return i >= 0 && i < frames.size() ? delays[i] : 100;
    }

    /** Draws the indexed pixels onto the canvas, leaving transparent ones. */
    private static void draw(int[] canvas, int sw, int sh, byte[] pix, int[] colors, int trans,
                             int x, int y, int w, int h, boolean interlaced) {
        // Interlaced images store their rows in four passes: every 8th row from 0, every 8th from
        // 4, every 4th from 2, then every 2nd from 1. Here i counts stored rows and row maps each
        // to an image row; for h = 10 the order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9, and the inner
        // while skips passes that start past the bottom.
        int pass = 0, step = interlaced ? 8 : 1, row = 0;
        for (int i = 0; i < h; i++) {
            int cy = y + row;
            if (cy < sh) {
                for (int j = 0; j < w; j++) {
                    int idx = pix[i * w + j] & 0xFF;
                    // A transparent index keeps the canvas pixel underneath; pixels past the right
                    // edge and indices beyond a short palette are dropped.
                    if (idx != trans && x + j < sw && idx < colors.length)
                        canvas[cy * sw + x + j] = colors[idx];
                }
            }
            row += step;
            while (interlaced && row >= h && pass < 3) {
                pass++;
                row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
            }
        }
    }

    /** Decodes the LZW image data into count colour indices. */
    private byte[] lzw(int minSize, int count) {
        byte[] out = new byte[count];
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        // With minSize 8, the clear code is 256, end is 257, the first free table entry is 258,
        // and codes start 9 bits wide (mask 511).
        int clear = 1 << minSize, end = clear + 1;
        int avail = clear + 2, size = minSize + 1, mask = (1 << size) - 1;
        int old = -1, first = 0, bits = 0, datum = 0, n = 0, top = 0, blockLeft = 0;
        for (int c = 0; c < clear; c++) suffix[c] = (byte) c;
        while (n < count) {
            if (top == 0) {
                // Codes are packed LSB-first across sub-blocks; blockLeft counts the bytes left in
                // the current sub-block, and a zero-length sub-block ends the data early, leaving
                // the remaining pixels at 0.
                while (bits < size) {
                    if (blockLeft == 0) {
                        blockLeft = u8();
                        if (blockLeft == 0) return out;
                    }
                    datum |= u8() << bits;
                    bits += 8;
                    blockLeft--;
                }
                int code = datum & mask;
                datum >>= size;
                bits -= size;
                if (code == end) break;
                if (code == clear) {
                    size = minSize + 1; mask = (1 << size) - 1; avail = clear + 2; old = -1;
                    continue;
                }
                // The first code after a clear is a literal and adds no table entry.
                if (old == -1) {
                    stack[top++] = suffix[code];
                    old = first = code;
                    continue;
                }
                int in = code;
                // A code not yet in the table stands for the previous string plus that string's
                // first character; the stack fills in reverse order and the outer loop pops one
                // pixel per iteration.
                if (code >= avail) { stack[top++] = (byte) first; code = old; }
                while (code >= clear) { stack[top++] = suffix[code]; code = prefix[code]; }
                first = suffix[code] & 0xFF;
                stack[top++] = (byte) first;
                if (avail < 4096) {
                    prefix[avail] = (short) old;
                    suffix[avail] = (byte) first;
                    // When the next free entry needs one more bit, the code width grows, so at 512
                    // it becomes 10 bits; it never exceeds 12 bits, and at 4096 entries the table
                    // stops growing until a clear code arrives.
                    if (++avail == mask + 1 && avail < 4096) { size++; mask = (1 << size) - 1; }
                }
                old = in;
            }
            out[n++] = stack[--top];
        }
        // Skips the rest of the current sub-block and any following ones up to the terminator,
        // leaving pos at the next block for load.
        while (blockLeft > 0 && pos < data.length) { pos++; blockLeft--; }
        skipBlocks();
        return out;
    }

    private int[] palette(int n) {
        int[] p = new int[n];
        // Each entry is three bytes R, G, B, made opaque with alpha 0xFF.
        for (int i = 0; i < n; i++) p[i] = 0xFF000000 | (u8() << 16) | (u8() << 8) | u8();
        return p;
    }

    private void skipBlocks() {
        // Sub-blocks are a length byte followed by that many bytes; a zero length ends them and is
        // consumed.
        for (int n; (n = u8()) > 0; ) pos += n;
    }

    private int u8() {
        return data[pos++] & 0xFF;
    }

    private int u16() {
        // GIF stores multi-byte values little-endian.
        return u8() | (u8() << 8);
    }

    private static int[] clone(int[] a) {
        int[] b = new int[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /**
     * Word-wraps text into lines no wider than width, breaking at spaces and
     * '\n'; a word wider than width is broken by characters.
     */
    public static String[] wrap(String text, int width, Font font) {
        // Each '\n'-separated paragraph is wrapped greedily: words (runs between single spaces,
        // with empty ones skipped) are joined while the joined line fits within width. Empty
        // paragraphs produce no line, and null text gives an empty array.
        Vector lines = new Vector();
        if (text == null) text = "";
        int start = 0, len = text.length();
        while (start < len) {
            int nl = text.indexOf('\n', start);
            if (nl < 0) nl = len;
            String para = text.substring(start, nl);
            start = nl + 1;
            StringBuffer line = new StringBuffer();
            int i = 0;
            while (i <= para.length()) {
                int sp = para.indexOf(' ', i);
                if (sp < 0) sp = para.length();
                String word = para.substring(i, sp);
                i = sp + 1;
                if (word.length() == 0) continue;
                String joined = line.length() == 0 ? word : line.toString() + " " + word;
                if (font.stringWidth(joined) <= width) {
                    line.setLength(0);
                    line.append(joined);
                    continue;
                }
                // The word did not fit, so the line so far is emitted and the word starts a new
                // line.
                if (line.length() > 0) lines.addElement(line.toString());
                line.setLength(0);
                // break a word that is too wide by characters
                while (word.length() > 1 && font.stringWidth(word) > width) {
                    // k grows to the longest prefix, at least one character, that fits; a single
                    // character wider than width still gets a line of its own. The last piece
                    // stays in line so that following words can join it.
                    int k = 1;
                    while (k < word.length() && font.substringWidth(word, 0, k + 1) <= width) k++;
                    lines.addElement(word.substring(0, k));
                    word = word.substring(k);
                }
                line.append(word);
            }
            if (line.length() > 0) lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
