/*
 * Shows one book's details fetched from the server and runs the buy, add-to-shelf, trial download,
 * read, comment, favourite, cart and share actions for it. onCreate reads the book id.
 * onCreateView builds the views in initUI, then initData starts netdetail, whose response fills
 * the shared ShelfBook and the flags isFree, isAddShelf and isTryRead that the click handlers and
 * button refreshers read. Downloads go through the shared DownloadManager, and delegateSet and
 * DownloadRequestCallBack send their progress back into refreshBtn or refreshTryBtn. Purchases and
 * trial adds write ShelfBook and RelationTable rows locally, which findDBBookProgress later reads
 * back before the reader opens.
 */
package com.f.newfreader.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.adapter.BookDetailAdapter;
import com.f.newfreader.adapter.BookShelfGridAdapter;
import com.f.newfreader.adapter.BookShelfListAdapter;
import com.f.newfreader.adapter.GalleryAdapter;
import com.f.newfreader.download.DownloadManager;
import com.f.newfreader.download.DownloadService;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.entities.DownloadInfo;
import com.f.newfreader.entities.IndexBook;
import com.f.newfreader.entities.RelationTable;
import com.f.newfreader.entities.Relative;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.FileSystem;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.SaveResourceImgToSDCardUtil;
import com.f.newfreader.utils.ShareUtil;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.f.newfreader.wig.ExpandableTextView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rmkj.android.ggebook.reading.activity.ReadingHelper;

/**
 * Acts as the comment delegate for BookCommentFragment, so a newly posted comment comes back
 * through upData. It is also the single click listener for all seven buttons wired in initUI.
 */
public class BookdetailFragment extends FragmentBase implements
		BookCommentFragment.AddBookCommentDelegate, View.OnClickListener {
	private ListView clist;
	/**
	 * The same list instance is handed to BookDetailAdapter, so it is changed in place and then
	 * notifyDataSetChanged is called, never replaced.
	 */
	private List<CommentEntity> list = new ArrayList<CommentEntity>();
	private BookDetailAdapter adapter;
	private ImageButton back;
	private Context context;
	/**
	 * Stays null until netdetail parses a successful response, which is why several actions check
	 * it before doing anything.
	 */
	private ShelfBook book;
	private ExpandableTextView etv, etv1;
	private RecyclerView rcv;
	/**
	 * Kept as a field so the related-books click listener can look up the tapped book id by
	 * adapter position.
	 */
	private List<Relative> likes;
	private View headerview;
	private ImageButton collection;
	private ImageButton scart;
	private ImageButton share;
	private ImageButton shoppingcart;
	private DbUtils db;
	/**
	 * The "no comments" footer added by commentlist; upData removes it once a first comment
	 * arrives.
	 */
	private View fv;
	/**
	 * Optional listener told to refresh when the user leaves through the back button.
	 */
	private RefreshShelfBook rsf;
	private DownloadManager downloadManager;
	private Button btnread;
	private Button btntryread;
	/**
	 * True only when the member price string is exactly "0.00", as set in netdetail.
	 */
	private boolean isFree;
	private String bookFreeDownLoadPath; // 试读下载路径
	private boolean isAddShelf; // 是否加入书架
	private boolean isTryRead;// （false:评论，true：免费试读）
	private ImageView image;
	private TextView bookname;// data.getString("bookName")
	private TextView highprice;// data.getString("bookPrice")
	private TextView memberprice;// data.getString("memberprice")
	private TextView booksize;// data.getString("bookSize")
	private TextView author;// data.getString("bookAuthor")
	private RatingBar rating;
	private BitmapUtils bitmapUtils;
	/**
	 * Holds the most recent string request started by netdetail, buyBook, addTryBook or
	 * insertCart; each overwrites it, so onDestroyView can cancel only the latest one.
	 */
	private HttpHandler<String> handler;
	private String bookid;
	private boolean isFavorite;
	private boolean isCart;
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		if (getArguments() != null) {
			bookid = getArguments().getString("bookid");
		} else {
			bookid = getActivity().getIntent().getStringExtra("bookid");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The header is inflated without a parent because initUI attaches it to the ListView as a
		// header view; it must exist before initUI runs.
		rootView = inflater.inflate(R.layout.book_detail, container, false);
		headerview = inflater.inflate(R.layout.book_detail_header, null);
		// initUI must run before initData, because initData sets the adapter on clist and
		// netdetail's callback writes into the header views.
		initUI();
		initData();
		// Routes the share-to-friends option of the share dialog back into shareToBookFrends.
		ShareUtil.setListener(new ShareUtil.ShareToFListener() {

			@Override
			public void sharetoF() {
				shareToBookFrends();
			}
		});
		return rootView;
	}

	/**
	 * Attaches this book's download record, if any, to the book. If that download has a live
	 * handler whose ManagerCallBack has no base callback, or has one from the shelf grid or list
	 * adapter, a DownloadRequestCallBack is swapped in so progress updates this screen's buttons.
	 * Its trial flag is whether the record's URL equals bookFreeDownLoadPath. Base callbacks of
	 * any other type are left alone.
	 */
	private void delegateSet() {
		if (book != null) {
			book.setDownloadinfo(downloadManager.getdDownloadInfo(bookid));
			// Starts empty so the equals checks below still work when no download record exists.
			String downloadurl = "";
			if (book.getDownloadinfo() != null) {
				DownloadInfo downloadInfo = book.getDownloadinfo();
				HttpHandler<File> handler = downloadInfo.getHandler();
				downloadurl = downloadInfo.getDownloadUrl();
				if (handler != null) {
					RequestCallBack<File> callBack = handler
							.getRequestCallBack();
					if (callBack instanceof DownloadManager.ManagerCallBack) {
						DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
						if (managerCallBack.getBaseCallBack() == null
								|| (managerCallBack.getBaseCallBack() instanceof BookShelfGridAdapter.DownloadRequestCallBackGird || managerCallBack
										.getBaseCallBack() instanceof BookShelfListAdapter.DownloadRequestCallBackList)) {
							managerCallBack
									.setBaseCallBack(new DownloadRequestCallBack(
											downloadurl
													.equals(bookFreeDownLoadPath)));
						}
					}
				}
			}
			// The trial button is refreshed only when the book is not on the shelf, a trial path
			// exists, and the current download is that trial file. For example, an unbought book
			// with a trial download in progress gets refreshTryBtn; every other case gets
			// refreshBtn.
			if (!isAddShelf && !TextUtils.isEmpty(bookFreeDownLoadPath)
					&& downloadurl.equals(bookFreeDownLoadPath)) {
				refreshTryBtn();
			} else {
				refreshBtn();
			}
		}
	}

	/**
	 * The adapter is set before the request starts so commentlist can notify it when the response
	 * arrives.
	 */
	private void initData() {
		adapter = new BookDetailAdapter(context, list);
		clist.setAdapter(adapter);
		netdetail();
	}

	/**
	 * Back and cart buttons come from rootView; all the other widgets live in the header view.
	 */
	private void initUI() {
		db = DbUtils.create(context);
		downloadManager = DownloadService.getDownloadManager(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		clist = (ListView) rootView.findViewById(R.id.commentl);
		clist.setFooterDividersEnabled(false);

		back = (ImageButton) rootView.findViewById(R.id.back);

		shoppingcart = (ImageButton) rootView.findViewById(R.id.buy);
		shoppingcart.setOnClickListener(this);

		image = (ImageView) headerview.findViewById(R.id.image);
		bookname = (TextView) headerview.findViewById(R.id.bookname);

		highprice = (TextView) headerview.findViewById(R.id.highprice);
		memberprice = (TextView) headerview.findViewById(R.id.member1price);
		booksize = (TextView) headerview.findViewById(R.id.booksize);
		author = (TextView) headerview.findViewById(R.id.author);
		btnread = (Button) headerview.findViewById(R.id.btnread);
		btntryread = (Button) headerview.findViewById(R.id.btntryread);
		collection = (ImageButton) headerview.findViewById(R.id.collection);
		scart = (ImageButton) headerview.findViewById(R.id.scart);
		share = (ImageButton) headerview.findViewById(R.id.share);
		rating = (RatingBar) headerview.findViewById(R.id.ratingBar);
		etv = (ExpandableTextView) headerview
				.findViewById(R.id.expand_text_view1);
		etv1 = (ExpandableTextView) headerview
				.findViewById(R.id.expand_text_view2);
		// The header is added here, before initData sets the adapter, which older ListView
		// versions require.
		clist.addHeaderView(headerview);
		collection.setOnClickListener(this);
		scart.setOnClickListener(this);
		share.setOnClickListener(this);
		back.setOnClickListener(this);
		btnread.setOnClickListener(this);
		btntryread.setOnClickListener(this);
		rcv = (RecyclerView) headerview
				.findViewById(R.id.id_recyclerview_horizontal);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				context);
		// Horizontal layout for the related-books strip filled by showRelativelist.
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		rcv.setLayoutManager(linearLayoutManager);
	}

	/**
	 * When the book is not on the shelf, the button buys it or adds it. Once it is on the shelf,
	 * the button acts on the download: with no record it starts a full download; while the
	 * download waits or runs it stops it; after failure or cancel it resumes it; after success it
	 * opens the reader.
	 */
	private void btnreadClick() {
		if (!isAddShelf) {
			addShelf();
		} else {
			if (book != null) {
				DownloadInfo downloadinfo = book.getDownloadinfo();
				if (downloadinfo == null) {
					try {
						DownloadRequestCallBack callback = new DownloadRequestCallBack(
								false);
						// The false flag makes progress update the main button through refreshBtn.
						downloadManager.addNewDownload(book.getDownloadPath(),
								book, book.getBookLocalPath(), true, false,
								callback);
					} catch (DbException e) {
						e.printStackTrace();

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
						try {

							DownloadRequestCallBack callback = new DownloadRequestCallBack(
									false);
							downloadManager.resumeDownload(downloadinfo,
									callback);

						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
						break;
					case SUCCESS:

						// findDBBookProgress runs before startReading so the book carries the
						// saved chapter, page and progress of the current user.
						ReadingHelper readingHelper = new ReadingHelper(
								getActivity());
						findDBBookProgress();
						readingHelper.startReading(book);
						break;
					default:
						break;
					}
				}

			}

		}

	}

	/**
	 * In trial mode the trial file is downloaded or opened; unlike btnreadClick, a waiting or
	 * running trial download is resumed rather than stopped. In comment mode a BookCommentFragment
	 * for this book is pushed, either into the parent BookStoreFragment or into a
	 * KindsFragmentActivity host, with this fragment as its delegate so new comments reach upData.
	 */
	private void tryReadorComm() {
		if (isTryRead) {
			DownloadInfo downloadinfo = book.getDownloadinfo();
			if (downloadinfo == null) {
				addTryBook();
			} else {
				HttpHandler.State state = downloadinfo.getState();
				switch (state) {
				case WAITING:
				case STARTED:
				case LOADING:
				case FAILURE:
				case CANCELLED:
					try {
						DownloadRequestCallBack callback = new DownloadRequestCallBack(
								true);
						downloadManager.resumeDownload(downloadinfo, callback);

					} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}
					break;
				case SUCCESS:

					ReadingHelper readingHelper = new ReadingHelper(
							getActivity());
					findDBBookProgress();
					readingHelper.startReading(book);
					break;
				default:
					break;
				}
			}
		} else {
			// 评论
			if (getParentFragment() instanceof BookStoreFragment) {
				BookStoreFragment parentf = (BookStoreFragment) getParentFragment();
				BookCommentFragment bcf = new BookCommentFragment();
				bcf.setAddCommentDelegate(this);
				Bundle bundle = new Bundle();
				bundle.putString("bookId", bookid);
				bcf.setArguments(bundle);
				parentf.goFragment(bcf);
			} else {
				if (getActivity() != null
						&& getActivity() instanceof KindsFragmentActivity) {
					KindsFragmentActivity kf = (KindsFragmentActivity) getActivity();
					BookCommentFragment bcf = new BookCommentFragment();
					bcf.setAddCommentDelegate(this);
					Bundle bundle = new Bundle();
					bundle.putString("bookId", bookid);
					bcf.setArguments(bundle);
					kf.switchContent(bcf);
				}
			}
		}
	}

	/**
	 * Checks network and login, asks the server to add the book as a trial, and on a successful
	 * reply marks the book as trial with book type "1", stores it locally, then downloads from
	 * bookFreeDownLoadPath with a trial callback. Server failure only shows a toast.
	 */
	private void addTryBook() {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
		} else if (!UserManager.isLogin()) {
			Util.showToast(getActivity(), "暂未登录 无法添加");
		} else if (book != null) {
			String url = com.f.newfreader.utils.Urls.host + "addshelf.do?loginName="
					+ UserManager.currentUserInfo.getUserAccount() + "&bookId="
					+ bookid;
			HttpUtils http = new HttpUtils();
			// A cache expiry of zero makes xUtils fetch a fresh response for each request instead
			// of reusing a cached one.
			http.configCurrentHttpCacheExpiry(0);
			handler = http.send(HttpRequest.HttpMethod.GET, url,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JSONObject job = null;
							try {
								// A null result from JsonParser.checkError, or a parse exception,
								// leaves job null, and then nothing is stored or downloaded.
								job = (JSONObject) JsonParser.checkError(responseInfo.result);
							} catch (JSONException e) {

								e.printStackTrace();
							}
							if (job != null) {
								book.setTrial(true); // 添加试读
								book.setBookType("1");
								insertBook();
								try {
									DownloadRequestCallBack callback = new DownloadRequestCallBack(
											true);
									downloadManager.addNewDownload(
											bookFreeDownLoadPath, book,
											book.getBookLocalPath(), true,
											false, callback);
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Util.showToast(context, "请求数据错误");
						}
					});

		}

	}

	/**
	 * Writes only when no ShelfBook row with this book id exists yet. In that case it also adds a
	 * RelationTable row for the current user, if missing, with zeroed reading position. If a
	 * ShelfBook row already exists, nothing is written, including the relation row.
	 */
	private void insertBook() {
		try {
			ShelfBook isExistb = db.findFirst(Selector.from(ShelfBook.class)
					.where("bookId", "=", bookid));
			if (null == isExistb && book != null) {
				// saveBindingId stores the entity and binds the generated id back onto the object.
				db.saveBindingId(book);
				// 添加用户与图书的关系表
				RelationTable relation = db.findFirst(Selector
						.from(RelationTable.class)
						.where("userId", "=",
								UserManager.currentUserInfo.getUserId())
						.and("bookId", "=", book.getBookId()));
				if (relation == null) {
					RelationTable rt = new RelationTable();
					rt.setBookId(book.getBookId());
					rt.setBookType(book.getBookType());
					rt.setIsTrial(book.isTrial());
					rt.setUserId(UserManager.currentUserInfo.getUserId());
					rt.setReadingChapter(0);
					rt.setReadingCurrentPage(0);
					rt.setReadingProgress(0);
					rt.setReadingTotalPage(0);
					db.saveBindingId(rt);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Free books go straight to buyBook. Paid books first show an AlertFragment with the member
	 * price, and only its sure callback calls buyBook. Cancel does nothing.
	 */
	private void addShelf() {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
		} else if (!UserManager.isLogin()) {
			Util.showToast(getActivity(), "暂未登录 无法添加");
		} else if (isFree) {
			// 加入书架
			buyBook(isFree);
		} else if (book != null) {
			// 买书
			AlertFragment alert = new AlertFragment();
			Bundle bd = new Bundle();
			bd.putString("price", book.getBookMemberprice());
			bd.putBoolean("isAll", false);
			alert.setArguments(bd);
			alert.setDelegate(new AlertFragment.ClickDelegate() {

				@Override
				public void sure() {
					buyBook(isFree);
				}

				@Override
				public void cancel() {

				}
			});
			alert.show(getChildFragmentManager(), null);
		}
	}

	/**
	 * The parameter shadows the field with the same value. The GET request uses type=1 and the
	 * current account. A successful reply marks the book as owned, stores it, and switches both
	 * buttons to their owned labels.
	 */
	private void buyBook(final boolean isFree) {
		String url = com.f.newfreader.utils.Urls.host + "buyBook.do?type=1&loginName="
				+ UserManager.currentUserInfo.getUserAccount() + "&bookIds="
				+ bookid;
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		handler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
						showProgress("加载中...");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject job = (JSONObject) JsonParser
									.checkError(responseInfo.result);
							closeProgress();
							if (job != null) {
								if (!isFree) {
									String currentB = UserManager.currentUserInfo
											.getBalance();
									// The cached balance is reduced locally by the member price,
									// e.g. "12.50" minus "3.20" formats as "9.30".
									UserManager.currentUserInfo
											.setBalance(new DecimalFormat(
													"#.00")
													.format(Double
															.valueOf(currentB)
															- Double.valueOf(book
																	.getBookMemberprice())));
									// This removes the trial ShelfBook and RelationTable rows
									// first, so insertBook's existence check passes and the owned,
									// non-trial copy is saved.
									deleteTryReadDB();
								}
								book.setTrial(false); // 自己拥有
								insertBook();
								isAddShelf = true;
								isTryRead = false;
								btntryread.setText("立即评论");
								btnread.setText("下载书籍");
								if (isFree) {
									Util.showToast(context, "加入书房成功");
								} else {
									String str = job.getString("msg");
									Util.showToast(context, str);
								}
								// The cached book count is bumped only when it is already
								// positive: "3" becomes "4", while "0" stays "0".
								int index = Integer
										.parseInt(UserManager.currentUserInfo
												.getBookNum());
								if (index > 0) {
									UserManager.currentUserInfo
											.setBookNum(String.valueOf(index + 1));
								}
							} else {
								Util.showToast(context, JsonParser.errorMsg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						closeProgress();
						Util.showToast(context, "请求数据错误");
					}
				});
	}

	/**
	 * 删除试读数据
	 */
	private void deleteTryReadDB() {
		// The trial download was saved to this same local path, so the trial file is removed
		// before the full book is fetched.
		File file = new File(book.getBookLocalPath()); // 删除试读文件
		if (file.exists()) {
			file.delete();
		}
		DownloadInfo dli = book.getDownloadinfo();
		if (dli != null) {
			try {
				// Clearing the record means btnreadClick then sees no download and starts a fresh
				// full one.
				downloadManager.removeDownload(dli);
				book.setDownloadinfo(null);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		try {
			// Removes this book's relation row for the current user, plus its IndexBook and
			// ShelfBook rows for every user.
			db.delete(RelationTable.class, WhereBuilder
					.b("userId", "=", UserManager.currentUserInfo.getUserId())
					.and("bookId", "=", book.getBookId()));
			db.delete(IndexBook.class,
					WhereBuilder.b("bookId", "=", book.getBookId()));
			db.delete(ShelfBook.class,
					WhereBuilder.b("bookId", "=", book.getBookId()));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the book detail once per view creation. Without network it only shows a toast, and the
	 * book stays null.
	 */
	private void netdetail() {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(context, "网络不可用");
		} else {
			// bookId=&loginName=
			String url = com.f.newfreader.utils.Urls.host + "bookinfo.do?bookId=" + bookid
					+ "&loginName="
					+ UserManager.currentUserInfo.getUserAccount();
			HttpUtils http = new HttpUtils();
			http.configCurrentHttpCacheExpiry(0);
			handler = http.send(HttpRequest.HttpMethod.GET, url,
					new RequestCallBack<String>() {
						@Override
						public void onStart() {
							super.onStart();
							showProgress("加载中...");
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (responseInfo.result != null) {
								try {
									JSONObject jobAll = new JSONObject(
											responseInfo.result);
									// Only a result of "1" is processed; any other value leaves
									// the screen empty apart from closing the progress dialog.
									if ("1".equals(jobAll.getString("result"))) {
										JSONObject job = jobAll
												.getJSONObject("data");
										book = new ShelfBook();
										book.setBookId(job.getString("bookId"));
										book.setBookPrice(job
												.getString("bookPrice"));
										book.setBookMemberprice(job
												.getString("memberprice"));
										// The match is exact on the string, so "0.00" counts as
										// free while "0" or "0.0" does not.
										isFree = "0.00".equals(book
												.getBookMemberprice()) ? true
												: false; // 是否为免费书籍
										book.setBookName(job
												.getString("bookName"));
										book.setBookFileType(job
												.getString("bookFileType"));
										book.setBookSize(job
												.getString("bookSize"));
										book.setBookAuthor(job
												.getString("bookAuthor"));
										book.setDownloadPath(job
												.getString("bookDownLoadPath"));
										// Kept in a field because delegateSet compares download
										// URLs against it to tell trial downloads from full ones.
										bookFreeDownLoadPath = job
												.getString("bookFreeDownLoadPath");
										book.setBookCoverPath(job
												.getString("bookCoverPath"));
										book.setShareUrl(job
												.getString("shareUrl")); // 分享地址
										book.setLocal(false);
										// The local path is built from the book id and the
										// extension of the full download path, and both trial and
										// full downloads use it.
										book.setBookLocalPath(FileSystem
												.sharedInstance()
												.getUserBookDownloadPath(
														book.getBookId(),
														Util.getExt(book
																.getDownloadPath())));
										// 添加按钮
										isAddShelf = "1".equals(job
												.getString("isAddShelf")) ? true
												: false;
										isFavorite = "1".equals(job
												.getString("isFavorite")) ? true
												: false;
										isCart = "1".equals(job
												.getString("isCart")) ? true
												: false;
										if (isFavorite) {
											collection
													.setImageResource(R.drawable.collections);
										}
										if (isCart) {
											scart.setImageResource(R.drawable.cartalready);
										}
										if (isFree) {
											btnread.setText("加入书房");
											scart.setImageResource(R.drawable.cartalready);
											scart.setEnabled(false);
										} else {
											btnread.setText("购买");
										}
										// Button states by case: a paid, unowned book shows
										// purchase plus free trial; a free, unowned book shows add
										// plus comment; an owned book shows comment with the cart
										// disabled.
										btntryread.setText("免费试读");
										isTryRead = true;
										if (isAddShelf) {
											scart.setImageResource(R.drawable.cartalready);
											scart.setEnabled(false);
											isTryRead = false;
											btntryread.setText("立即评论");
										}
										if (isFree && !isAddShelf) {
											isTryRead = false;
											btntryread.setText("立即评论");
										}
										rating.setRating(Float.parseFloat(
												job.getString("starCount")));
										bookname.setText(book.getBookName());
										// Strikes through the list price so it reads as the
										// original price beside the member price.
										highprice.getPaint().setFlags(
												Paint.STRIKE_THRU_TEXT_FLAG);
										highprice
												.setText(book.getBookPrice()
														+ "开元");
										memberprice.setText(book
												.getBookMemberprice() + "开元");
										bitmapUtils.display(image,
												book.getBookCoverPath());
										author.setText(book.getBookAuthor());
										// Integer division truncates: a bookSize of "5242880"
										// shows 5M, and "1572864" shows 1M.
										booksize.setText(Integer
												.parseInt(book.getBookSize())
												/ 1024
												/ 1024
												+ "M");
										etv.setText(job.getString("bookContent"));
										etv1.setText(job
												.getString("authordes"));
										// 设置下载状态与代理
										delegateSet();
										if (job.has("relativelist")) {
											showRelativelist(job
													.getJSONArray("relativelist"));
										}
										if (job.has("commentlist")) {
											commentlist(job
													.getJSONArray("commentlist"));
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// Runs after a successful parse, a non-"1" result or a caught JSON
							// error alike.
							closeProgress();
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							closeProgress();
							Util.showToast(context, "数据加载错误");
						}
					});
		}
	}

	/**
	 * Builds the related-book list and, on tap, opens a new detail fragment for that book, passing
	 * the id under the "bookid" key that onCreate reads. It is placed the same way as the comment
	 * screen: into the parent BookStoreFragment or a KindsFragmentActivity host.
	 */
	private void showRelativelist(JSONArray jsonArray) { // 相关图书
		if (jsonArray != null) {
			try {
				likes = new ArrayList<Relative>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jobj = jsonArray.getJSONObject(i);
					Relative rl = new Relative();
					rl.setBookId(jobj.getString("bookID"));
					rl.setBookCoverPath(jobj.getString("coverUrl"));
					rl.setBookName(jobj.getString("bookTitle"));
					likes.add(rl);
				}
				GalleryAdapter mAdapter = new GalleryAdapter(context, likes);
				mAdapter.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {

					@Override
					public void onItemClick(View view, int position) {
						if (getParentFragment() instanceof BookStoreFragment) {
							BookStoreFragment parentf = (BookStoreFragment) getParentFragment();
							BookdetailFragment bdf = new BookdetailFragment();
							Bundle bundle = new Bundle();
							bundle.putString("bookid", likes.get(position)
									.getBookId());
							bdf.setArguments(bundle);
							parentf.goFragment(bdf);
						} else {
							if (getActivity() != null
									&& getActivity() instanceof KindsFragmentActivity) {
								KindsFragmentActivity kf = (KindsFragmentActivity) getActivity();
								BookdetailFragment bdf = new BookdetailFragment();
								Bundle bundle = new Bundle();
								bundle.putString("bookid", likes.get(position)
										.getBookId());
								bdf.setArguments(bundle);
								kf.switchContent(bdf);
							}
						}
					}
				});
				rcv.setAdapter(mAdapter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A non-empty result replaces the shown comments. An empty one adds a footer saying there are
	 * no comments, and fv keeps it so upData can remove it.
	 */
	public void commentlist(JSONArray jsonArray) { // 评论列表
		if (jsonArray != null) {
			List<CommentEntity> commentlist = JsonParser
					.parserBookdetailComment(jsonArray);
			if (commentlist.size() > 0) {
				list.clear();
				list.addAll(commentlist);
				adapter.notifyDataSetChanged();
			} else {
				fv = LayoutInflater.from(getActivity()).inflate(
						R.layout.cube_views_load_more_default_footer, null);
				((TextView) fv
						.findViewById(R.id.cube_views_load_more_default_footer_text_view))
						.setText("暂无评论");
				clist.addFooterView(fv);
			}
		}
	}

	/**
	 * First shows the download percentage, then replaces it with the trial label on success or the
	 * failure label on failure. Other states keep the percentage.
	 */
	private void refreshTryBtn() {
		DownloadInfo downloadinfo = book.getDownloadinfo();
		if (downloadinfo == null) {
			btntryread.setText("免费试读");
		} else {
			if (downloadinfo.getFileLength() > 0) {
				// Multiplying before dividing keeps the integer math from truncating to zero, e.g.
				// 512 of 2048 bytes gives 512*100/2048 = 25%.
				int progress = (int) (downloadinfo.getProgress() * 100 / downloadinfo
						.getFileLength());
				btntryread.setText(progress + "%");
			} else {
				btntryread.setText("0%");
			}

			HttpHandler.State state = downloadinfo.getState();
			switch (state) {
			case SUCCESS:
				btntryread.setText("免费试读");
				break;
			case FAILURE:
				btntryread.setText("下载失败");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * For books not on the shelf it shows the purchase or add label. For shelf books it shows the
	 * download state: no record gives the download label, a running download gives its percentage,
	 * success gives the read label, and failure gives the failure label.
	 */
	public void refreshBtn() {
		if (!isFree && !isAddShelf) {
			btnread.setText("购买");
		} else if (isFree && !isAddShelf) {
			btnread.setText("加入书房");
		} else {
			DownloadInfo downloadinfo = book.getDownloadinfo();
			if (downloadinfo == null) {
				btnread.setText("下载书籍");
			} else {
				if (downloadinfo.getFileLength() > 0) {
					int progress = (int) (downloadinfo.getProgress() * 100 / downloadinfo
							.getFileLength());
					btnread.setText(progress + "%");
				} else {
					btnread.setText("0%");
				}

				HttpHandler.State state = downloadinfo.getState();
				switch (state) {
				case SUCCESS:
					btnread.setText("阅读书籍");
					break;
				case FAILURE:
					btnread.setText("下载失败");
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void upData(CommentEntity reply) {
		if (fv != null) {
			clist.removeFooterView(fv);
		}
		list.add(0, reply);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Copies the current user's saved book type, trial flag and reading position from
	 * RelationTable onto the book; when no row exists the book is left unchanged.
	 */
	protected void findDBBookProgress() {
		try {
			RelationTable rel = db.findFirst(Selector
					.from(RelationTable.class).where("bookId", "=", bookid)
					.and(WhereBuilder.b("userId", "=",
							UserManager.currentUserInfo.getUserId())));
			if (rel != null) {
				book.setBookType(rel.getBookType());
				book.setTrial(rel.getIsTrial());
				book.setReadingChapter(rel.getReadingChapter());
				book.setReadingCurrentPage(rel.getReadingCurrentPage());
				book.setReadingProgress(rel.getReadingProgress());
				book.setReadingTotalPage(rel.getReadingTotalPage());
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroyView() {
		// Cancels the last tracked request so its callback does not touch views after they are
		// released.
		if (handler != null && !handler.isCancelled()) {
			handler.cancel();
		}
		headerview = null;
		rootView = null;
		super.onDestroyView();
	}

	/**
	 * Lets the screen that opened this one reload its shelf when the user returns.
	 */
	public interface RefreshShelfBook {
		public void refresh();
	}

	public void setRefDelegate(RefreshShelfBook rsf) {
		this.rsf = rsf;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			if (rsf != null) {
				rsf.refresh();
			}
			// Inside a parent fragment it pops the parent's child back stack; otherwise it pops
			// the activity's back stack, or finishes the activity when that stack is empty.
			if (getParentFragment() != null) {
				getParentFragment().getChildFragmentManager().popBackStack();
			} else {
				FragmentManager fragm = getActivity()
						.getSupportFragmentManager();
				if (fragm.getBackStackEntryCount() > 0) {
					fragm.popBackStack();
				} else {
					getActivity().finish();
				}
			}
			break;
		case R.id.buy:
			Intent messintent = new Intent(getActivity(),
					KindsFragmentActivity.class);
			// Opens the cart screen by passing the fragment name as the fgname extra.
			messintent.putExtra("fgname", "ShoppingCartFragment");
			startActivity(messintent);
			break;
		case R.id.btnread:
			btnreadClick();
			break;
		case R.id.btntryread:
			tryReadorComm();
			break;
		case R.id.collection: // 收藏
			doCollection();
			break;
		case R.id.scart:
			// 加入购物车
			insertCart();
			break;
		case R.id.share:
			// The bundled share image is saved to storage first so its file path can be passed to
			// the share dialog.
			String imagePath = SaveResourceImgToSDCardUtil.getInstance(
					getActivity()).saveBitmap(R.drawable.share_img, "icon.png");
			if (book != null) {
				String name = TextUtils.isEmpty(book.getBookName()) ? "?" : book
						.getBookName();
				ShareUtil.showShare(getActivity(),
						ShareUtil.getShareContentForBookDetailBean(name),
						imagePath, false, book.getShareUrl());
			}
			break;
		}
	}

	/**
	 * After the server replies, the cart icon shows as added only when the returned message equals
	 * the exact add-success text; any other message, or none, shows the other icon.
	 */
	private void insertCart() {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
		} else if (!UserManager.isLogin()) {
			Util.showToast(getActivity(), "暂未登录 无法添加");
		} else if (book != null) {
			String url = com.f.newfreader.utils.Urls.host + "modifycart.do?bookId="
					+ book.getBookId() + "&loginName="
					+ UserManager.currentUserInfo.getUserAccount();
			HttpUtils http = new HttpUtils();
			http.configCurrentHttpCacheExpiry(0);
			handler = http.send(HttpRequest.HttpMethod.GET, url,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject job = (JSONObject) JsonParser
										.checkError(responseInfo.result);
								String msg = null;
								if (job != null && job.has("msg")) {
									msg = job.getString("msg");
									Util.showToast(getActivity(), msg);
								}
								if ("添加购物车成功".equals(msg)) {
									scart.setImageResource(R.drawable.cartalready);
								} else {
									scart.setImageResource(R.drawable.give);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Util.showToast(getActivity(), "请求数据错误");
						}
					});
		}
	}

	/**
	 * Toggles the favourite on the server. The success message shows the favourited icon and
	 * raises the cached count; any other message shows the plain icon and lowers it. The count
	 * changes only when it is already positive.
	 */
	private void doCollection() {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
		} else if (!UserManager.isLogin()) {
			Util.showToast(getActivity(), "暂未登录 无法收藏");
		} else {
			String url = com.f.newfreader.utils.Urls.host + "collectbook.do?bookId="
					+ bookid + "&loginName="
					+ UserManager.currentUserInfo.getUserAccount();
			HttpUtils http = new HttpUtils();
			http.configCurrentHttpCacheExpiry(0);
			http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject job = (JSONObject) JsonParser
								.checkError(responseInfo.result);
						if (job != null && job.has("msg")) {
							String msg = job.getString("msg");
							int collectCount = Integer
									.parseInt(UserManager.currentUserInfo
											.getCollect());
							if ("收藏成功".equals(msg)) {
								collection
										.setImageResource(R.drawable.collections);
								if (collectCount > 0) {
									UserManager.currentUserInfo
											.setCollect(String.valueOf(collectCount + 1));
								}
							} else {
								collection
										.setImageResource(R.drawable.collection);
								if (collectCount > 0) {
									UserManager.currentUserInfo
											.setCollect(String.valueOf(collectCount - 1));
								}
							}
							Util.showToast(context, job.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Util.showToast(context, "请求数据错误");
				}
			});
		}

	}

	/**
	 * Opens the friend-circle share screen with the whole book passed as a parcelable, and shows a
	 * toast when the detail has not loaded yet.
	 */
	protected void shareToBookFrends() { // 分享到朋友圈
		if (book == null) {
			Util.showToast(getActivity(), "获取图书信息失败");
		} else {
			Intent intent = new Intent(getActivity(),
					KindsFragmentActivity.class);
			intent.putExtra("fgname", "ShareToFriendCircleFragment");
			Bundle bundle = new Bundle();
			bundle.putParcelable("book", book);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Routes download events to refreshTryBtn when istry is set and to refreshBtn otherwise. In
	 * trial mode the main button is disabled from start until success, failure or cancel, so a
	 * purchase cannot begin while the trial file downloads.
	 */
	public class DownloadRequestCallBack extends RequestCallBack<File> {
		private boolean istry;

		public DownloadRequestCallBack(boolean isTryRead) {
			istry = isTryRead;
		}

		@Override
		public void onStart() {
			if (istry) {
				refreshTryBtn();
				btnread.setEnabled(false);
			} else {
				refreshBtn();
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			if (istry) {
				refreshTryBtn();
			} else {
				refreshBtn();
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			if (istry) {
				refreshTryBtn();
				btnread.setEnabled(true);
			} else {
				refreshBtn();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			if (istry) {
				refreshTryBtn();
				btnread.setEnabled(true);
			} else {
				refreshBtn();
			}
		}

		@Override
		public void onCancelled() {
			if (istry) {
				refreshTryBtn();
				btnread.setEnabled(true);
			} else {
				refreshBtn();
			}
		}
	}

}
