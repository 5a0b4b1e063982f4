/*
 * Saves the state of a suspended reset call on BatchEventSource; L$0 and L$1 keep an event and a
 * source across the pause.
 */
package app.discovery;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ExpiringContinuation extends ContinuationImpl {
    public BaseEvent L$0;
    public BatchEventSource L$1;
    public Object result;
    public int label;
    public final BatchEventSource owner;

    public ExpiringContinuation(BatchEventSource batchEventSource, Continuation continuation) {
        super(continuation);
        this.owner = batchEventSource;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // The sign bit in label marks this object as a resumption, letting reset pick up from
        // result and the saved fields.
        this.label |= Integer.MIN_VALUE;
        // Passing null is enough on resumption, since reset reads what it needs from this
        // continuation.
        return this.owner.reset(null, this);
    }
}
