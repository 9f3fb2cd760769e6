/*
 * Keeps the set of tasks that an owning screen has registered. On detachAll it cancels each task
 * without interrupting it, cuts the task's callback and listener, and then forgets it.
 */
package com.qihoo.safe.common.task;

import com.qihoo.safe.remotecontrol.util.LogUtil;

import java.util.HashSet;
import java.util.Set;

public class LifeCycleHolder implements BetterAsyncTask.LifecycleListener {

    private Set<BetterAsyncTask> tasks = new HashSet<>();

    @Override
    public void attachTask(BetterAsyncTask task) {
        tasks.add(task);
        LogUtil.logDebugf("LifeCycleHolder", "add task: %s, tasks: %d", task, tasks.size());
    }

    @Override
    public void detachTask(BetterAsyncTask task) {
        tasks.remove(task);
        LogUtil.logDebugf("LifeCycleHolder", "remove task: %s, tasks: %d", task, tasks.size());
    }

    public void detachAll() {
        for (BetterAsyncTask task : tasks) {
            // reset follows cancel, so the task's later cancel hooks reach no callback and do not
            // call back into detachTask.
            task.cancel(false);
            task.reset();
            LogUtil.logDebugf("LifeCycleHolder", "detach task: %s", task);
        }
        tasks.clear();
    }
}
