/*
 * Shows the app's own videos, read through a CursorLoader, in a RecyclerView whose tabs switch
 * between a three-column grid and a single-column card list. The fragment is the adapter's
 * VideoActionListener: a tap opens playback, and a long press or the trash button enters a delete
 * mode in which taps select videos and the footer's delete button removes them from MediaStore.
 * Entering and leaving delete mode animates the toolbar, tab bar and footer together through one
 * ValueAnimator that can reverse mid-way. onCreateView builds the toolbar and tabs before the
 * RecyclerView, which reads the selected tab, and starts the loader last so its callbacks find
 * every view in place.
 */
package com.qihoo.safe.remotecontrol.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.qihoo.safe.common.task.TaskFragment;
import com.qihoo.safe.common.text.TextDrawable;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.util.AppConstants;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.RxUtils;
import com.qihoo.sdk.report.StatAgent;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

import java.util.List;

public class VideoFragment extends TaskFragment
        implements TabLayout.OnTabSelectedListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        VideoAdapter.VideoActionListener {

    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Created once and reconfigured in place by setLayoutMode, so the RecyclerView keeps a single
     * decoration.
     */
    private GridSpacingDecoration spacingDecoration = new GridSpacingDecoration();

    private Toolbar toolbar;
    private TabLayout tabs;
    private View tabBar;
    private View footerBar;

    private View toolbarTitle;
    private ImageView trashButton;
    private TextView deleteButton;

    /**
     * Kept so that a new mode switch can start from the current animated value of the previous
     * one.
     */
    private ValueAnimator modeAnimator;

    /**
     * real currently selected tab
     */
    private int currentTab;

    /**
     * whether currently in delete mode
     */
    private boolean isDeleteMode;

    private View emptyView;

    public static VideoFragment newInstance() {
        VideoFragment fragment = new VideoFragment();

        return fragment;
    }

    public VideoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        setupToolbar(view);

        setupTabs(view);

        setupFooter(view);

        setupRecyclerView(view);

        // Started after every view exists, because updateCursor touches the trash button, the
        // empty view and the adapter.
        getLoaderManager().initLoader(0, null, this);

        return view;
    }

    private void setupRecyclerView(View view) {
        layoutManager = new GridLayoutManager(getContext(), 3);

        recyclerView = (RecyclerView) view.findViewById(R.id.videos);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new VideoAdapter(getContext());
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);

        // The selected tab position doubles as the adapter's view style (0 grid, 1 card), and
        // currentTab is seeded with it so setLayoutMode does not redo this setup for the same tab.
        int position = tabs.getSelectedTabPosition();
        currentTab = position;
        recyclerView.setLayoutManager(layoutManager);
        adapter.setViewStyle(position);
        // Starts with grid spacing and three columns to match the layout manager created above.
        spacingDecoration.setSpacing(3,
                getContext().getResources().getDimensionPixelSize(R.dimen.video_grid_gap));
        recyclerView.addItemDecoration(spacingDecoration);

        emptyView = view.findViewById(R.id.empty);
    }

    private void setupToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.actionbar);
        toolbar.setTitle(R.string.title_video);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
        trashButton = (ImageView) toolbar.findViewById(R.id.trash);
        // The trash icon is bright when enabled and dim when disabled; updateCursor disables it
        // when there are no videos.
        trashButton.setImageDrawable(
                createStateIcon(R.string.ic_delete, android.R.attr.state_enabled));
        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterDeleteMode();
            }
        });

        toolbarTitle = toolbar.findViewById(android.R.id.title);
    }

    private void setupTabs(View view) {
        tabs = (TabLayout) view.findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setIcon(
                createStateIcon(R.string.ic_view_grid, android.R.attr.state_selected)));
        tabs.addTab(tabs.newTab().setIcon(
                createStateIcon(R.string.ic_view_land, android.R.attr.state_selected)));
        // Tab 0 is the grid and tab 1 is the card list; setLayoutMode and setDeleteMode rely on
        // this order.
        tabs.setOnTabSelectedListener(this);

        tabBar = view.findViewById(R.id.tabBar);
    }

    /**
     * Builds a two-state icon: the white version when the given state attribute is set, otherwise
     * the disabled-colour version. The empty state set matches any state, so it is added second;
     * added first, it would always win. The bounds come from the active icon's intrinsic size.
     */
    private StateListDrawable createStateIcon(int iconRes, int checkedAttr) {
        StateListDrawable selector = new StateListDrawable();
        TextDrawable active = IconFontUtil.createSmallIconDrawable(getContext(), iconRes, Color.WHITE);
        TextDrawable inactive = IconFontUtil.createSmallIconDrawable(getContext(), iconRes,
                getContext().getResources().getColor(R.color.colorTextDisabledInverse));
        selector.addState(new int[]{checkedAttr}, active);
        selector.addState(new int[0], inactive);
        selector.setBounds(new Rect(0, 0,
                active.getIntrinsicWidth(), active.getIntrinsicHeight()));
        return selector;
    }

    private void setupFooter(View view) {
        // Cancel leaves delete mode without deleting; the delete button leaves it after deleting
        // the selected ids.
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishDeleteMode(false);
            }
        });
        deleteButton = (TextView) view.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishDeleteMode(true);
            }
        });

        footerBar = view.findViewById(R.id.footerBar);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // These reporting calls pair with the ones in onPause under the same page name.
        StatAgent.onResume(getContext());
        StatAgent.onPageStart(getContext(), VideoFragment.class.getSimpleName());
    }


    @Override
    public void onPause() {
        super.onPause();
        StatAgent.onPause(getContext());
        StatAgent.onPageEnd(getContext(), VideoFragment.class.getSimpleName());
    }

    /**
     * Back first leaves delete mode. Only outside that mode does it pop this fragment from a
     * RemoteControlActivity host or finish any other host activity.
     */
    private void handleBack() {
        if (isDeleteMode) {
            finishDeleteMode(false);
        } else {
            Activity activity = getActivity();
            if (activity instanceof RemoteControlActivity) {
                ((RemoteControlActivity) activity).popFragment();
            } else {
                activity.finish();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Asks for every column, because the adapter reads id, title, duration and date by name.
        // It keeps only videos whose file path contains AppConstants.appDir anywhere, orders them
        // newest first by DATE_TAKEN, and passes the path wrapped in % wildcards as a bound
        // argument.
        return new CursorLoader(getContext(),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Video.Media.DATA + " LIKE ?",
                new String[]{"%" + AppConstants.appDir + "%"},
                MediaStore.Video.Media.DATE_TAKEN + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        updateCursor(loader, cursor);
    }

    public void updateCursor(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor disables the trash button, shows the empty view and forces delete
        // mode off, since nothing could be selected.
        boolean enabled = (cursor != null && cursor.getCount() > 0);
        trashButton.setEnabled(enabled);

        // exit delete mode if no videos
        if (isDeleteMode && !enabled) {
            finishDeleteMode(false);
        }

        // show "No video" text
        emptyView.setVisibility(enabled ? View.GONE : View.VISIBLE);

        // The previous cursor returned here is neither used nor closed.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so the list shows no items once the loader resets.
        adapter.swapCursor(null);
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        setLayoutMode(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    private void setLayoutMode(int position) {
        // Skips the setup when the requested tab is already the one shown; currentTab tracks this
        // separately from the TabLayout.
        if (currentTab != position) {
            currentTab = position;

            int gap;
            int columns;
            // Tab 0 gives three columns with the grid gap; any other tab gives one column with the
            // card gap.
            if (position == 0) {
                gap = getContext().getResources().getDimensionPixelSize(R.dimen.video_grid_gap);
                columns = 3;
            } else {
                gap = getContext().getResources().getDimensionPixelSize(R.dimen.video_card_gap);
                columns = 1;
            }

            spacingDecoration.setSpacing(columns, gap);
            // The span count and decoration change before the adapter rebinds, so items are
            // re-created with the new layout under the new grid.
            layoutManager.setSpanCount(position == 0 ? 3 : 1);
            adapter.setViewStyle(position);
        }
    }

    /**
     * enter selection mode
     */
    private void enterDeleteMode() {
        setDeleteMode(true);
    }

    /**
     * leave selection mode, maybe with delete operation
     */
    private void finishDeleteMode(boolean needDelete) {
        LogUtil.logDebugf("VideoFragment", "finishDeleteVideo: %s", needDelete);
        if (needDelete) {
            // getSelectedIds returns a copy, so setDeleteMode(false) below can clear the adapter's
            // selection without changing the list being deleted.
            List<Long> ids = adapter.getSelectedIds();
            if (!ids.isEmpty()) {
                // delete files
                Observable.<List<Long>>just(ids)
                        .map(new Func1<List<Long>, Integer>() {
                            @Override
                            public Integer call(List<Long> ids) {
                                // The ids are joined into an SQL IN clause, e.g. [12, 15] gives
                                // _id IN (12, 15). The number of deleted rows is only logged.
                                String idList = Joiner.on(", ").join(ids);
                                LogUtil.logDebugf("VideoFragment", " to delete %s", idList);
                                return getContext().getContentResolver().delete(
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        MediaStore.Video.Media._ID + " IN (" + idList + ")",
                                        null);
                            }
                        })
                        .compose(RxUtils.<Integer>subscribeIoObserveMain())
                        .subscribe(new Action1<Integer>() {
                            @Override
                            public void call(Integer result) {
                                onDeleted(result);
                            }

                            public void onDeleted(Integer result) {
                                LogUtil.logDebugf("VideoFragment", "rows deleted: %d", result);
                            }
                        }, RxUtils.logErrorAction());
            } else {
                LogUtil.logDebug("VideoFragment", "empty selection");
            }
        }

        // Runs in every case, whether needDelete is true or false and whether or not the selection
        // is empty.
        setDeleteMode(false);
    }

    /**
     * switch delete mode between true and false
     */
    private void setDeleteMode(final boolean toDeleteMode) {
        isDeleteMode = toDeleteMode;

        toolbar.setTitle(toDeleteMode ? R.string.title_delete_video : R.string.title_video);

        // Turning selection mode off also clears the adapter's selection.
        adapter.setSelectionMode(toDeleteMode);

        // The delete button starts disabled with its plain label; onSelectionChanged enables it
        // and adds the count once something is selected.
        deleteButton.setText(R.string.action_delete);
        deleteButton.setEnabled(false);

        if (toDeleteMode) {
            // 自动切换到网格视图
            tabs.getTabAt(0).select();
        }

        // The animated value runs from 0 (normal) to 1 (delete mode). If an earlier switch is
        // still running, the new one starts from its current value, so a quick reverse continues
        // from mid-way instead of jumping.
        float target = toDeleteMode ? 1 : 0;
        float source = 0;
        if (modeAnimator != null) {
            source = (float) modeAnimator.getAnimatedValue();
            // Cancelling makes the old animator's end listener run now, in its own direction,
            // before the new animator's start listener shows the views it needs again.
            modeAnimator.cancel();
        }

        modeAnimator = ValueAnimator.ofFloat(source, target);
        // The overshoot carries the value past the target before it settles, e.g. above 1 when
        // entering and below 0 when leaving.
        modeAnimator.setInterpolator(new OvershootInterpolator());
        modeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float value = (float) animator.getAnimatedValue();
                // The trash button fades and shrinks as the value rises; when the value
                // overshoots, revert moves past 0 or 1 and the scale follows it.
                float revert = 1 - value;
                trashButton.setAlpha(revert);
                trashButton.setScaleX(revert);
                trashButton.setScaleY(revert);

                int maxHeight = getResources().getDimensionPixelSize(R.dimen.button_bar_height);
                // Heights are clamped at 0 because overshoot can make value or revert negative. At
                // value 0.5 with a 48 px bar, the footer and the tab bar are each 24 px tall and
                // the title is turned 180 degrees.
                float animatedHeight = Math.max(maxHeight * value, 0);
                ViewGroup.LayoutParams footerParams = footerBar.getLayoutParams();
                if (footerParams != null) {
                    footerParams.height = (int) animatedHeight;
                }
                float animatedBottom = Math.max(maxHeight * revert, 0);
                ViewGroup.LayoutParams bottomParams = tabBar.getLayoutParams();
                if (bottomParams != null) {
                    bottomParams.height = (int) animatedBottom;
                }

                float animatedRotation = 360 * value;
                toolbarTitle.setRotationX(animatedRotation);

                // Changing LayoutParams heights alone does not trigger a layout pass, so one is
                // requested on every frame; getView is null once the view is destroyed.
                if (getView() != null) {
                    getView().requestLayout();
                }
            }
        });
        modeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The incoming bar becomes visible before it grows; the outgoing views are hidden
                // only when the animation ends.
                if (toDeleteMode) {
                    footerBar.setVisibility(View.VISIBLE);
                } else {
                    trashButton.setVisibility(View.VISIBLE);
                    tabBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (toDeleteMode) {
                    trashButton.setVisibility(View.GONE);
                    tabBar.setVisibility(View.GONE);
                } else {
                    footerBar.setVisibility(View.GONE);
                }
            }
        });
        modeAnimator.start();
    }

    @Override
    public void onVideoClick(Uri uri) {
        LogUtil.logDebugf("VideoFragment", "onPlayVideo: %s", uri);
        // An explicit intent to PlaybackActivity that carries the video's content URI as its data.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, getContext(), PlaybackActivity.class);
        startActivity(intent);
    }

    @Override
    public void onSelectionChanged(List<Long> selectedIds) {
        // Labels change only in delete mode. With three videos selected, both labels get " (3)"
        // appended; with none selected, they return to the plain text.
        if (isDeleteMode) {
            deleteButton.setEnabled(!selectedIds.isEmpty());

            int count = selectedIds.size();
            String footerText = getString(R.string.action_delete);
            String toolbarText = getString(R.string.title_delete_video);
            if (count > 0) {
                String text = " (" + count + ")";
                footerText += text;
                toolbarText += text;
            }
            deleteButton.setText(footerText);
            toolbar.setTitle(toolbarText);
        }
    }

    @Override
    public void onVideoLongClick(long videoId) {
        // select this video
        enterDeleteMode();
        // Runs after enterDeleteMode because setSelected is ignored unless the adapter's selection
        // mode is already on.
        adapter.setSelected(videoId, true);
    }
}
