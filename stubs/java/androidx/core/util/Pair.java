package androidx.core.util;

import java.util.Objects;

/*
 * Stand-in for androidx.core's Pair (served only as an .aar): DPSockets uses it as a map key.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    /**
     * There is no static create() or toString() here, unlike androidx's Pair.
     */
    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(p.first, first) && Objects.equals(p.second, second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first) ^ Objects.hashCode(second);
    }
}
