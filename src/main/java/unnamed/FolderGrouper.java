/*
 * Splits a flat list of media entries into MediaFolder groups, keyed by the parent path of each
 * entry's file path, and keeps folders in the order they are first met.
 */
package unnamed;

import java.util.ArrayList;

public class FolderGrouper {
	/**
	 * Returns null for null or empty input. For example, names a/x, b/y and a/z give folder a
	 * holding x and z, followed by folder b holding y.
	 */
	public static ArrayList<MediaFolder> groupByFolder(ArrayList<MediaEntry> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		ArrayList<MediaFolder> folders = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			MediaEntry item = list.get(i);
			if (folders.size() == 0) {
				createFolder(folders, item);
			} else {
				addToFolders(folders, item);
			}
		}
		return folders;
	}

	private static void addToFolders(ArrayList<MediaFolder> folders, MediaEntry item) {
		boolean found = false;
		for (int i = 0; i < folders.size(); i++) {
			MediaFolder folder = folders.get(i);
			String folderPath = FilePathUtils.parentPathOf(item.getFilePath());
			if (folder.getFolderPath().equals(folderPath)) {
				folder.addItem(item);
				found = true;
				break;
			}
		}
		if (!found) {
			createFolder(folders, item);
		}
	}

	private static void createFolder(ArrayList<MediaFolder> folders, MediaEntry item) {
		String folderPath = FilePathUtils.parentPathOf(item.getFilePath());
		// An entry whose parent path is null gets no folder and is dropped.
		if (folderPath != null) {
			MediaFolder newFolder = MediaFolder.create();
			newFolder.setFolderPath(folderPath);
			newFolder.addItem(item);
			folders.add(newFolder);
		}
	}
}
