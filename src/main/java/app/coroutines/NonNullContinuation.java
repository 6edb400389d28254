package app.coroutines;

import continuations.BaseContinuation;

import coroutinecore.Continuation;

import stdlib.ResultKt;

/**
 * Continuation that rethrows a failed result and otherwise returns it unchanged.
 */
public final class NonNullContinuation extends BaseContinuation {

    public NonNullContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed result rethrows its exception here; a success is returned unchanged.
        ResultKt.throwOnFailure(result);
        return result;
    }
}
