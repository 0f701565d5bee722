package com.f.newfreader.utils;

import android.os.AsyncTask;
import android.os.Environment;

import com.f.newfreader.entities.SearchFileBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lists the folders and the books (.epub, .txt, .pdf) of a folder in the background, folders
 * first, hidden entries left out.
 */
public class LocalFileScanner {

	public interface OnLocalFileScanListener {
		void onScanBegin(LocalFileScanner scanner);

		void onScanComplete(LocalFileScanner scanner);

		void onScanError(LocalFileScanner scanner, String errMsg);
	}

	/** A folder or a book file; type is the lower-case extension with its dot ("" for a folder). */
	public static class ScanFile {
		public final File file;
		public final String type;
		/** For a folder, how many folders and books it holds. */
		public final int validChildNumbers;

		ScanFile(File file) {
			this.file = file;
			this.type = file.isDirectory() ? "" : Util.getExt(file.getName()).toLowerCase(Locale.ENGLISH);
			File[] children = file.isDirectory() ? listValid(file) : null;
			this.validChildNumbers = children == null ? 0 : children.length;
		}
	}

	private static final List<String> TYPES = Arrays.asList(".epub", ".txt", ".pdf");

	private OnLocalFileScanListener listener;
	private Set<String> selected = new HashSet<String>();
	private List<ScanFile> resultList;

	public LocalFileScanner(OnLocalFileScanListener listener) {
		this.listener = listener;
	}

	/** The paths given start out ticked. */
	public void initFilter(List<String> selectedPaths) {
		selected.clear();
		selected.addAll(selectedPaths);
	}

	/** The top of the browser: the device root "/" and the external storage when it is mounted. */
	public List<SearchFileBean> initGroupItem() {
		List<SearchFileBean> list = new ArrayList<SearchFileBean>();
		list.add(makeBean(new File("/")));
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			list.add(makeBean(Environment.getExternalStorageDirectory()));
		}
		return list;
	}

	private SearchFileBean makeBean(File file) {
		SearchFileBean bean = new SearchFileBean();
		bean.setFile(new ScanFile(file));
		bean.setChecked(selected.contains(file.getAbsolutePath()));
		return bean;
	}

	public List<ScanFile> getResultList() {
		return resultList;
	}

	public void scanDir(final String path) {
		new AsyncTask<Void, Void, List<ScanFile>>() {
			@Override
			protected void onPreExecute() {
				listener.onScanBegin(LocalFileScanner.this);
			}

			@Override
			protected List<ScanFile> doInBackground(Void... params) {
				File[] files = listValid(new File(path));
				if (files == null) {
					return null;
				}
				List<ScanFile> list = new ArrayList<ScanFile>();
				for (File f : files) {
					list.add(new ScanFile(f));
				}
				Collections.sort(list, new Comparator<ScanFile>() {
					@Override
					public int compare(ScanFile a, ScanFile b) {
						if (a.file.isDirectory() != b.file.isDirectory()) {
							return a.file.isDirectory() ? -1 : 1;
						}
						return a.file.getName().compareToIgnoreCase(b.file.getName());
					}
				});
				return list;
			}

			@Override
			protected void onPostExecute(List<ScanFile> list) {
				resultList = list;
				if (list == null) {
					listener.onScanError(LocalFileScanner.this, "无法读取该文件夹");
				} else {
					listener.onScanComplete(LocalFileScanner.this);
				}
			}
		}.execute();
	}

	/** The visible folders and books in dir, or null when it cannot be read. */
	private static File[] listValid(File dir) {
		List<File> list = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		for (File f : files) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory() || f.isFile() && TYPES.contains(Util.getExt(f.getName()).toLowerCase(Locale.ENGLISH))) {
				list.add(f);
			}
		}
		return list.toArray(new File[list.size()]);
	}
}
