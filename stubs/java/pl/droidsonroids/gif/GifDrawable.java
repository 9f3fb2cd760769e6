/*
 * Decodes the whole GIF once, in the constructor, and keeps every composed frame as its own
 * full-size Bitmap, whereas the native library decodes frame by frame into one buffer while it
 * plays; memory therefore grows with the frame count.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable), whose decoder is native
 * code that cannot load on the JVM host. It decodes the GIF in Java (colour tables, LZW, interlace,
 * transparency, disposal, frame delays) and plays the frames in a loop. Only the members the app
 * calls are here.
 */
public class GifDrawable extends Drawable implements Animatable, Runnable {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private int current;
    /**
     * Starts false, so no frame advances until start() is called, whereas the library's
     * GifDrawable begins playing as soon as it is built.
     */
    private boolean running;

    public GifDrawable(Resources res, int id) throws IOException {
        InputStream in = res.openRawResource(id);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            decode(out.toByteArray());
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("truncated GIF", e);
        } finally {
            in.close();
        }
        if (frames.isEmpty()) {
            throw new IOException("GIF has no frames");
        }
    }

    private void decode(byte[] d) throws IOException {
        if (d.length < 13 || d[0] != 'G' || d[1] != 'I' || d[2] != 'F') {
            throw new IOException("not a GIF");
        }
        int w = u16(d, 6), h = u16(d, 8), pos = 13;
        int[] global = null;
        if ((d[10] & 0x80) != 0) {
            global = colors(d, pos, 2 << (d[10] & 7));
            pos += global.length * 3;
        }
        int[] canvas = new int[w * h];
        int delay = 100, disposal = 0, transparent = -1;
        while (pos < d.length && d[pos] != 0x3B) {
            if (d[pos] == 0x21) {
                if ((d[pos + 1] & 0xFF) == 0xF9) {
                    disposal = (d[pos + 3] >> 2) & 7;
                    delay = u16(d, pos + 4) * 10;
                    transparent = (d[pos + 3] & 1) != 0 ? d[pos + 6] & 0xFF : -1;
                }
                // Every other extension is skipped whole, including the application block that
                // carries the loop count, so run() loops forever where the library stops after the
                // loops the file asks for.
                pos = skipBlocks(d, pos + 2);
                continue;
            }
            if (d[pos] != 0x2C) {
                throw new IOException("bad GIF block " + d[pos]);
            }
            int left = u16(d, pos + 1), top = u16(d, pos + 3), iw = u16(d, pos + 5), ih = u16(d, pos + 7);
            int flags = d[pos + 9];
            pos += 10;
            int[] table = global;
            if ((flags & 0x80) != 0) {
                table = colors(d, pos, 2 << (flags & 7));
                pos += table.length * 3;
            }
            int minCodeSize = d[pos++];
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            while (d[pos] != 0) {
                data.write(d, pos + 1, d[pos] & 0xFF);
                pos += (d[pos] & 0xFF) + 1;
            }
            pos++;
            byte[] pixels = lzw(data.toByteArray(), minCodeSize, iw * ih);
            int[] saved = disposal == 3 ? canvas.clone() : null;
            for (int i = 0; i < iw * ih; i++) {
                int index = pixels[i] & 0xFF, x = left + i % iw, y = top + row(i / iw, ih, (flags & 0x40) != 0);
                if (index != transparent && table != null && index < table.length && x < w && y < h) {
                    canvas[y * w + x] = table[index];
                }
            }
            frames.add(Bitmap.createBitmap(canvas, w, h, Bitmap.Config.ARGB_8888));
            // A frame whose stored delay is zero is shown for 100 ms.
            delays.add(delay > 0 ? delay : 100);
            if (disposal == 2) {
                for (int y = top; y < Math.min(top + ih, h); y++) {
                    for (int x = left; x < Math.min(left + iw, w); x++) {
                        canvas[y * w + x] = 0;
                    }
                }
            } else if (saved != null) {
                canvas = saved;
            }
            delay = 100;
            disposal = 0;
            transparent = -1;
        }
    }

    private static int u16(byte[] d, int pos) {
        return (d[pos] & 0xFF) | (d[pos + 1] & 0xFF) << 8;
    }

    private static int[] colors(byte[] d, int pos, int count) {
        int[] table = new int[count];
        for (int i = 0; i < count; i++, pos += 3) {
            table[i] = 0xFF000000 | (d[pos] & 0xFF) << 16 | (d[pos + 1] & 0xFF) << 8 | (d[pos + 2] & 0xFF);
        }
        return table;
    }

    private static int skipBlocks(byte[] d, int pos) {
        while (d[pos] != 0) {
            pos += (d[pos] & 0xFF) + 1;
        }
        return pos + 1;
    }

    /** Maps the n-th stored row to its place in the image: interlaced rows come in four passes. */
    private static int row(int n, int height, boolean interlaced) {
        if (!interlaced) {
            return n;
        }
        int[] start = {0, 4, 2, 1}, step = {8, 8, 4, 2};
        for (int pass = 0; pass < 4; pass++) {
            int rows = (height - start[pass] + step[pass] - 1) / step[pass];
            if (n < rows) {
                return start[pass] + n * step[pass];
            }
            n -= rows;
        }
        return height;
    }

    private static byte[] lzw(byte[] data, int minCodeSize, int count) {
        byte[] out = new byte[count];
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int clear = 1 << minCodeSize, size = minCodeSize + 1, mask = (1 << size) - 1, next = clear + 2;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int old = -1, top = 0, bits = 0, datum = 0, pos = 0, n = 0;
        byte first = 0;
        while (n < count) {
            if (top == 0) {
                while (bits < size) {
                    if (pos >= data.length) {
                        return out;
                    }
                    datum |= (data[pos++] & 0xFF) << bits;
                    bits += 8;
                }
                int code = datum & mask;
                datum >>= size;
                bits -= size;
                if (code == clear) {
                    size = minCodeSize + 1;
                    mask = (1 << size) - 1;
                    next = clear + 2;
                    old = -1;
                    continue;
                }
                if (code == clear + 1) {
                    return out;
                }
                if (old == -1) {
                    first = suffix[code];
                    out[n++] = first;
                    old = code;
                    continue;
                }
                int in = code;
                if (code >= next) {
                    stack[top++] = first;
                    code = old;
                }
                while (code >= clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code];
                stack[top++] = first;
                if (next < 4096) {
                    prefix[next] = (short) old;
                    suffix[next] = first;
                    next++;
                    if ((next & mask) == 0 && next < 4096) {
                        size++;
                        mask += next;
                    }
                }
                old = in;
            }
            out[n++] = stack[--top];
        }
        return out;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frames.get(current), null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return frames.get(0).getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frames.get(0).getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Shows the next frame and schedules the one after it, looping. */
    @Override
    public void run() {
        current = (current + 1) % frames.size();
        invalidateSelf();
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + delays.get(current));
        }
    }

    @Override
    public void start() {
        // A GIF with a single frame never schedules run(), so isRunning() stays false for it.
        if (!running && frames.size() > 1) {
            running = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + delays.get(current));
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** Playback can always be paused with stop(). */
    public boolean canPause() {
        return true;
    }
}
