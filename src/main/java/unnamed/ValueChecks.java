package unnamed;

/** Comparisons of channel values, any of which may be null. */
public final class ValueChecks {
    private ValueChecks() {}

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
