/*
 * Binds shelf books to list rows that show a cover, name, author, read percentage, a type badge
 * and a circular download progress ring. getView reuses rows through ViewHolder. When a book has a
 * running download handler, getView points that handler's callback at the row's holder through a
 * weak reference, so download events call ViewHolder.refresh. A tap opens, starts, pauses or
 * resumes a book depending on its download state. A long press opens an action sheet that deletes
 * the book, removes it from the list and notifies both this adapter and the fragment's current
 * adapter.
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
import android.widget.RelativeLayout;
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

public class BookShelfListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference, not copied: the delete handlers remove books from this same list, and
	 * getCount and getView read it.
	 */
	private List<ShelfBook> booklist;
	private LayoutInflater mInflater;
	private BookShelfFragment bookshelff;
	private BitmapUtils bitmapUtils;
	/**
	 * Taken from the fragment once, in the constructor, so if the fragment later replaces its
	 * helper, this adapter does not see the change.
	 */
	private ReadingHelper readingHelper = null;
	private DownloadManager downloadManager;

	public BookShelfListAdapter(Context context, List<ShelfBook> booklist,
			View.OnLongClickListener l) {
		this.context = context;
		this.booklist = booklist;
		// The listener must be a BookShelfFragment or this cast throws; the adapter relies on it
		// for checkIndex, deleteShelfBook, the child fragment manager and the sibling adapter.
		this.bookshelff = (BookShelfFragment) l;
		this.readingHelper = bookshelff.readingHelper;
		mInflater = LayoutInflater.from(context);
		this.downloadManager = DownloadService.getDownloadManager(context);

		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		// The empty-cover drawable shows both while a cover loads and when loading fails; RGB_565
		// uses 2 bytes per pixel instead of 4 and drops alpha.
		bitmapUtils
				.configDefaultLoadingImage(R.drawable.general__book_cover_view__empty_cover);
		bitmapUtils
				.configDefaultLoadFailedImage(R.drawable.general__book_cover_view__empty_cover);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
	}

	/**
	 * Forwards every download event to the row whose holder is stored as this callback's user tag,
	 * so the ring and its visibility follow the download.
	 */
	public class DownloadRequestCallBackList extends RequestCallBack<File> {

		private void refreshListItem() {
			if (userTag == null) {
				return;
			}
			// A weak reference means a callback that outlives a recycled or discarded row does not
			// keep its views alive; once the holder is collected, events are ignored.
			WeakReference<ViewHolder> tag = (WeakReference<ViewHolder>) userTag;
			ViewHolder viewHolder = tag.get();
			if (viewHolder != null) {
				viewHolder.refresh();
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

	@Override
	public int getCount() {
		return booklist.size();
	}

	@Override
	public Object getItem(int position) {
		return booklist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift when a book is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.bookshelfitemlist, parent,
					false);

			viewHolder = new ViewHolder();
			viewHolder.rl = (RelativeLayout) convertView
					.findViewById(R.id.bookshelflistitembg);
			viewHolder.bookcover = (ImageView) convertView
					.findViewById(R.id.bookcoverl);
			viewHolder.tag = (ImageView) convertView
					.findViewById(R.id.read_tagl);
			viewHolder.pw = (CircleProgress) convertView
					.findViewById(R.id.progresspercentl);
			viewHolder.pw.setType(1);
			viewHolder.bookname = (TextView) convertView
					.findViewById(R.id.textview_booknamel);
			viewHolder.bookAuthor = (TextView) convertView
					.findViewById(R.id.textview_author);
			viewHolder.readprogress = (TextView) convertView
					.findViewById(R.id.textview_readprogressl);
			convertView.setTag(viewHolder);

		} else {

			// Recycled rows reuse the holder built at inflation, which skips repeated findViewById
			// lookups.
			viewHolder = (ViewHolder) convertView.getTag();

		}

		ShelfBook book = booklist.get(position);
		// A recycled row still shows the previous book, so update rebinds every view and its
		// listeners.
		viewHolder.update(book);

		if (book.getDownloadinfo() != null) {
			DownloadInfo downloadInfo = book.getDownloadinfo();
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {
				RequestCallBack<File> callBack = handler.getRequestCallBack();
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
					// The list callback is installed only when there is none or when the grid view
					// or the detail fragment last owned the download, so switching to this list
					// moves progress updates here; an existing list callback is kept.
					if (managerCallBack.getBaseCallBack() == null
							|| managerCallBack.getBaseCallBack() instanceof BookShelfGridAdapter.DownloadRequestCallBackGird
							|| managerCallBack.getBaseCallBack() instanceof BookdetailFragment.DownloadRequestCallBack) {
						managerCallBack
								.setBaseCallBack(new DownloadRequestCallBackList());
					}

				}
				// Retags the callback with this row's holder, so a recycled row receives the
				// events for the book it now shows.
				callBack.setUserTag(new WeakReference<ViewHolder>(viewHolder));
			}
		}
		return convertView;

	}

	public class ViewHolder {

		private ShelfBook book;

		public RelativeLayout rl;

		public ImageView bookcover;

		public TextView bookname;

		public TextView bookAuthor;

		public TextView readprogress;

		public CircleProgress pw;

		public ImageView tag;

		public void update(ShelfBook book) {

			this.book = book;

			bookname.setText(book.getBookName());
			bookAuthor.setText(book.getBookAuthor());
			readprogress.setText("已读" + book.getReadingProgress() + "%");

			// The image is cleared first because a file type other than epub, txt or pdf sets no
			// image; without this, a recycled row would keep the old cover.
			bookcover.setImageDrawable(null);
			if (TextUtils.isEmpty(book.getBookCoverPath())) {
				if (book.getBookFileType().equalsIgnoreCase("epub")) {
					bookcover
							.setImageResource(R.drawable.general__shared__cover_epub);
				} else if (book.getBookFileType().equalsIgnoreCase("txt")) {
					bookcover
							.setImageResource(R.drawable.general__shared__cover_txt);
				} else if (book.getBookFileType().equalsIgnoreCase("pdf")) {
					bookcover
							.setImageResource(R.drawable.general__shared__cover_pdf);
				}
			} else {
				// A local book whose cover file is gone falls back to the type cover; any other
				// non-empty path goes to bitmapUtils.
				if (book.isLocal()
						&& !new File(book.getBookCoverPath()).exists()) {
					if (book.getBookFileType().equalsIgnoreCase("epub")) {
						bookcover
								.setImageResource(R.drawable.general__shared__cover_epub);
					} else if (book.getBookFileType().equalsIgnoreCase("txt")) {
						bookcover
								.setImageResource(R.drawable.general__shared__cover_txt);
					} else if (book.getBookFileType().equalsIgnoreCase("pdf")) {
						bookcover
								.setImageResource(R.drawable.general__shared__cover_pdf);
					}
				} else {
					bitmapUtils.display(bookcover, book.getBookCoverPath());
				}

			}
			// Resource 0 clears the badge, so only types 1, 4 and 5 show one and any other value
			// leaves it blank.
			tag.setImageResource(0);
			if (!TextUtils.isEmpty(book.getBookType())) {
				switch (Integer.valueOf(book.getBookType())) {
				case 1:
					tag.setImageResource(R.drawable.trytag);
					break;
				case 4:
					tag.setImageResource(R.drawable.zctag);
					break;
				case 5:
					tag.setImageResource(R.drawable.borrowtag);
					break;
				}
			}

			// New listeners are created on each bind, so they capture the book the row currently
			// shows.
			rl.setOnLongClickListener(new OnBookLongClick(book));
			rl.setOnClickListener(new OnBookClick(book,this));

			refresh();

		}

		/**
		 * With no download, the ring is hidden when the book type is empty and shown at 0
		 * otherwise. With a download, the percentage is progress*100/length; for example, 512 of
		 * 2048 bytes gives 25. A length of 0 or less shows 0, which avoids dividing by zero. The
		 * ring stays visible for waiting, running, cancelled and failed downloads and is hidden on
		 * success.
		 */
		public void refresh() {

			DownloadInfo downloadinfo = book.getDownloadinfo();

			if (downloadinfo == null) {

				if (TextUtils.isEmpty(book.getBookType())) {
					pw.setVisibility(View.GONE);

				} else {
					pw.setVisibility(View.VISIBLE);
					pw.setmSubCurProgress(0);
				}

			} else {

				if (downloadinfo.getFileLength() > 0) {
					int progress = (int) (downloadinfo.getProgress() * 100 / downloadinfo
							.getFileLength());
					pw.setmSubCurProgress(progress);
				} else {
					pw.setmSubCurProgress(0);
				}

				HttpHandler.State state = downloadinfo.getState();
				switch (state) {
				case WAITING:
				case STARTED:
				case LOADING:
					pw.setVisibility(View.VISIBLE);
					break;

				case CANCELLED:
				case FAILURE:
					pw.setVisibility(View.VISIBLE);
					break;
				case SUCCESS:
					pw.setVisibility(View.GONE);
					break;
				}
			}
		}

	}

	/**
	 * Returning true consumes the long press, so no click fires after the action sheet opens.
	 */
	private class OnBookLongClick implements View.OnLongClickListener {

		private ShelfBook book;

		public OnBookLongClick(ShelfBook book) {
			this.book = book;
		}

		@Override
		public boolean onLongClick(View v) {
			if (book.isLocal()) {
				showDialogLocalbook(book);
			} else {
				showDialogNetbook(book);
			}
			return true;
		}
	}

	public interface OnUDragSuccessListener {
		public void delete();
	}

	private class OnBookClick implements View.OnClickListener {

		private ShelfBook book;
		private ViewHolder viewHolder;

		public OnBookClick(ShelfBook book,ViewHolder viewHolder) {
			this.book = book;
			this.viewHolder=viewHolder;
		}

		@Override
		public void onClick(View v) {
			// With no download, a local book opens after checkIndex, and a remote book starts a
			// new download. An existing download is stopped while active, resumed after failure or
			// cancellation, and opened once it succeeds.
			final DownloadInfo downloadinfo = book.getDownloadinfo();

			if (downloadinfo == null) {
				if (book.isLocal()) {
					bookshelff.checkIndex(book);
					readingHelper.startReading(book);
				} else {
					// With no network a toast is shown and nothing starts; on a non-WiFi network
					// the user must confirm the data-charge warning first, and the cancel button
					// only closes the dialog.
					if (!Util.isNetworkAvailable(context)) {
						Util.showToast(context, "网络不可用");
					} else {
						if (!Util.isWiFiConnected(context)) {
							new AlertDialog.Builder(context)
									.setTitle("提示")
									.setMessage(
											"当前非wifi网络，有可能产生流量费用，是否继续？")
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													try {
														// The new callback is tagged with this holder before
														// the download is added, so its first events already
														// refresh this row.
														DownloadRequestCallBackList callBack = new DownloadRequestCallBackList();
														 callBack.setUserTag(new WeakReference<ViewHolder>(viewHolder));
														downloadManager
																.addNewDownload(
																		book.getDownloadPath(),
																		book,
																		book.getBookLocalPath(),
																		true,
																		false,
																		callBack);
													} catch (DbException e) {
														e.printStackTrace();
													}
												}
											}).setNegativeButton("取消", null)
									.create().show();
						} else {
							try {
								DownloadRequestCallBackList callBack = new DownloadRequestCallBackList();
								 callBack.setUserTag(new WeakReference<ViewHolder>(viewHolder));
								downloadManager.addNewDownload(
										book.getDownloadPath(), book,
										book.getBookLocalPath(), true, false,
										callBack);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} else {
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
				case FAILURE:
				case CANCELLED:
					if (!Util.isNetworkAvailable(context)) {
						Util.showToast(context, "网络不可用");
					} else {
						if (!Util.isWiFiConnected(context)) {
							new AlertDialog.Builder(context)
									.setTitle("提示")
									.setMessage(
											"当前非wifi网络，有可能产生流量费用，是否继续？")
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {

													try {
														DownloadRequestCallBackList callBack = new DownloadRequestCallBackList();

														 callBack.setUserTag(new WeakReference<ViewHolder>(viewHolder));
														downloadManager
																.resumeDownload(
																		downloadinfo,
																		callBack);
													} catch (DbException e) {
														LogUtils.e(
																e.getMessage(),
																e);
													}
												}
											}).setNegativeButton("取消", null)
									.create().show();

						} else {
							try {
								DownloadRequestCallBackList callBack = new DownloadRequestCallBackList();
								 callBack.setUserTag(new WeakReference<ViewHolder>(viewHolder));
								downloadManager.resumeDownload(downloadinfo,
										callBack);
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
						}

					}

					break;
				case SUCCESS:
					bookshelff.checkIndex(book);
					readingHelper.startReading(book);
					break;
				}
			}
		}

	}

	private void showDialogLocalbook(final ShelfBook book) {
		// The theme is set on the context before the builder runs, so the sheet picks up the
		// ActionSheetStyleIOS7 style.
		context.setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet
				.createBuilder(context, bookshelff.getChildFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles("删除书架及本地文件", "仅从书架删除")
				.setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet,
							int index) {
						// Index 0 is the first option and also deletes the local file; index 1
						// removes only the shelf entry. Both branches notify this adapter and the
						// fragment's current adapter so both views drop the book.
						if (index == 0) {

							File file = new File(book.getBookLocalPath());
							if (file.exists()) {
								file.delete();
							}
							bookshelff.deleteShelfBook(book);
							booklist.remove(book);
							BookShelfListAdapter.this.notifyDataSetChanged();
							bookshelff.getCurrentAdapter()
									.notifyDataSetChanged();
						} else {

							bookshelff.deleteShelfBook(book);
							booklist.remove(book);
							BookShelfListAdapter.this.notifyDataSetChanged();
							bookshelff.getCurrentAdapter()
									.notifyDataSetChanged();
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
		ActionSheet
				.createBuilder(context, bookshelff.getChildFragmentManager())
				.setCancelButtonTitle("取消").setOtherButtonTitles("删除")
				.setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet,
							int index) {

						// Any download entry is removed through the manager first; then the
						// downloaded file, the shelf record and the list item go, as in the first
						// local option.
						DownloadInfo downloadinfo = book.getDownloadinfo();
						if (downloadinfo != null) {
							try {
								downloadManager.removeDownload(downloadinfo);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}

						File file = new File(book.getBookLocalPath());
						if (file.exists()) {
							file.delete();
						}
						bookshelff.deleteShelfBook(book);
						booklist.remove(book);
						BookShelfListAdapter.this.notifyDataSetChanged();
						bookshelff.getCurrentAdapter().notifyDataSetChanged();

					}

					@Override
					public void onDismiss(ActionSheet actionSheet,
							boolean isCancel) {

					}
				}).show();
	}

}
