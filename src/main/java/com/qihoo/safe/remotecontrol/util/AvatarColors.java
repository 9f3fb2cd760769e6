package com.qihoo.safe.remotecontrol.util;

/**
 * A palette of avatar tile colours. The same key always gets the same colour.
 */
public class AvatarColors {
    public static final AvatarColors DEFAULT = new AvatarColors(
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6,
            0xff4fc3f7, 0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffffb74d, 0xffa1887f);

    private final int[] colors;

    private AvatarColors(int... colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors[Math.abs(key.hashCode() % colors.length)];
    }
}
