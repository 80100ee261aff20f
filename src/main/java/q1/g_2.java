package q1;

import continuations.Resumable;

import o1.d;

/** SuspendingLambda under the short name the release build gave it. */
public abstract class g_2 extends lambdas.SuspendingLambda implements d {
    public g_2(d completion) {
        super(completion);
    }

    public abstract d create(Object value, d completion);

    @Override
    public final Resumable create(Object value, Resumable completion) {
        return create(value, (d) completion);
    }
}
