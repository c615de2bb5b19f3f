/*
 * Image media entry: the constructor fixes type 2 and MIME type image/jpeg, and setFilePath also
 * derives encodedPath from the file path through MediaPaths.fileExtension.
 */
package unnamed;

public class ImageItem extends MediaEntry {
	private String encodedPath;

	public String getEncodedPath(){
		return encodedPath;
	}
	public ImageItem(){
		setType(2);
		setMimeType("image/jpeg");
	}
	@Override
	protected void setType(int type){
		super.setType(type);
	}
	@Override
	public void setFilePath(String name){
		super.setFilePath(name);
		encodedPath = MediaPaths.fileExtension(name);
	}
}
