/*
 * Audio media entry: the constructor fixes type 1 and MIME type audio/x-mpg, and setFilePath also
 * derives extension from the file path through MediaPaths.fileExtension. It adds duration, album and
 * album id.
 */
package unnamed;

public class AudioItem extends MediaEntry {
	private long duration;
	private String album;
	private int albumId;
	private String extension;

	public String getExtension(){
		return extension;
	}
	@Override
	public void setFilePath(String n) {
		super.setFilePath(n);
		extension = MediaPaths.fileExtension(n);
	}

	public void setAlbum(String a) {
		album = a;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbumId(int t){
		albumId = t;
	}

	public AudioItem() {
		setType(1);
		setMimeType("audio/x-mpg");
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
