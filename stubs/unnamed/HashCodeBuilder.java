// Stand-in (thrift-style runtime): accumulates a hash code from field values. append/add and
// toHashCode/build are the same operations under two names.
package unnamed;

public class HashCodeBuilder {
    private int total = 17;

    public HashCodeBuilder append(boolean v) {
        return append(v ? 0 : 1);
    }

    public HashCodeBuilder append(short v) {
        return append((int) v);
    }

    public HashCodeBuilder append(int v) {
        total = total * 37 + v;
        return this;
    }

    public HashCodeBuilder append(long v) {
        return append((int) (v ^ (v >>> 32)));
    }

    /**
     * An array is hashed by identity here, not element by element, since only its own hashCode is
     * used.
     */
    public HashCodeBuilder append(Object v) {
        return append(v == null ? 0 : v.hashCode());
    }

    public HashCodeBuilder add(boolean v) {
        return append(v);
    }

    public HashCodeBuilder add(int v) {
        return append(v);
    }

    public HashCodeBuilder add(long v) {
        return append(v);
    }

    public HashCodeBuilder add(Object v) {
        return append(v);
    }

    public int toHashCode() {
        return total;
    }

    public int build() {
        return total;
    }
}
