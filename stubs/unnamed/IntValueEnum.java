// Stand-in (thrift-style runtime): an enum-like value carried on the wire as an i32.
package unnamed;

public interface IntValueEnum {
    int getValue();
}
