/*
 * Coroutine dispatcher that passes every block to its scheduler field through
 * TaskScheduler.dispatchWithDefaults, with 6 for normal dispatch and 2 for yields.
 */
package app.dispatch;

import coroutinecore.CoroutineContext;

import coroutines.ExecutorCoroutineDispatcher;

/**
 * Dispatcher that hands its blocks to {@link #scheduler}.
 */
public abstract class BlockingDispatcher extends ExecutorCoroutineDispatcher {

    /**
     * Read on every dispatch, not captured, so it must be assigned before the first block is
     * dispatched.
     */
    public TaskScheduler scheduler;

    @Override
    public final void dispatch(CoroutineContext context, Runnable block) {
        TaskScheduler.dispatchWithDefaults(this.scheduler, block, 6);
    }

    @Override
    public final void dispatchYield(CoroutineContext context, Runnable block) {
        TaskScheduler.dispatchWithDefaults(this.scheduler, block, 2);
    }
}
