/*
 * A base type for queued work: subclasses supply execute and may override cancel, which does
 * nothing here.
 */
package com.car.common.task;

/**
 * One unit of work run by a WorkerThread. cancel() is called for a task that is dropped before it
 * ran (the queue was cleared or it was pushed out by newer tasks).
 */
public abstract class WorkerTask {

    public abstract void execute();

    public void cancel() {
    }
}
