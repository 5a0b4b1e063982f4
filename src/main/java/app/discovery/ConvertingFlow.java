/*
 * Wraps an upstream flow so that each collect call passes every upstream value through a
 * NetworkFlowMapper wrapped around the downstream collector.
 */
package app.discovery;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class ConvertingFlow implements Flow {
    public final Flow $this_map;

    public ConvertingFlow(Ci.v_2 flow) {
        this.$this_map = flow;
    }

    @Override // kotlinx.coroutines.flow.Flow
    public final Object collect(FlowCollector flowCollector, Continuation $completion) {
        Object collect = this.$this_map.collect(new NetworkFlowMapper(flowCollector), $completion);
        // A suspended upstream collection must return COROUTINE_SUSPENDED unchanged so the caller
        // suspends too; any other outcome completes with Unit.
        if (collect == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return collect;
        }
        return Unit.INSTANCE;
    }
}
