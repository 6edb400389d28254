/*
 * Process-wide IO dispatcher that sends dispatch, yield dispatch and plain Executor calls to one
 * shared dispatcher, made by limiting LimitedIoDispatcher's parallelism; close always throws.
 */
package app.dispatch;

import java.util.concurrent.Executor;

import coroutinecore.CoroutineContext;
import coroutinecore.EmptyCoroutineContext;

import coroutines.CoroutineDispatcher;
import coroutines.ExecutorCoroutineDispatcher;

import internals.DispatcherUtils;
import internals.SystemProps;

/**
 * The IO dispatcher: {@link LimitedIoDispatcher} limited to the parallelism
 * read from {@code kotlinx.coroutines.io.parallelism}, by default at least 64.
 */
public final class IoDispatcher extends ExecutorCoroutineDispatcher implements Executor {
    public static final IoDispatcher instance = new IoDispatcher();

    /**
     * Built once per class load. The limit comes from the kotlinx.coroutines.io.parallelism system
     * property, by default the larger of 64 and the processor count: 8 processors give 64, 96 give
     * 96.
     */
    public static final CoroutineDispatcher dispatcher =
            LimitedIoDispatcher.instance.limitedParallelism(DispatcherUtils.systemProp(
                    "kotlinx.coroutines.io.parallelism",
                    Math.max(64, SystemProps.availableProcessors),
                    12));

    @Override
    public final void dispatch(CoroutineContext context, Runnable block) {
        dispatcher.dispatch(context, block);
    }

    @Override
    public final void dispatchYield(CoroutineContext context, Runnable block) {
        dispatcher.dispatchYield(context, block);
    }

    @Override
    public final void close() {
        throw new IllegalStateException("Cannot be invoked on Dispatchers.IO");
    }

    @Override
    public final void execute(Runnable command) {
        // Lets the dispatcher serve as a plain Executor: commands are dispatched with an empty
        // coroutine context.
        dispatch(EmptyCoroutineContext.INSTANCE, command);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
