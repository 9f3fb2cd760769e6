/*
 * A fragment base that registers its tasks in a LifeCycleHolder and, once the fragment detaches,
 * cancels them and clears their callbacks.
 */
package com.qihoo.safe.common.task;

import android.support.v4.app.Fragment;

public class TaskFragment extends Fragment implements BetterAsyncTask.LifecycleListener {

    private LifeCycleHolder holder = new LifeCycleHolder();

    @Override
    public void attachTask(BetterAsyncTask task) {
        holder.attachTask(task);
    }

    @Override
    public void detachTask(BetterAsyncTask task) {
        holder.detachTask(task);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        holder.detachAll();
    }
}
