/*
 * IO dispatcher with no limit of its own; both dispatch paths submit to DefaultDispatcher's
 * scheduler with the first flag true, and the second flag is true only for yields.
 */
package app.dispatch;

import coroutinecore.CoroutineContext;

import coroutines.CoroutineDispatcher;

import internals.DispatcherUtils;

/**
 * Dispatcher that forwards its blocks to the scheduler of
 * {@link DefaultDispatcher#instance}.
 */
public final class LimitedIoDispatcher extends CoroutineDispatcher {
    public static final LimitedIoDispatcher instance = new LimitedIoDispatcher();

    @Override
    public final void dispatch(CoroutineContext context, Runnable block) {
        DefaultDispatcher.instance.scheduler.dispatch(block, true, false);
    }

    @Override
    public final void dispatchYield(CoroutineContext context, Runnable block) {
        DefaultDispatcher.instance.scheduler.dispatch(block, true, true);
    }

    /**
     * After checkParallelism, a request of SchedulerConfig.maxPoolSize or more returns this
     * dispatcher itself; a smaller one, such as IoDispatcher's default 64 when maxPoolSize is
     * larger, gets the superclass's limited view.
     */
    @Override
    public final CoroutineDispatcher limitedParallelism(int parallelism) {
        DispatcherUtils.checkParallelism(parallelism);
        if (parallelism >= SchedulerConfig.maxPoolSize) {
            return this;
        }
        return super.limitedParallelism(parallelism);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
