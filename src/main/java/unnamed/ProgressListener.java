/*
 * Listener that receives progress as a count of written bytes, plus a completion notice.
 */
package unnamed;

public interface ProgressListener {
    void onProgress(long writtenBytes);

    void onComplete();
}
