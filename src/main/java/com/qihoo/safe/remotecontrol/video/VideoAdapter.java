/*
 * Binds rows of a MediaStore video cursor to RecyclerView items in either a grid layout or a card
 * layout, chosen by viewStyle. Thumbnails are decoded off the main thread into a cache bounded by
 * bitmap bytes, and each one is faded in only if the target view still shows the same video.
 * Selection state lives in selectedIds and selectionMode. A click either toggles an id's
 * membership or is forwarded to the VideoActionListener, and a selection change made while the
 * mode is on is reported to the listener as a copy. The cursor must be supplied through
 * swapCursor; until then the adapter reports zero items.
 */
package com.qihoo.safe.remotecontrol.video;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.RxUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.util.List;

class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    /**
     * interface to send click events to view listener
     */
    interface VideoActionListener {

        /**
         * Receives a fresh copy of the selected ids after a change, and only while selection mode
         * is on.
         */
        void onSelectionChanged(List<Long> selectedIds);

        /**
         * Called outside selection mode with the content URI of the tapped video.
         */
        void onVideoClick(Uri uri);

        /**
         * Called outside selection mode on a long press; in selection mode a long press toggles
         * the selection instead.
         */
        void onVideoLongClick(long id);
    }

    private static final String TAG = VideoAdapter.class.getSimpleName();

    /**
     * Null until swapCursor supplies one; getItemCount treats null as empty, while bindItem
     * assumes it is non-null.
     */
    private Cursor cursor;

    /* view style: 0: grid (default), 1: list */
    private int viewStyle = 0;

    private Context context;

    private Drawable playIcon;

    private Drawable checkIcon;

    /**
     * Created lazily on the first thumbnail load and then shared by every later background decode.
     */
    private BitmapFactory.Options thumbnailOptions;

    /**
     * Bounded by total bitmap bytes, not entry count, because sizeOf returns getByteCount. The
     * limit is 4 * 1024 * 1024 = 4194304 bytes, so a 100x100 ARGB_8888 bitmap, for example, uses
     * 40000 of them. Entries are keyed by video id.
     */
    private LruCache<Long, Bitmap> thumbnailCache = new LruCache<Long, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(Long key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private VideoActionListener listener;

    /**
     * Holds video ids, not adapter positions, so a selection follows the video when rows move;
     * bindItem checks membership for each row.
     */
    private List<Long> selectedIds = Lists.newArrayList();

    private boolean selectionMode;

    public VideoAdapter(Context context) {
        playIcon = IconFontUtil.createSmallIconDrawable(context, R.string.ic_video_play, Color.WHITE);
        checkIcon = IconFontUtil.createSmallIconDrawable(context, R.string.ic_check,
                context.getResources().getColor(R.color.colorAccent));
        this.context = context;
    }

    /**
     * Inflates the grid layout for style 0 and the card layout for any other value, reading the
     * field rather than viewType. getItemViewType returns the same field, so holders inflated for
     * the old layout are not recycled into the new one.
     */
    public VideoViewHolder createVideoViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewStyle == 0) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_grid_item, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_card_item, parent, false);
        }

        VideoViewHolder holder = new VideoViewHolder(itemView);
        return holder;
    }

    public void bindItem(final VideoViewHolder holder, final int position) {
        // Moves the shared cursor to this row; the column reads below depend on it, so nothing may
        // move the cursor between here and them.
        cursor.moveToPosition(position);

        final long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
        long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
        long date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));

        // Any holder view may be null because the two layouts need not contain every id, so each
        // one is checked before use.
        if (holder.titleView != null) holder.titleView.setText(title);
        if (holder.dateView != null)
            holder.dateView.setText(DateUtils.formatDateTime(context, date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        // DURATION is in milliseconds; dividing by 1000 gives whole seconds, so 125000 becomes 125
        // and is shown as 2:05.
        if (holder.durationView != null)
            holder.durationView.setText(DateUtils.formatElapsedTime(duration / 1000));

        // load thumbnail
        if (holder.thumbnailView != null) {
            loadThumbnail(holder.thumbnailView, id);
        }

        // play icon
        if (holder.playbackView != null) {
            holder.playbackView.setImageDrawable(playIcon);
        }

        // selection indicator
        if (holder.selectionView != null) {
            holder.selectionView.setImageDrawable(checkIcon);

            // The check mark shows only for ids in selectedIds while selection mode is on;
            // INVISIBLE keeps its space so the item does not change size.
            if (selectionMode) {
                if (selectedIds.contains(id)) {
                    holder.selectionView.setVisibility(View.VISIBLE);
                } else {
                    holder.selectionView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.selectionView.setVisibility(View.INVISIBLE);
            }
        }

        // Listeners are reassigned on every bind because holders are reused for other rows; each
        // one captures this row's id and holder.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionMode) {
                    toggleSelection(holder, id);
                } else {
                    // Builds the content URI by appending the numeric id to the external video
                    // URI.
                    Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
                    if (listener != null) {
                        listener.onVideoClick(uri);
                    }
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // select this video
                if (selectionMode) {
                    toggleSelection(holder, id);
                } else {
                    if (listener != null) {
                        listener.onVideoLongClick(id);
                    }
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Every item gets the same type, the current style, so a style change invalidates all
        // recycled holders at once.
        return viewStyle;
    }

    public void setViewStyle(int viewStyle) {
        this.viewStyle = viewStyle;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (cursor != null) {
            return cursor.getCount();
        }

        return 0;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Returns the previous cursor for the caller to handle, or null when the same cursor is passed
     * again, in which case nothing is refreshed. The adapter closes neither cursor.
     */
    public Cursor swapCursor(Cursor cursor) {
        if (cursor == this.cursor) {
            return null;
        }

        Cursor old = this.cursor;
        this.cursor = cursor;

        notifyDataSetChanged();
        return old;
    }

    /**
     * The lookups run once per holder; a field stays null when its id is missing from the inflated
     * layout.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView;
        ImageView playbackView;
        ImageView selectionView;
        TextView durationView;
        TextView titleView;
        TextView dateView;

        public VideoViewHolder(View itemView) {
            super(itemView);

            thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
            playbackView = (ImageView) itemView.findViewById(R.id.playback);
            selectionView = (ImageView) itemView.findViewById(R.id.selection);
            durationView = (TextView) itemView.findViewById(R.id.duration);
            titleView = (TextView) itemView.findViewById(R.id.contactName);
            dateView = (TextView) itemView.findViewById(R.id.date);
        }
    }

    private void loadThumbnail(final ImageView imageView, final long id) {
        if (thumbnailOptions == null) {
            thumbnailOptions = new BitmapFactory.Options();
            thumbnailOptions.inDither = true;
            thumbnailOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        // Tags the view with the id it should show, so a decode that finishes after the view was
        // rebound to another video is discarded by the subscriber.
        imageView.setTag(R.id.thumbnail, id);
        Bitmap thumbnail = thumbnailCache.get(id);
        if (thumbnail != null) {
            imageView.setImageBitmap(thumbnail);
            return;
        }

        // set to an empty image first..
        imageView.setImageDrawable(null);

        // query the thumbnail
        Observable.just(id)
                .map(new Func1<Long, Bitmap>() {
                    @Override
                    public Bitmap call(Long id) {
                        // Runs on a new thread for each request. The bitmap is cached here, so a
                        // later bind of the same id hits the cache even if this result is
                        // discarded.
                        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                                id, MediaStore.Video.Thumbnails.MINI_KIND, thumbnailOptions);
                        if (bitmap != null) {
                            thumbnailCache.put(id, bitmap);
                        }

                        return bitmap;
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        // Applies the bitmap only if the view's tag still equals this id;
                        // otherwise the holder has already moved on to another row.
                        if (bitmap != null && Long.valueOf(id).equals(imageView.getTag(R.id.thumbnail))) {
                            // Fades from transparent to the thumbnail over 300 ms; cache hits at
                            // the top of the method skip this and are set directly.
                            TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{
                                    new ColorDrawable(Color.TRANSPARENT),
                                    new BitmapDrawable(bitmap)
                            });
                            imageView.setImageDrawable(drawable);
                            drawable.startTransition(300);
                        }
                    }
                }, RxUtils.logErrorAction());
    }

    /**
     * Leaving selection mode clears the selection; entering it keeps whatever is already selected.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;

        if (!this.selectionMode) {
            clearSelections();
        }
    }

    /**
     * Rebinds every item so all check marks are hidden. The listener hears of this only if
     * selection mode is still on, so clearing on leaving the mode sends no callback.
     */
    void clearSelections() {
        LogUtil.logDebug(TAG, "clearSelections");
        selectedIds.clear();
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    private void toggleSelection(VideoViewHolder holder, long id) {
        LogUtil.logDebugf(TAG, "toggleSelection: %d", id);
        if (selectedIds.contains(id)) {
            // A long argument cannot narrow to int, so this resolves to remove(Object) and removes
            // the id value, not an element at an index.
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
        LogUtil.logDebugf(TAG, " selections: %s", Joiner.on(", ").join(selectedIds));
        // Refreshes only the toggled row, found by the holder's current layout position.
        notifyItemChanged(holder.getLayoutPosition());
        notifySelectionChanged();
    }

    List<Long> getSelectedIds() {
        // Returns a copy, so callers can keep or change the list without touching the adapter's
        // selection.
        return Lists.newArrayList(selectedIds);
    }

    private void notifySelectionChanged() {
        if (listener != null) {
            if (selectionMode) {
                listener.onSelectionChanged(getSelectedIds());
            }
        }
    }

    public void setListener(VideoActionListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored unless selection mode is on, so callers must enable the mode first.
     */
    public void setSelected(long id, boolean selected) {
        if (selectionMode) {
            if (selected) {
                selectedIds.add(id);
            } else {
                selectedIds.remove(id);
            }
            notifyDataSetChanged();
            notifySelectionChanged();
        }
    }
}
