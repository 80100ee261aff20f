package r1;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/** Kotlin's EnumEntries under the short name the release build gave it: an enum's constants. */
public final class a_2<E extends Enum<E>> extends AbstractList<E> implements RandomAccess {
    private final List<E> entries;

    public a_2(List<E> entries) {
        this.entries = entries;
    }

    @Override
    public E get(int index) {
        return entries.get(index);
    }

    @Override
    public int size() {
        return entries.size();
    }
}
