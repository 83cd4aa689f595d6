/*
 * Stand-in for androidx.core's Preconditions, which no registry here serves: only the member the
 * code calls.
 */
package androidx.core.util;

public final class Preconditions {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) throw new NullPointerException();
        return reference;
    }
}
