/*
 * Runs a repeating network job on a schedule. run checks that the task is enabled and due, then
 * calls the subclass's performRegister and turns the outcome into the next due time. A caught
 * JSONException counts as a failure. Success stores the run time in registerTime and resets
 * retryIndex. Failure logs the error and walks retryIndex along getRetryIntervals.
 */
package app.register;

import sdk.applog.core.util.Logger;

import org.json.JSONException;

/**
 * A task that runs once it is due. After a success it waits getIntervalMillis(); after a failure
 * it retries along getRetryIntervals(), walked in order and held at the last step. All times are
 * in milliseconds.
 */
public abstract class NetworkTask {
    protected final TaskContext taskContext;
    /** Time of the last successful run, 0 when there was none. */
    protected long registerTime;
    /**
     * Counts failures since the last success. It picks the retry step and only grows until a
     * success resets it.
     */
    private int retryIndex;

    protected NetworkTask(TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public abstract boolean isEnabled();

    public abstract String getTaskName();

    public abstract long getIntervalMillis();

    public abstract long[] getRetryIntervals();

    public abstract boolean performRegister() throws JSONException;

    /**
     * Performs the task when it is enabled and due, and returns the time at which it is next due.
     */
    public long run() {
        // While registerTime is 0, dueTime is one interval after the epoch, so an enabled task
        // that has never succeeded always runs at once.
        long now = System.currentTimeMillis();
        long dueTime = registerTime + getIntervalMillis();
        if (!isEnabled() || now < dueTime) {
            return dueTime;
        }

        boolean success = false;
        JSONException error = null;
        try {
            success = performRegister();
        } catch (JSONException ex) {
            error = ex;
        }
        if (success) {
            registerTime = now;
            retryIndex = 0;
            return now + getIntervalMillis();
        }

        Logger.log(getTaskName() + " failed", error);
        long[] retryIntervals = getRetryIntervals();
        // The array must hold at least one step, since an empty one gives index -1. With steps {a,
        // b, c}, failures one to four wait a, b, c and c.
        long retryInterval = retryIntervals[Math.min(retryIndex, retryIntervals.length - 1)];
        retryIndex++;
        // registerTime is left unchanged, so a later call runs again at once. Only the caller
        // keeps the task to this retry time.
        return now + retryInterval;
    }
}
