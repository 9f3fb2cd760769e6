/*
 * Extends AsyncTask so that a task can report to a UI callback and register with an owner that can
 * cancel it. executeWithListener attaches the task to a LifecycleListener before running it on the
 * given executor. The final main-thread hooks forward to the Callback, and finishing or cancelling
 * with a result detaches the task and drops both references. A subclass reports failure by calling
 * setError from its background work, which turns the final result into onError instead of
 * onResult.
 */
package com.qihoo.safe.common.task;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public abstract class BetterAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    // 父亲：负责通知任务开始与结束。
    private LifecycleListener listener;
    // 回调：对于UI来说负责展示任务完成情况。
    private Callback callback;
    // 错误
    private Throwable error;

    /**
     * Read in onPostExecute to choose between onError and onResult; neither reset nor detach
     * clears it.
     */
    protected void setError(Throwable t) {
        error = t;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (null != callback) callback.onPreExecute2();
    }

    @Override
    protected final void onProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);
        if (null != callback) callback.onProgress(values);
    }

    @Override
    protected final void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (null != callback) {
            // onPostExecute2 comes first, then exactly one of onError or onResult.
            callback.onPostExecute2();
            if (null != error) callback.onError(error);
            else callback.onResult(result);
        }
        detach();
    }

    @Override
    protected final void onCancelled(Result result) {
        // AsyncTask's onCancelled(Result) calls onCancelled(), so the callback gets
        // onCancelledWithoutResult before onCancelled2.
        super.onCancelled(result);
        if (null != callback) callback.onCancelled2(result);
        detach();
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        if (null != callback) callback.onCancelledWithoutResult();
    }

    /**
     * Drops the listener and callback without telling the listener, so later hooks reach nobody;
     * LifeCycleHolder calls it after cancelling.
     */
    public final void reset() {
        listener = null;
        callback = null;
    }

    public BetterAsyncTask<Params, Progress, Result> setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * parentListener must be non-null, since attachTask is called on it before the task starts.
     */
    public final AsyncTask<Params, Progress, Result> executeWithListener(LifecycleListener parentListener, Executor executor, Params... params) {
        attachListener(parentListener);
        return super.executeOnExecutor(executor, params);
    }

    private void attachListener(LifecycleListener parent) {
        parent.attachTask(this);
        this.listener = parent;
    }

    private void detach() {
        if (null != listener) listener.detachTask(this);
        listener = null;
        callback = null;
    }

    @Override
    public String toString() {
        return "BetterAsyncTask{" +
                "mParent=" + listener +
                ", mCallback=" + callback +
                ", mError=" + error +
                ", getStatus()=" + getStatus() +
                '}';
    }

    public interface LifecycleListener {
        void attachTask(BetterAsyncTask task);

        void detachTask(BetterAsyncTask task);
    }

    public interface Callback<Progress, Result> {
        void onPreExecute2();

        void onPostExecute2();

        void onProgress(Progress... values);

        void onResult(Result result);

        void onError(Throwable t);

        void onCancelled2(Result result);

        void onCancelledWithoutResult();
    }

    /**
     * No-op Callback to subclass when only some of the events matter.
     */
    public static class EmptyCallback<Progress, Result> implements Callback<Progress, Result> {
        public void onPreExecute2() {
        }

        public void onPostExecute2() {
        }

        public void onProgress(Progress... values) {
        }

        public void onResult(Result result) {
        }

        public void onError(Throwable t) {
        }

        public void onCancelled2(Result result) {
        }

        public void onCancelledWithoutResult() {
        }
    }
}
