/*
 * Base record for a media file, with plain getters and setters. type is set only through the
 * protected setType, which the subclasses call in their constructors: 0 for video, 1 for audio, 2
 * for image.
 */
package unnamed;

public class MediaEntry {
	private int type;
	private String fileName;
	private String filePath;
	private long size;
	private String mimeType;
	/**
	 * Stays -1 until setMediaId is called.
	 */
	private int mediaId = -1;
	/**
	 * New entries start out checked.
	 */
	private boolean checked = true;
	private long dateAdded;

	public void setChecked(boolean b) {
		checked = b;
	}

	public boolean isChecked() {
		return checked;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String p) {
		fileName = p;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String n) {
		filePath = n;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long s) {
		size = s;
	}

	public int getType() {
		return type;
	}

	protected void setType(int t) {
		type = t;
	}

	public void setMimeType(String mt) {
		mimeType = mt;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMediaId(int o) {
		mediaId = o;
	}

	public int getMediaId() {
		return mediaId;
	}

	public long getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(long dateAdded) {
		this.dateAdded = dateAdded;
	}
}
