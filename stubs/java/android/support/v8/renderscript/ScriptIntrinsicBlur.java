// Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur (see RenderScript.java): a
// Gaussian blur with sigma = 0.4 * radius + 0.6, as the intrinsic uses, edges clamped.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    /**
     * The Element argument is ignored here; the support library throws unless the element is U8 or
     * U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * Any radius is accepted here; the support library throws for a radius outside 0 < radius <=
     * 25.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /** Blurs the input into out, which has the input's size. */
    public void forEach(Allocation out) {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] rows = pass(input.pixels, input.width, input.height, kernel, true);
        out.pixels = pass(rows, input.width, input.height, kernel, false);
    }

    private static int[] pass(int[] src, int w, int h, float[] kernel, boolean horizontal) {
        int r = kernel.length / 2;
        int[] dst = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float[] acc = new float[4];
                for (int i = -r; i <= r; i++) {
                    int p = horizontal ? src[y * w + Math.min(w - 1, Math.max(0, x + i))]
                            : src[Math.min(h - 1, Math.max(0, y + i)) * w + x];
                    for (int c = 0; c < 4; c++) {
                        acc[c] += kernel[i + r] * ((p >>> (c * 8)) & 0xff);
                    }
                }
                int pixel = 0;
                for (int c = 0; c < 4; c++) {
                    pixel |= Math.min(255, Math.round(acc[c])) << (c * 8);
                }
                dst[y * w + x] = pixel;
            }
        }
        return dst;
    }
}
