package runtime;

import kotlin.Unit;

/** Holds the one shared default instance that the default providers hand out. */
public final class InstanceHolder {
    private static final InstanceHolder INSTANCE = new InstanceHolder();

    private InstanceHolder() {}

    public static InstanceHolder getInstance() {
        return INSTANCE;
    }

    public Object getValue() {
        return Unit.INSTANCE;
    }
}
