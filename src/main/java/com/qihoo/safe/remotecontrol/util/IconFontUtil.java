/*
 * Turns glyphs of an icon font into drawables. A string resource holds the glyph text, and
 * TextDrawable draws it with the typeface loaded from assets at a given pixel size and colour. The
 * small helpers take their size from R.dimen.icon_size_small. setIconDrawable puts such an icon on
 * a TextView's left side, and createCheckableIconDrawable pairs an accent-coloured checked icon
 * with a disabled-colour default in a StateListDrawable.
 */
package com.qihoo.safe.remotecontrol.util;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

import com.qihoo.safe.common.text.TextDrawable;
import com.qihoo.safe.remotecontrol.R;

public class IconFontUtil {
    /**
     * Cached after the first load; later calls reuse it and ignore the context they pass.
     */
    private static Typeface iconTypeface;

    public static Typeface getIconTypeface(Context context) {
        if (iconTypeface == null) {
            iconTypeface = Typeface.createFromAsset(context.getAssets(), "iconfont/icons.ttf");
        }
        return iconTypeface;
    }

    /**
     * Intrinsic bounds make the icon take the small icon size as its drawn size.
     */
    public static void setIconDrawable(TextView view, int iconTextResId, int iconColor) {
        view.setCompoundDrawablesWithIntrinsicBounds(
            createSmallIconDrawable(
                view.getContext(),
                iconTextResId,
                iconColor
            ),
            null,
            null,
            null
        );
    }

    public static StateListDrawable createCheckableIconDrawable(
        Context context,
        int resIdCheckedIconTextRes,
        int resIdUncheckedIconTextRes
    ) {
        Drawable checkedStateDrawable = IconFontUtil.createSmallIconDrawable(
            context,
            resIdCheckedIconTextRes,
            context.getResources().getColor(R.color.colorAccent)
        );
        TextDrawable uncheckedStateDrawable = IconFontUtil.createSmallIconDrawable(
            context,
            resIdUncheckedIconTextRes,
            context.getResources().getColor(R.color.colorTextDisabled)
        );
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable picks the first state set that matches, and the empty set matches
        // every state, so the checked entry has to be added first.
        stateListDrawable.addState(
            new int[] { android.R.attr.state_checked },
            checkedStateDrawable
        );
        stateListDrawable.addState(
            new int[0],
            uncheckedStateDrawable
        );
        // Bounds follow the checked icon's intrinsic size
        stateListDrawable.setBounds(
            new Rect(
                0,
                0,
                checkedStateDrawable.getIntrinsicWidth(),
                checkedStateDrawable.getIntrinsicHeight()
            )
        );
        return stateListDrawable;
    }

    public static TextDrawable createSmallIconDrawable(
        Context context,
        int iconTextResource,
        int color
    ) {
        // getDimensionPixelSize rounds the dimension to a whole pixel count, which becomes the
        // glyph size.
        return IconFontUtil.createIconDrawableFromTextResource(
            context,
            iconTextResource,
            context
                .getResources()
                .getDimensionPixelSize(R.dimen.icon_size_small),
            color
        );
    }

    public static TextDrawable createIconDrawableFromTextResource(
        Context context,
        int iconTextResource,
        int size,
        int color
    ) {
        return IconFontUtil.createIconDrawableFromText(
            context,
            context.getString(iconTextResource),
            size,
            color
        );
    }

    public static TextDrawable createIconDrawableFromText(
        Context context,
        String iconText,
        int size,
        int color
    ) {
        return TextDrawable.create(
            IconFontUtil.getIconTypeface(context),
            iconText,
            size,
            color
        );
    }
}
