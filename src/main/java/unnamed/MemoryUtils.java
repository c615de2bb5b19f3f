/*
 * Reports the JVM's total and free heap in megabytes, dividing bytes by 1024 twice.
 */
package unnamed;

public class MemoryUtils {
    public static float totalMemoryMb() {
        return Runtime.getRuntime().totalMemory() / 1024f / 1024f;
    }

    public static float freeMemoryMb() {
        return Runtime.getRuntime().freeMemory() / 1024f / 1024f;
    }
}
