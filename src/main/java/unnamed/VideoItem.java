/*
 * Video media entry: the constructor fixes type 0 and MIME type video/mp4, and setFilePath also
 * derives extension from the file path through MediaPaths.fileExtension. It adds duration, artist and
 * frame size.
 */
package unnamed;

public class VideoItem extends MediaEntry {

	private long duration;
	private String artist;
	/**
	 * Width and height stay 0 until they are set.
	 */
	private int height;
	private int width;
	private String extension;

	@Override
	public void setFilePath(String n) {
		super.setFilePath(n);
		extension = MediaPaths.fileExtension(n);
	}

	public String getExtension(){
		return extension;
	}

	public void setArtist(String a) {
		artist = a;
	}

	public void setWidth(int w) {
		width = w;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int h) {
		height = h;
	}

	public VideoItem() {
		setType(0);
		setMimeType("video/mp4");
	}

	@Override
	protected void setType(int t) {
		super.setType(t);
	}

	public void setDuration(long d) {
		duration = d;
	}

	public long getDuration() {
		return duration;
	}

}
