package com.qihoo.safe.remotecontrol.ui;

import android.util.SparseArray;
import android.view.View;

/**
 * A utility class used to quickly find a particular view in UI hierarchy tree.
 */
public class ViewTagCache {
    /**
     * A quick implementation of finding an item with an identifier.
     * <br>It works like {@link View#findViewById(int)},
     * but it would store the find result in the cache embedded in {@link View#setTag(Object)}.</br>
     * If the identifier is not found, it would return null.
     *
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findCachedView(View view, int id) {
        // Uses the view's own tag; a tag holding anything other than a SparseArray makes this cast
        // throw.
        SparseArray<View> tagCache = (SparseArray<View>) view.getTag();
        if (tagCache == null) {
            tagCache = new SparseArray<>();
            view.setTag(tagCache);
        }

        View target = tagCache.get(id);
        // A lookup that found nothing is stored as null, so it is repeated on every call.
        if (target == null) {
            target = view.findViewById(id);
            tagCache.put(id, target);
        }

        return (T) target;
    }
}
