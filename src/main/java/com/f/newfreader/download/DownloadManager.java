/*
 * Keeps an in-memory list of DownloadInfo records in step with the xUtils database and with the
 * live HttpUtils requests. Callers get the single instance through DownloadService, start a book
 * with addNewDownload, pause it with stopDownload and restart it with resumeDownload. Each request
 * is wrapped in a ManagerCallBack, which writes the state, progress and length to the record and
 * the database before forwarding the event to the screen's callback.
 */
package com.f.newfreader.download;

import android.content.Context;

import com.f.newfreader.entities.DownloadInfo;
import com.f.newfreader.entities.ShelfBook;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 书籍下载管理：每本书一条DownloadInfo记录存在数据库里，下载进度和状态随时写回；
 * 暂停即取消请求，继续即带断点续传重新下载
 */
public class DownloadManager {
	/**
	 * The constructor replaces this list with the database rows; if that query throws, the empty
	 * list created here is kept.
	 */
	private List<DownloadInfo> downloadInfoList = new ArrayList<DownloadInfo>();
	private final DbUtils db;

	/**
	 * Package-private, so only code in this package, such as DownloadService, can create it.
	 */
	DownloadManager(Context context) {
		db = DbUtils.create(context);
		try {
			downloadInfoList = db.findAll(DownloadInfo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/** 按书籍id找下载记录，没有返回null */
	public DownloadInfo getdDownloadInfo(String fileId) {
		// Linear scan by book id. Nothing stops two records sharing an id, and in that case the
		// first one added wins.
		for (DownloadInfo info : downloadInfoList) {
			if (info.getFileId().equals(fileId)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Builds a new record from the book, starts the request, then stores the record and links it
	 * to the book. It does not look for an existing record with the same book id.
	 */
	public void addNewDownload(String url, ShelfBook book, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callback) throws DbException {
		DownloadInfo downloadInfo = new DownloadInfo();
		downloadInfo.setDownloadUrl(url);
		downloadInfo.setFileId(book.getBookId());
		downloadInfo.setFileName(book.getBookName());
		downloadInfo.setFileSavePath(target);
		downloadInfo.setAutoResume(autoResume);
		downloadInfo.setAutoRename(autoRename);
		// Starting first means the handler and the initial state are already on the record when
		// the row is inserted.
		start(downloadInfo, callback);
		downloadInfoList.add(downloadInfo);
		// saveBindingId inserts the row and writes the generated key back into the id field, which
		// later update and delete calls rely on.
		db.saveBindingId(downloadInfo);
		book.setDownloadinfo(downloadInfo);
	}

	public void resumeDownload(DownloadInfo downloadInfo, RequestCallBack<File> callback) throws DbException {
		start(downloadInfo, callback);
		// Only the state column is written here; the callback stores progress and length as data
		// arrives.
		db.update(downloadInfo, "state");
	}

	private void start(DownloadInfo downloadInfo, RequestCallBack<File> callback) {
		// Each start creates a fresh request; with autoResume set, the library continues from the
		// bytes already in the target file.
		HttpHandler<File> handler = new HttpUtils().download(downloadInfo.getDownloadUrl(),
				downloadInfo.getFileSavePath(), downloadInfo.isAutoResume(), downloadInfo.isAutoRename(),
				new ManagerCallBack(downloadInfo, callback));
		// The handler is kept on the record so that cancel can reach the running request.
		downloadInfo.setHandler(handler);
		// Copies the handler's state at launch, so the record has a state before any callback
		// fires.
		downloadInfo.setState(handler.getState());
	}

	/** 暂停：取消请求，已下的部分留在文件里供续传 */
	public void stopDownload(DownloadInfo downloadInfo) throws DbException {
		cancel(downloadInfo);
		downloadInfo.setState(HttpHandler.State.CANCELLED);
		db.update(downloadInfo, "state");
	}

	private static void cancel(DownloadInfo downloadInfo) {
		HttpHandler<File> handler = downloadInfo.getHandler();
		// Skips records with no handler, which were not started in this process, and requests that
		// are already cancelled.
		if (handler != null && !handler.isCancelled()) {
			handler.cancel();
		}
	}

	/** 暂停所有没下完的下载 */
	public void stopAllDownload() throws DbException {
		for (DownloadInfo info : downloadInfoList) {
			HttpHandler.State state = info.getState();
			// Finished and failed downloads are left alone. Every other state, including null, is
			// cancelled and saved as CANCELLED.
			if (state != HttpHandler.State.SUCCESS && state != HttpHandler.State.FAILURE) {
				stopDownload(info);
			}
		}
	}

	/** 删除下载记录（不删文件） */
	public void removeDownload(DownloadInfo downloadInfo) throws DbException {
		// Cancels any running request, then drops the record from memory and from the database.
		cancel(downloadInfo);
		downloadInfoList.remove(downloadInfo);
		db.delete(downloadInfo);
	}

	/**
	 * 挂在请求上的回调：先把进度和状态记到DownloadInfo和数据库，再转给界面的回调。
	 * 界面换了（书架格子/列表/详情）可以换掉baseCallBack，userTag也交给它
	 */
	public class ManagerCallBack extends RequestCallBack<File> {
		private final DownloadInfo downloadInfo;
		private RequestCallBack<File> baseCallBack;

		private ManagerCallBack(DownloadInfo downloadInfo, RequestCallBack<File> baseCallBack) {
			this.downloadInfo = downloadInfo;
			this.baseCallBack = baseCallBack;
		}

		public RequestCallBack<File> getBaseCallBack() {
			return baseCallBack;
		}

		public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
			this.baseCallBack = baseCallBack;
		}

		@Override
		public Object getUserTag() {
			// The tag lives on the screen's callback, so swapping baseCallBack also swaps the tag
			// seen through this wrapper.
			return baseCallBack.getUserTag();
		}

		@Override
		public void setUserTag(Object userTag) {
			baseCallBack.setUserTag(userTag);
		}

		/**
		 * Sets the state, then writes state, progress and length in one update. A database error
		 * is only printed, so the event still reaches the screen.
		 */
		private void save(HttpHandler.State state) {
			downloadInfo.setState(state);
			try {
				db.update(downloadInfo, "state", "progress", "fileLength");
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStart() {
			save(HttpHandler.State.STARTED);
			baseCallBack.onStart();
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			// Byte counts are stored before save runs, so the single update writes them together
			// with the LOADING state.
			downloadInfo.setFileLength(total);
			downloadInfo.setProgress(current);
			save(HttpHandler.State.LOADING);
			baseCallBack.onLoading(total, current, isUploading);
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			// Each handler saves first and forwards second, so a screen that reads the record
			// inside its callback already sees the new state.
			save(HttpHandler.State.SUCCESS);
			baseCallBack.onSuccess(responseInfo);
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			save(HttpHandler.State.FAILURE);
			baseCallBack.onFailure(error, msg);
		}

		@Override
		public void onCancelled() {
			save(HttpHandler.State.CANCELLED);
			baseCallBack.onCancelled();
		}
	}
}
