/*
 * Turns a list of shelf books into grid cells, and turns taps, long presses and drags on those
 * cells into reading, downloading or removing a book. Each cell shows the cover, the name, the
 * percentage read, a source tag and a circular download progress. The constructor casts the
 * long-click delegate to BookShelfFragment and takes its reading helper and child fragment manager
 * from it. getView binds a recycled ViewHolder. When the book's download has a live handler,
 * getView installs a grid callback and tags it with a weak reference to that holder, so that
 * download events redraw the cell. A tap acts on the download state: finished or local books open,
 * running downloads stop, and new, failed or cancelled ones start after network checks.
 */
package com.f.newfreader.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.download.DownloadManager;
import com.f.newfreader.download.DownloadService;
import com.f.newfreader.entities.DownloadInfo;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.fragment.BookShelfFragment;
import com.f.newfreader.fragment.BookdetailFragment;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.Util;
import com.f.newfreader.wig.ActionSheet;
import com.f.newfreader.wig.CircleProgress;
import com.f.newfreader.wig.MyRelativeLayout;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import rmkj.android.ggebook.reading.activity.ReadingHelper;

public class BookShelfGridAdapter extends BaseAdapter {

	private ReadingHelper readingHelper = null;
	private List<ShelfBook> booklist;
	private BookShelfFragment bookshelff;
	private LayoutInflater mInflater;
	private DownloadManager downloadManager;
	private Context context;
	private BitmapUtils bitmapUtils;
	private View.OnLongClickListener delegate;

	public BookShelfGridAdapter(Context context, List<ShelfBook> list,
			View.OnLongClickListener delegate) {
		this.context = context;
		this.booklist = list;
		this.delegate = delegate;
		// The delegate must be a BookShelfFragment; any other listener makes this cast throw a
		// ClassCastException during construction.
		this.bookshelff = (BookShelfFragment) delegate;
		this.readingHelper = bookshelff.readingHelper;
		mInflater = LayoutInflater.from(context);
		downloadManager = DownloadService.getDownloadManager(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		// Empty or failed cover loads both fall back to the empty-cover drawable. RGB_565 stores 2
		// bytes per pixel instead of the 4 of ARGB_8888, which halves the memory each decoded
		// cover uses.
		bitmapUtils
				.configDefaultLoadingImage(R.drawable.general__book_cover_view__empty_cover);
		bitmapUtils
				.configDefaultLoadFailedImage(R.drawable.general__book_cover_view__empty_cover);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
	}

	/**
	 * Stops every download the manager holds, not only those of visible cells; a DbException is
	 * printed and then ignored.
	 */
	public void stop() {
		try {
			downloadManager.stopAllDownload();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Local books get a two-choice sheet (file plus entry, or entry only), and downloaded books
	 * get a single delete choice.
	 */
	public void removeItem(ShelfBook book) {
		if (book.isLocal()) {
			showDialogLocalbook(book);
		} else {
			showDialogNetbook(book);
		}

	}

	private void showDialogLocalbook(final ShelfBook book) {
		// setTheme changes the theme of the shared context itself, so the style stays in effect
		// for anything created from it afterwards.
		context.setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet.createBuilder(context,
				bookshelff.getChildFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles("删除书架及本地文件", "仅从书架删除")
				.setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {
					@Override
					public void onOtherButtonClick(ActionSheet actionSheet,
							int index) {
						// Index 0 is the first other button, which removes both the local file and
						// the shelf entry. Index 1 removes only the shelf entry and leaves the
						// file on disk.
						if (index == 0) {
							File file = new File(book.getBookLocalPath());
							if (file.exists()) {
								// The boolean result of delete is ignored, so the shelf entry is
								// still removed if the file cannot be deleted.
								file.delete();
							}
							bookshelff.deleteShelfBook(book);
							// The grid re-reads booklist through getCount and getItem, so the
							// redraw has to come after deleteShelfBook.
							BookShelfGridAdapter.this.notifyDataSetChanged();
						} else {
							bookshelff.deleteShelfBook(book);
							BookShelfGridAdapter.this.notifyDataSetChanged();
						}
					}

					@Override
					public void onDismiss(ActionSheet actionSheet,
							boolean isCancel) {
					}
				}).show();
	}

	private void showDialogNetbook(final ShelfBook book) {
		context.setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet.createBuilder(context,
				bookshelff.getChildFragmentManager())
				.setCancelButtonTitle("取消").setOtherButtonTitles("删除")
				.setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {
					@Override
					public void onOtherButtonClick(ActionSheet actionSheet,
							int index) {
						// The sheet has only one other button, so any index means delete. The
						// download record is removed first; a DbException is printed and the file
						// and entry are still deleted.
						DownloadInfo dli = book.getDownloadinfo();
						if (dli != null) {
							try {
								downloadManager.removeDownload(dli);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
						File file = new File(book.getBookLocalPath());
						if (file.exists()) {
							file.delete();
						}
						bookshelff.deleteShelfBook(book);
						BookShelfGridAdapter.this.notifyDataSetChanged();

					}

					@Override
					public void onDismiss(ActionSheet actionSheet,
							boolean isCancel) {
					}
				}).show();
	}

	public int getCount() {
		return booklist.size();
	}

	public Object getItem(int position) {
		return booklist.get(position);
	}

	/**
	 * Positions serve as IDs, so a book's ID shifts when an earlier book is removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Cell views are inflated only when the grid has none to recycle. The ViewHolder travels
		// in the view tag so lookups happen once per view.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.bookshelfitem, parent,
					false);

			holder = new ViewHolder();
			holder.rl = (MyRelativeLayout) convertView
					.findViewById(R.id.bookshelfitembg);
			holder.bookcover = (ImageView) convertView
					.findViewById(R.id.bookcover);
			holder.tag = (ImageView) convertView.findViewById(R.id.read_tag);
			holder.pw = (CircleProgress) convertView.findViewById(R.id.progresspercent);
			holder.pw.setType(1);
			holder.bookname = (TextView) convertView
					.findViewById(R.id.textview_bookname);
			holder.readp = (TextView) convertView.findViewById(R.id.readprogress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ShelfBook book = booklist.get(position);

		holder.update(book);
		// Cells that show the same book share its DownloadInfo, so rebinding points that
		// download's callback at the cell now shown.
		if (book.getDownloadinfo() != null) {
            DownloadInfo downloadInfo = book.getDownloadinfo();
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {
				RequestCallBack<File> callBack = handler.getRequestCallBack();
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
					// The base callback is replaced when it is empty or belongs to the detail
					// fragment or the list adapter. A grid callback that is already installed is
					// kept and only has its tag updated below.
					if (managerCallBack.getBaseCallBack() == null || managerCallBack.getBaseCallBack() instanceof BookdetailFragment.DownloadRequestCallBack || managerCallBack.getBaseCallBack() instanceof BookShelfListAdapter.DownloadRequestCallBackList) {
						managerCallBack
								.setBaseCallBack(new DownloadRequestCallBackGird());
					}
				}
				// The weak reference lets a scrolled-away holder be collected. Because refresh
				// reads the holder's current book, a callback still tied to a recycled holder
				// redraws whatever book that holder now shows.
				callBack.setUserTag(new WeakReference<ViewHolder>(holder));
			}
		}

		return convertView;
	}

	public class ViewHolder {
		public MyRelativeLayout rl;
		public ImageView bookcover;
		public ImageView tag;
		public CircleProgress pw;
		public TextView bookname;
		public TextView readp;
		private ShelfBook book;

		/**
		 * Called on every bind. It resets every view, because a recycled holder still carries the
		 * previous book's cover, tag and listeners.
		 */
		public void update(ShelfBook book) {
			this.book = book;
			// 书名
			bookname.setText(book.getBookName());
			// 书籍小封面
			readp.setText("已读" + book.getReadingProgress() + "%");
			// Clears the old cover so that a recycled cell does not show the previous book while
			// the new image loads.
			bookcover.setImageDrawable(null);
			// An empty cover path or a missing local cover file falls back to a type drawable for
			// epub, txt or pdf. Any other file type leaves the cover blank. Remote paths and local
			// files that exist are loaded through bitmapUtils.
			if (TextUtils.isEmpty(book.getBookCoverPath())) {
				if (book.getBookFileType().equalsIgnoreCase(
						"epub")) {
					bookcover
							.setImageResource(R.drawable.general__shared__cover_epub);
				} else if (book.getBookFileType().equalsIgnoreCase(
						"txt")) {
					bookcover
							.setImageResource(R.drawable.general__shared__cover_txt);
				} else if (book.getBookFileType().equalsIgnoreCase(
						"pdf")) {
					bookcover
							.setImageResource(R.drawable.general__shared__cover_pdf);
				}
			} else {
				if (!book.isLocal()) {
					bitmapUtils.display(bookcover, book.getBookCoverPath());
				} else {
					if (!new File(book.getBookCoverPath()).exists()) {
						if (book.getBookFileType().equalsIgnoreCase(
								"epub")) {
							bookcover
									.setImageResource(R.drawable.general__shared__cover_epub);
						} else if (book.getBookFileType().equalsIgnoreCase(
								"txt")) {
							bookcover
									.setImageResource(R.drawable.general__shared__cover_txt);
						} else if (book.getBookFileType().equalsIgnoreCase(
								"pdf")) {
							bookcover
									.setImageResource(R.drawable.general__shared__cover_pdf);
						}
					} else {
						bitmapUtils.display(bookcover, book.getBookCoverPath());
					}
				}
			}
			// 根据来源添加标记
			tag.setImageResource(0);
			// Book type 4, 5 or 1 each picks a tag drawable; any other value keeps the tag cleared
			// by setImageResource(0).
			if (!TextUtils.isEmpty(book.getBookType())) {
                switch (Integer.valueOf(book.getBookType())) {
                    case 4:
                        tag.setImageResource(R.drawable.zctag);
                        break;
                    case 5:
                        tag.setImageResource(R.drawable.borrowtag);
                        break;
                    case 1:
                        tag.setImageResource(R.drawable.trytag);
                        break;
                }
			}

			// Listeners are rebuilt on each bind so that click and drag act on the book now in the
			// cell, not on the one bound when the view was created.
			rl.setOnLongClickListener(delegate);
			rl.setOnClickListener(new OnBookClick(book, this));
			rl.setOnuDragSuccessListener(new DragSuccessListener(book));
			refresh();
		}

		/**
		 * Redraws only the progress ring from the holder's current book, so download callbacks can
		 * call it without rebinding the whole cell.
		 */
		public void refresh() {
			DownloadInfo downloadinfo = book.getDownloadinfo();
			// With no download record, the ring shows at 0 when the book has a non-empty book type
			// and is hidden otherwise.
			if (downloadinfo == null) {
				if (!TextUtils.isEmpty(book.getBookType())) {
					pw.setVisibility(View.VISIBLE);
					pw.setmSubCurProgress(0);
				} else {
					pw.setVisibility(View.GONE);
				}
			} else {
				// A length of 0 would divide by zero, so unknown sizes show 0. The multiplication
				// runs on long before the division: 2,500,000 of 10,000,000 bytes gives
				// 250,000,000 / 10,000,000 = 25.
				if (downloadinfo.getFileLength() > 0) {
					int progress = (int) (downloadinfo.getProgress() * 100 / downloadinfo
							.getFileLength());
					pw.setmSubCurProgress(progress);
				} else {
					pw.setmSubCurProgress(0);
				}
				HttpHandler.State state = downloadinfo.getState();
				// The ring is hidden only once the download succeeds; waiting, running, failed and
				// cancelled downloads keep it visible.
				switch (state) {
                    case SUCCESS:	
                        pw.setVisibility(View.GONE);	
                        break;
                    default :
                        pw.setVisibility(View.VISIBLE);
                        break;
                }
			}
		}
	}

	/**
	 * Every download event, progress ticks included, simply redraws the tagged cell from the
	 * DownloadInfo state.
	 */
	public class DownloadRequestCallBackGird extends RequestCallBack<File> {

		/**
		 * The user tag must be the WeakReference<ViewHolder> set by getView or OnBookClick.
		 * Nothing happens when the tag is absent or the holder has been collected.
		 */
		private void refreshListItem() {
			if (userTag == null) {
				return;
			}
			WeakReference<ViewHolder> tag = (WeakReference<ViewHolder>) userTag;
			ViewHolder holder = tag.get();
			if (holder != null) {
				holder.refresh();
			}
		}

		@Override
		public void onStart() {
			refreshListItem();
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			refreshListItem();
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			refreshListItem();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			refreshListItem();
		}

		@Override
		public void onCancelled() {
			refreshListItem();
		}
	}

	private class OnBookClick implements View.OnClickListener {
		private ShelfBook book;
		/**
		 * Only the holder is kept. It is wrapped weakly when a download starts, so the new
		 * callback can redraw the cell straight away.
		 */
		private ViewHolder viewHolder;

		public OnBookClick(ShelfBook shelfBook, ViewHolder viewHolder) {
			this.book = shelfBook;
			this.viewHolder = viewHolder;
		}

		@Override
		public void onClick(View v) {
			// 每次点击都重新获取数据源
			DownloadInfo downloadinfo = book.getDownloadinfo();

			// With no download record, a local book opens directly. A remote book needs a network
			// connection, and on mobile data it needs confirmation before the download starts.
			if (downloadinfo == null) {
				if (book.isLocal()) {
					// checkIndex runs on the book before the reading helper opens it; the SUCCESS
					// branch below keeps the same order.
					bookshelff.checkIndex(book);
					readingHelper.startReading(book);
				} else {
					if (!Util.isNetworkAvailable(BookShelfGridAdapter.this.context)) {
						Util.showToast(BookShelfGridAdapter.this.context,
                                "网络不可用");
					} else if (!Util
							.isWiFiConnected(BookShelfGridAdapter.this.context)) {
						new AlertDialog.Builder(
								BookShelfGridAdapter.this.context)
								.setTitle("提示")
								.setMessage("当前非wifi网络，有可能产生流量费用，是否继续？")
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												try {
													// A fresh callback is made for each start, with its
													// tag set before addNewDownload, so the first
													// progress event can already find the cell.
													DownloadRequestCallBackGird callback = new DownloadRequestCallBackGird();
													callback.setUserTag(new WeakReference<ViewHolder>(
                                                            viewHolder));
													downloadManager.addNewDownload(book.getDownloadPath(), book,
															book.getBookLocalPath(),
                                                            true, // 如果文件存在，断点续传
                                                            false, // 如果文件名重复，自动生成新文件名
                                                            callback);
												} catch (DbException e) {
													e.printStackTrace();
												}
											}
										}).setNegativeButton("取消", null)
								.create().show();
					} else {
						try {
							DownloadRequestCallBackGird callback = new DownloadRequestCallBackGird();
							callback.setUserTag(new WeakReference<ViewHolder>(
									viewHolder));
							downloadManager.addNewDownload(book.getDownloadPath(), book,
									book.getBookLocalPath(),
									true, // 如果文件存在，断点续传
									false, // 如果文件名重复，自动生成新文件名
									callback);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// Tapping a waiting, started or loading download pauses it. A cancelled or failed
				// one resumes after the same network checks as a new download. A finished one
				// opens for reading.
				HttpHandler.State state = downloadinfo.getState();
				switch (state) {
				case WAITING:
				case STARTED:
				case LOADING:
					try {
						downloadManager.stopDownload(downloadinfo);
					} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}
					break;
				case CANCELLED:
				case FAILURE:
					if (!Util.isNetworkAvailable(BookShelfGridAdapter.this.context)) {
						Util.showToast(BookShelfGridAdapter.this.context,
								"网络不可用");
					} else if (!Util
							.isWiFiConnected(BookShelfGridAdapter.this.context)) {
						new AlertDialog.Builder(
								BookShelfGridAdapter.this.context)
								.setTitle("提示")
								.setMessage("当前非wifi网络，有可能产生流量费用，是否继续？")
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												try {
													DownloadRequestCallBackGird callback = new DownloadRequestCallBackGird();
													callback.setUserTag(new WeakReference<ViewHolder>(
                                                            viewHolder));
													// Resuming passes a new callback bound to this
													// holder, which replaces whatever callback the
													// download had before.
													downloadManager.resumeDownload(downloadinfo, callback);
												} catch (DbException e) {
													LogUtils.e(e.getMessage(), e);
												}
											}
										}).setNegativeButton("取消", null)
								.create().show();
					} else {
						try {
							DownloadRequestCallBackGird callback = new DownloadRequestCallBackGird();
							callback.setUserTag(new WeakReference<ViewHolder>(
									viewHolder));
							downloadManager.resumeDownload(downloadinfo, callback);
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
					}

					break;
				case SUCCESS:
					bookshelff.checkIndex(book);
					readingHelper.startReading(book);
					break;
				// Any other state ignores the tap.
				default:
					break;
				}
			}
		}

	}

	/**
	 * MyRelativeLayout reports a finished drag through this interface.
	 */
	public static interface OnUDragSuccessListener {
		public void delete();
	}

	public class DragSuccessListener implements OnUDragSuccessListener {

		ShelfBook dragbook;

		public DragSuccessListener(ShelfBook book) {
			dragbook = book;
		}

		/**
		 * A finished drag does not delete the book directly: it opens the same confirmation sheet
		 * as removeItem, and the sheet chooses what is deleted.
		 */
		public void delete() {
			removeItem(dragbook);

		}

	}
}
