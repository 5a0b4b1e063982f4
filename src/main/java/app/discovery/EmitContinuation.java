/*
 * Saves the state of a suspended emit call on SuccessOnlyCollector so it can resume there.
 */
package app.discovery;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EmitContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final SuccessOnlyCollector flow;

    public EmitContinuation(SuccessOnlyCollector collector, Continuation continuation) {
        super(continuation);
        this.flow = collector;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // Setting the sign bit of label lets emit recognise this object as a resumption; result
        // keeps the value it resumed with.
        this.label |= Integer.MIN_VALUE;
        // The value argument is null on resumption, since emit reads its saved state from this
        // continuation.
        return this.flow.emit(null, this);
    }
}
