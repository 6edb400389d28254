/*
 * Unit of scheduled work that wraps a Runnable; ScheduledTask holds its submission time and
 * blocking flag, run delegates straight to the block, and toString builds a diagnostic label.
 */
package app.dispatch;

import coroutines.CoroutineLaunchers;

import app.core.UrlUtils;

/**
 * Scheduled task that runs the wrapped {@link Runnable}.
 */
public final class DispatchTask extends ScheduledTask {

    public final Runnable block;

    public DispatchTask(Runnable block, long submissionTime, boolean isBlocking) {
        super(submissionTime, isBlocking);
        this.block = block;
    }

    @Override
    public final void run() {
        this.block.run();
    }

    @Override
    public final String toString() {
        // Label shape: a block of class Job submitted at 100 as blocking gives Task[Job@<hex
        // address>, 100, Blocking], with the last part and the bracket added by appendAndClose.
        Runnable runnable = this.block;
        StringBuilder sb = new StringBuilder("Task[");
        sb.append(runnable.getClass().getSimpleName());
        sb.append('@');
        sb.append(CoroutineLaunchers.hexAddress(runnable));
        sb.append(", ");
        sb.append(submissionTime);
        sb.append(", ");
        return UrlUtils.appendAndClose(sb, this.blocking ? "Blocking" : "Non-blocking", ']');
    }
}
