// Stand-in for android.support.v8.renderscript.Allocation (see RenderScript.java): a copy of a
// bitmap's ARGB pixels.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    final int width;
    final int height;
    int[] pixels;

    private Allocation(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new Allocation(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }

    /**
     * This stub returns a new, empty Element on each call, whereas the support library returns the
     * allocation's own element type.
     */
    public Element getElement() {
        return new Element();
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
