package com.zennonex.qmail;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A file picker rooted at a start folder, listing only the files with the given endings, that
 * tells its listeners which file was picked.
 */
public class FileDialog {

	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	private final Activity activity;
	private final File startPath;
	private String[] fileEndsWith;
	private final List<FileSelectedListener> fileListeners = new ArrayList<FileSelectedListener>();

	public FileDialog(Activity activity, File path) {
		this.activity = activity;
		this.startPath = path;
	}

	public void setFileEndsWith(String[] fileEndsWith) {
		this.fileEndsWith = fileEndsWith;
	}

	public void addFileListener(FileSelectedListener listener) {
		fileListeners.add(listener);
	}

}
