// Stand-in (thrift-style runtime): field comparisons for the structs' compareTo. compare and
// compareTo are the same operation under two names.
package unnamed;

public class CompareUtils {
    public static int compare(boolean a, boolean b) {
        return Boolean.valueOf(a).compareTo(b);
    }

    public static int compare(short a, short b) {
        return Short.compare(a, b);
    }

    public static int compare(int a, int b) {
        return Integer.compare(a, b);
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }

    public static int compare(double a, double b) {
        return Double.compare(a, b);
    }

    public static int compare(String a, String b) {
        return a.compareTo(b);
    }

    /** By value; null sorts first. */
    public static int compare(IntValueEnum a, IntValueEnum b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return Integer.compare(a.getValue(), b.getValue());
    }

    /** By size, then element by element; the elements must be Comparable. */
    @SuppressWarnings("unchecked")
    public static int compare(java.util.List<?> a, java.util.List<?> b) {
        int c = Integer.compare(a.size(), b.size());
        for (int i = 0; c == 0 && i < a.size(); i++) {
            c = ((Comparable<Object>) a.get(i)).compareTo(b.get(i));
        }
        return c;
    }

    public static int compareTo(boolean a, boolean b) {
        return compare(a, b);
    }

    public static int compareTo(short a, short b) {
        return compare(a, b);
    }

    public static int compareTo(int a, int b) {
        return compare(a, b);
    }

    public static int compareTo(long a, long b) {
        return compare(a, b);
    }

    public static int compareTo(String a, String b) {
        return compare(a, b);
    }
}
