/*
 * A single consumer over a LinkedList queue guarded by the list's own monitor. addTask appends and
 * wakes the thread; run waits while the queue is empty and takes tasks from the front. Tasks run
 * outside the lock, so adding or clearing never waits for a running task. Nothing runs until
 * start() is called.
 */
package com.car.common.task;

import android.os.Process;
import android.util.Log;

import java.util.LinkedList;

/**
 * A thread that runs queued WorkerTasks one after another. With setMaxTasks(n) only the newest n
 * tasks are kept: older waiting tasks are cancelled and dropped when a new one is added.
 */
public class WorkerThread extends Thread {

    private static final String TAG = "WorkerThread";

    private final LinkedList<WorkerTask> tasks = new LinkedList<WorkerTask>();
    private int maxTasks = 0;
    private int threadPriority = Process.THREAD_PRIORITY_DEFAULT;

    public WorkerThread(String name) {
        super(name);
        // A daemon thread, so a worker waiting for tasks does not keep the process from exiting.
        setDaemon(true);
    }

    /** 0 means no limit. */
    public void setMaxTasks(int maxTasks) {
        this.maxTasks = maxTasks;
    }

    /** A Linux thread priority (Process.THREAD_PRIORITY_*), applied when the thread runs. */
    public void setThreadPriority(int priority) {
        this.threadPriority = priority;
    }

    public void addTask(WorkerTask task) {
        synchronized (tasks) {
            tasks.addLast(task);
            // Trims from the front. For example, with maxTasks 2 and queue A,B, adding C cancels A
            // and leaves B,C. The running task is no longer in the list and is never cancelled.
            while (maxTasks > 0 && tasks.size() > maxTasks) {
                tasks.removeFirst().cancel();
            }
            tasks.notifyAll();
        }
    }

    public void clearTasks() {
        synchronized (tasks) {
            while (!tasks.isEmpty()) {
                tasks.removeFirst().cancel();
            }
        }
    }

    @Override
    public void run() {
        // Process.setThreadPriority with no thread id applies to the calling thread, which is why
        // it is set here inside run.
        Process.setThreadPriority(threadPriority);
        while (!isInterrupted()) {
            WorkerTask task;
            synchronized (tasks) {
                while (tasks.isEmpty()) {
                    try {
                        tasks.wait();
                    } catch (InterruptedException e) {
                        Log.d(TAG, getName() + " interrupted");
                        return;
                    }
                }
                task = tasks.removeFirst();
            }
            // Nothing catches exceptions from execute, so one that escapes ends this thread and
            // leaves the queued tasks unrun.
            task.execute();
        }
    }
}
