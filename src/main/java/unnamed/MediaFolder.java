/*
 * Groups media entries under one parent directory. Instances come from create and need
 * setFolderPath before use, which also sets folderName to the last segment of the path.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;

public class MediaFolder {
	private String folderName;
	private String folderPath;
	private ArrayList<MediaEntry> items = new ArrayList<>();

	private MediaFolder() {
	}

	public static MediaFolder create() {
		return new MediaFolder();
	}

	/**
	 * An entry whose name FilePathUtils.pathExists rejects is dropped without notice.
	 */
	public void addItem(MediaEntry item) {
		if(FilePathUtils.pathExists(item.getFilePath())){
			items.add(item);
		}
	}

	/**
	 * Returns a new list holding the current entries, or null when there are none, so callers must
	 * check for null rather than for an empty list.
	 */
	public ArrayList<MediaEntry> getItems() {
		ArrayList<MediaEntry> copy = null;
		if (items.size() != 0) {
			copy = new ArrayList<>(items.size());
			copy.addAll(items);
		}
		return copy;
	}

	public void setFolderPath(String s) {
		folderPath = s;
		folderName = new File(folderPath).getName();
	}

	public String getFolderName() {
		return folderName;
	}

	public String getFolderPath() {
		return folderPath;
	}
}
