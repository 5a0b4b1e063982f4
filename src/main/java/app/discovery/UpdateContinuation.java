/*
 * Saves the state of a suspended collectDataOrThrow call on a BaseEvent, keeping an event in L$0
 * across the pause.
 */
package app.discovery;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class UpdateContinuation extends ContinuationImpl {
    public BaseEvent L$0;
    public Object result;
    public int label;
    public final BaseEvent owner;

    public UpdateContinuation(BaseEvent baseEvent, Continuation continuation) {
        super(continuation);
        this.owner = baseEvent;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // The sign bit in label tells collectDataOrThrow this is a resumption, so it continues
        // from result and the saved field.
        this.label |= Integer.MIN_VALUE;
        // Null is passed because the resumed call reads its state from this continuation.
        return this.owner.collectDataOrThrow(null, this);
    }
}
