/*
 * Image media entry: the constructor fixes type 2 and MIME type image/jpeg, and setFilePath also
 * derives extension from the file path through MediaPaths.fileExtension.
 */
package unnamed;

public class ImageItem extends MediaEntry {
	private String extension;

	public String getExtension(){
		return extension;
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
		extension = MediaPaths.fileExtension(name);
	}
}
