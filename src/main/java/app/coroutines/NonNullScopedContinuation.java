package app.coroutines;

import continuations.ContextContinuation;

import coroutinecore.Continuation;
import coroutinecore.CoroutineContext;

import stdlib.ResultKt;

/**
 * Continuation bound to a context that rethrows a failed result and
 * otherwise returns it unchanged.
 */
public final class NonNullScopedContinuation extends ContextContinuation {

    public NonNullScopedContinuation(Continuation continuation,
                                     CoroutineContext context) {
        super(continuation, context);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed result rethrows its exception here; a success is returned unchanged. The
        // superclass holds the context.
        ResultKt.throwOnFailure(result);
        return result;
    }
}
