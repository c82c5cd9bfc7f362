/*
 * Wraps a no-argument function so it can be passed where a Kotlin Function0 is expected, running
 * it on each invoke.
 */
package app.highlight;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Runs the wrapped action and discards its result.
public final class ActionRunner extends Lambda implements Function0 {
    public final Function0 action;

    public ActionRunner(Function0 action) {
        super(0);
        this.action = action;
    }

    @Override
    public Object invoke() {
        this.action.invoke();
        // Function0 must return a value, so Unit stands in for the discarded result.
        return Unit.INSTANCE;
    }
}
