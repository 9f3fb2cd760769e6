/*
 * Base for queued work units with an integer priority, default 5, and a finished flag that
 * TaskQueue reads after each run to decide whether to queue the task again.
 */
package com.net.common;

import java.util.Comparator;

public abstract class Task implements Runnable {
    private int priority = 5;
    private boolean finished;

    // Orders tasks with a higher priority value first.
    public static Comparator<Task> priorityComparator = new Comparator<Task>() {
        @Override
        public int compare(Task a, Task b) {
            // Priorities 9 and 5 compare as -1, so the task with priority 9 leaves a PriorityQueue
            // first.
            int val1 = a.getPriority();
            int val2 = b.getPriority();
            return val1 < val2 ? 1 : (val1 > val2 ? -1 : 0);
        }
    };

    public Task() {
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return finished;
    }
}
