package unnamed;

/**
 * What a folder list's adapter is told about the media it lists.
 */
public interface ActionBarController {
    /**
     * 0 video, 1 audio, as MediaEntry types.
     */
    void setMediaType(int type);

    /**
     * The count on the "recent added" row.
     */
    void setItemCount(int count);
}
