/*
 * Runs Task objects on a fixed set of worker threads that pull from a shared priority queue,
 * highest priority first. That queue object is also the lock and wait/notify monitor guarding the
 * delayed list and worker wake-ups. Delayed posts are timed on the main-thread Handler and enter
 * the queue when they fire. Posting only works between start and stop; stop retires workers by
 * bumping a generation counter.
 */
package com.net.common;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public class TaskQueue {
    private Handler handler;
    private final int threadCount;
    private final WorkerThread[] workers;
    private final PriorityQueue<Task> taskQueue;
    private final List<DelayedTask> delayedTasks = new ArrayList<DelayedTask>();
    private boolean running = false;
    /**
     * Each worker copies this at creation; stop increments it so workers from an earlier start
     * exit even if start runs again before they wake.
     */
    private volatile int generation = 0;

    public TaskQueue(int numOfThreads) {
        this.threadCount = numOfThreads;
        this.workers = new WorkerThread[numOfThreads];
        this.taskQueue = new PriorityQueue<Task>(10, Task.priorityComparator);
        this.handler = new Handler(Looper.getMainLooper());
    }
    public TaskQueue() {
        this(1);
    }

    public boolean start() {
        if (!running) {
            running = true;

            for (int i = 0; i < threadCount; i++) {
                // Fresh threads are made on each start because a Thread cannot be started twice.
                workers[i] = new WorkerThread();
                workers[i].start();
            }
            return true;
        }
        return false;
    }

    public void stop() {
        if (running) {
            running = false;
            // Bumped before waking workers so they leave their loops; interrupt breaks a wait and
            // notifyAll wakes the rest. Queued tasks are kept.
            generation++;
            for (int i = 0; i < threadCount; i++) {
                workers[i].interrupt();
            }

            synchronized (taskQueue) {
                taskQueue.notifyAll();
            }
        }
    }

    public int post(Task runnable) {
        if (running) {
            Logger.debug("TaskQueue", "post task, runnable=" + runnable);
            synchronized (taskQueue) {
                taskQueue.add(runnable);
                taskQueue.notify();
                // The count includes delayed tasks, so with 2 queued and 1 delayed a new post
                // returns 4; 0 means the queue was not running.
                return taskQueue.size() + delayedTasks.size();
            }
        } else {
            Logger.error("TaskQueue", "post task but not running, runnable=" + runnable);
        }
        return 0;
    }

    public int postDelayed(final Task runnable, long delayInMillis) {
        if (running) {
            Logger.debug("TaskQueue", "post task delayed, runnable=" + runnable + ", delay=" + delayInMillis);
            synchronized (taskQueue) {
                DelayedTask task = new DelayedTask(runnable);
                delayedTasks.add(task);
                handler.postDelayed(task, delayInMillis);
                return taskQueue.size() + delayedTasks.size();
            }
        } else {
            Logger.error("TaskQueue", "post task delayed but not running, runnable=" + runnable);
        }
        return 0;
    }

    public boolean isRunning() {
        return running;
    }

    private class DelayedTask implements Runnable {
        private Task task;


        public DelayedTask(Task task) {
            this.task = task;
        }

        @Override
        public void run() {
            synchronized (taskQueue) {
                // Removing under the lock keeps the pending count accurate; after stop the task is
                // dropped rather than posted.
                delayedTasks.remove(this);
                if (running) {
                    post(task);
                }
            }
        }
    }

    private class WorkerThread extends Thread {
        private final int gen = generation;

        @Override
        public void run() {
            while (running && gen == generation) {
                Task work = null;
                synchronized (taskQueue) {
                    if (!taskQueue.isEmpty()) {
                        work = taskQueue.remove();
                    }
                }

                if (work != null) {
                    try {
                        // Runs outside the lock so other workers can take tasks meanwhile;
                        // exceptions are logged so a failing task does not end the worker thread.
                        work.run();
                    } catch (Exception e) {
                        Logger.errorWithException("TaskQueue", "executing work exception", e);
                    }
                }

                synchronized (taskQueue) {

                    // Tasks flagged as finished are queued again.
                    if (running && gen == generation && work != null && work.isFinished()) {
                        taskQueue.add(work);
                    }

                    // Looping rechecks the condition after spurious or interrupt wake-ups, ending
                    // once stop changes running or the generation.
                    while (taskQueue.isEmpty() && running && gen == generation) {
                        try {
                            taskQueue.wait();
                        } catch (Exception e) {
                            Logger.errorWithException("TaskQueue", "wait exception", e);
                        }
                    }
                }
            }
        }
    }
}
