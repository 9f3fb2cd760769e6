/*
 * An activity base that tracks the tasks started with itself as the listener in a LifeCycleHolder,
 * and cancels and disconnects all of them when the activity is destroyed.
 */
package com.qihoo.safe.common.task;

import android.annotation.SuppressLint;
import android.support.v7.app.AppCompatActivity;

@SuppressLint("Registered")
public class TaskActivity extends AppCompatActivity implements BetterAsyncTask.LifecycleListener {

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
    protected void onDestroy() {
        super.onDestroy();
        holder.detachAll();
    }
}
