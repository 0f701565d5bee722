/*
 * Shows the current user's bookshelf: a grid or list of shelf books under a header of up to four
 * recently read covers, with a click-to-load-more footer. netBook fetches one page of the server's
 * shelf, and FindDbTask merges that page into the local database on a background thread. It then
 * rebuilds the whole display list from the database (per-user relations, finished downloads and
 * imported local files) and swaps it into bookList on the UI thread. Both adapters share bookList,
 * so every change mutates that list in place and notifies whichever adapter isGrid selects. Search
 * and book detail open as child fragments over the drag layer, and onBackClick pops them.
 */
package com.f.newfreader.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.LocalFileActivity;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.adapter.BookShelfGridAdapter;
import com.f.newfreader.adapter.BookShelfListAdapter;
import com.f.newfreader.download.DownloadManager;
import com.f.newfreader.download.DownloadService;
import com.f.newfreader.dragutils.DragController;
import com.f.newfreader.dragutils.DragLayer;
import com.f.newfreader.dragutils.DragSource;
import com.f.newfreader.entities.DownloadInfo;
import com.f.newfreader.entities.IndexBook;
import com.f.newfreader.entities.RelationTable;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.interf.LocalBookOperatorListener;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.FileSystem;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.LocalBookOperator;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.f.newfreader.wig.GridViewWithHeaderAndFooter;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rmkj.android.ggebook.reading.activity.ReadingHelper;

public class BookShelfFragment extends FragmentBase implements View.OnLongClickListener, View.OnClickListener,
        MainActivity.FragmentBackClick {

    public enum BookType {
        BookPartTypeLead, BookPartTypeShelf, BookPartTypePurchase, BookPartTypeBorrow, BookPartTypeRaise

    }

    /**
     * Created in initUI and used by the header covers to open a book; public so code holding the
     * fragment can reach it.
     */
    public ReadingHelper readingHelper = null;
    private BookShelfListAdapter bla;

    private DragController mDragController;
    private DragLayer mDragLayer;

    private ImageButton importlocal;
    private ImageButton searchbtn;
    /**
     * The one list both adapters are built on; it is cleared and refilled, never reassigned, so
     * the adapters keep seeing the current contents.
     */
    private ArrayList<ShelfBook> bookList = new ArrayList<ShelfBook>();
    /**
     * Filled by findDBBook on the background thread and copied into bookList only in
     * onPostExecute, so the adapters' list is not changed off the UI thread.
     */
    private List<ShelfBook> DBbookList = new ArrayList<ShelfBook>();

    private View headerView, footer;
    private TextView ftv;
    private BookShelfGridAdapter bga;
    private GridViewWithHeaderAndFooter bookshelf;
    private ImageButton btn_gol;

    private DownloadManager downloadManager;

    private MainActivity ma;
    private BitmapUtils bitmapUtils;
    private DbUtils db;
    private boolean mLongClickStartsDrag = true;
    private ImageView lastread1, lastread2, lastread3, lastread4;
    /**
     * Holds the four header covers in reverse order, lastread4 first, so index 0 receives the most
     * recently read book.
     */
    private List<ImageView> indexlist = new ArrayList<ImageView>(4);
    private TextView tvnull;
    private HttpHandler<String> handler;
    /**
     * True after a server page parsed into a list; the footer click only advances pageIndex when
     * this is set, so a failed page is requested again.
     */
    private boolean isLoadSuc;
    /**
     * Number of books in the last parsed server page; onPostExecute compares it with 20 to decide
     * whether more pages may exist.
     */
    private int pageCount;
    /**
     * Whichever adapter is currently attached to the grid, kept in step with isGrid by initData
     * and togglegl.
     */
    private BaseAdapter currentAdapter;
    /**
     * Cached so a recreated view reuses the same hierarchy instead of inflating and reloading
     * again.
     */
    private View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a MainActivity; onActivityCreated later registers this
        // fragment as its back listener through it.
        ma = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Views are built and data attached only on the first call; later calls return the cached
        // rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.bookshelffragment, container, false);
            headerView = inflater.inflate(R.layout.bookshelfheader, null);
            initUI();
            initData();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A cached view may still be attached to its previous container, and a view with a parent
        // cannot be returned to be added again, so it is detached first.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering here lets the activity route back presses to onBackClick so child fragments
        // are popped first.
        ma.setFBackListener(this);
        initIndex();
        // Header covers come from the database at once, while the shelf list waits for netBook's
        // request or database read.
        netBook();
    }

    private void initUI() {
        readingHelper = new ReadingHelper(getActivity());
        downloadManager = DownloadService.getDownloadManager(getActivity());
        mDragController = new DragController(getActivity());
        mDragLayer = (DragLayer) rootView.findViewById(R.id.drag_layer);
        // The layer and controller are wired both ways: the layer gets the controller and also
        // listens to its drag events.
        mDragLayer.setDragController(mDragController);
        mDragController.setDragListener(mDragLayer);

        lastread1 = (ImageView) headerView.findViewById(R.id.lastread1);
        lastread2 = (ImageView) headerView.findViewById(R.id.lastread2);
        lastread3 = (ImageView) headerView.findViewById(R.id.lastread3);
        lastread4 = (ImageView) headerView.findViewById(R.id.lastread4);
        indexlist.add(lastread4);
        indexlist.add(lastread3);
        indexlist.add(lastread2);
        indexlist.add(lastread1);

        tvnull = (TextView) headerView.findViewById(R.id.indexnull);

        footer = LayoutInflater.from(getActivity()).inflate(R.layout.cube_views_load_more_default_footer, null);
        ftv = (TextView) footer.findViewById(R.id.cube_views_load_more_default_footer_text_view);
        ftv.setText("点击加载更多");
        // The footer stays hidden until the first page reports at least 20 books.
        footer.setVisibility(View.GONE);

        footer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ftv.setText("加载中...");
                // On failure pageIndex stays put, so the click retries the same page instead of
                // skipping it.
                if (isLoadSuc) {
                    pageIndex += 1;
                }
                netBook();

            }
        });
        importlocal = (ImageButton) rootView.findViewById(R.id.importlocalbtn);
        searchbtn = (ImageButton) rootView.findViewById(R.id.search_btn);
        btn_gol = (ImageButton) headerView.findViewById(R.id.button1_gol);

        btn_gol.setOnClickListener(this);
        searchbtn.setOnClickListener(this);
        importlocal.setOnClickListener(this);

        bookshelf = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.bookshelf_grid);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.importlocalbtn:
                goSelectL();
                break;
            case R.id.search_btn:
                SearchFragment sf = new SearchFragment();
                Bundle bundle = new Bundle();
                // The search fragment gets the books currently shown, including imported local
                // files.
                bundle.putParcelableArrayList("books", bookList);
                sf.setArguments(bundle);
                goFragment(sf);
                break;
            case R.id.button1_gol:
                togglegl();
                break;
        }
    }

    /**
     * Adds the fragment on top of the drag layer, not replacing it, and puts it on the child back
     * stack so onBackClick can pop it; committing allowing state loss avoids the exception a
     * commit after state save would throw.
     */
    private void goFragment(Fragment newFragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.drag_layer, newFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

    }

    /**
     * Import needs an SD card root; the picker receives the paths already imported so it can mark
     * them as selected.
     */
    private void goSelectL() {
        if (FileSystem.sharedInstance().getSDCardRoot() != null) {
            Intent in = new Intent(getActivity(), LocalFileActivity.class);
            in.putStringArrayListExtra("selectedFiles", generate(getLocalBook()));
            startActivityForResult(in, REQUEST_IMPORT);

        } else {
            Util.showToast(getActivity(), "该手机无存储卡，无法使用该功能");
        }
    }

    /**
     * 0x010 is 16; onActivityResult matches it to handle the picker's result.
     */
    public final int REQUEST_IMPORT = 0x010;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_IMPORT:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns its selection under the same "selectedFiles" key
                    // goSelectL used to send the existing paths.
                    ArrayList<String> arr = data.getStringArrayListExtra("selectedFiles");
                    if (arr == null) {
                        return;
                    } else {
                        handleImport(arr);
                    }

                }
                break;
            // Result with request code 257 carrying a ShelfBook under "activity_book_key": a book
            // flagged try-buy opens its detail page, otherwise its reading position is copied into
            // the shown list.
            case 257:
                if (data != null) {
                    ShelfBook book = data.getParcelableExtra("activity_book_key");
                    if (book != null) {
                        if (book.isTryBuy()) {
                            BookdetailFragment bdf = new BookdetailFragment();
                            // When the detail page asks for a refresh, both the header covers and
                            // the shelf list are reloaded.
                            bdf.setRefDelegate(new BookdetailFragment.RefreshShelfBook() {
                                @Override
                                public void refresh() {
                                    initIndex();
                                    netBook();
                                }
                            });
                            Bundle bundle = new Bundle();
                            bundle.putString("bookid", book.getBookId());
                            bdf.setArguments(bundle);
                            goFragment(bdf);
                        } else {
                            updataReadBook(book);
                        }

                    }
                }
                break;
        }
    }

    /**
     * Finds the first shown book with the same bookId and copies the four reading-position fields
     * into it, memory only; nothing is written to the database here. If no book matches, the
     * adapter is still notified with no change.
     */
    private void updataReadBook(ShelfBook book) {
        for (int i = 0; i < bookList.size(); i++) {
            ShelfBook shelfbook = bookList.get(i);
            if (shelfbook.getBookId().equals(book.getBookId())) {
                shelfbook.setReadingChapter(book.getReadingChapter());
                shelfbook.setReadingCurrentPage(book.getReadingCurrentPage());
                shelfbook.setReadingProgress(book.getReadingProgress());
                shelfbook.setReadingTotalPage(book.getReadingTotalPage());
                break;
            }
        }
        if (isGrid) {
            bga.notifyDataSetChanged();
        } else {
            bla.notifyDataSetChanged();
        }

    }

    /**
     * Books built by the current import; shared with the operator's listener so onOperateComplete
     * can save and display them.
     */
    private List<ShelfBook> addList = new ArrayList<ShelfBook>();

    /**
     * Paths go in as map keys, so duplicates in the selection collapse to one; paths already saved
     * as local books are then removed, so re-importing a file adds nothing. Example: selection {a,
     * b, b} with a already local gives addList = [b].
     */
    private void handleImport(ArrayList<String> arr) {
        HashMap<String, String> map = new HashMap<>();
        addList.clear();
        List<ShelfBook> localBook = getLocalBook();
        for (int i = 0; i < arr.size(); i++) {
            map.put(arr.get(i), arr.get(i));
        }
        if (localBook != null) {
            for (int i = 0; i < localBook.size(); i++) {
                if (map.containsKey(localBook.get(i).getBookLocalPath())) {
                    map.remove(localBook.get(i).getBookLocalPath());
                }
            }
            for (String key : map.keySet()) {
                addList.add(ShelfBook.createFromLocalPath(key));
            }
        } else {
            for (String key : map.keySet()) {
                addList.add(ShelfBook.createFromLocalPath(key));
            }
        }

        // The listener's callbacks show import progress as current/total, and once the operator
        // finishes they save addList and append it to the shelf.
        LocalBookOperator operator = new LocalBookOperator(new LocalBookOperatorListener() {
            @Override
            public void onOperateBegin() {
                showProgress("开始导入");
            }

            @Override
            public void onOperateComplete() {
                try {
                    // A database failure is only logged; the books are still appended to the shown
                    // list below.
                    db.saveBindingIdAll(addList);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                closeProgress();
                upDataShelf();
            }

            @Override
            public void onOperating(int total, int current) {
                showProgress("正在导入 " + current + "/" + total);
            }
        });
        operator.addLocalBooks(addList);
        operator.start();
    }

    /**
     * Appends rather than reloads, so the imported books show at the end of the current list
     * without another database pass.
     */
    protected void upDataShelf() {
        bookList.addAll(addList);
        if (isGrid) {
            bga.notifyDataSetChanged();
        } else {
            bla.notifyDataSetChanged();
        }

    }

    /**
     * Maps books to their local paths, returning an empty list when given null so callers can pass
     * it straight to an Intent.
     */
    private ArrayList<String> generate(List<ShelfBook> list) {
        ArrayList<String> list1 = new ArrayList<String>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                list1.add(list.get(i).getBookLocalPath());
            }
            return list1;
        } else {
            return list1;
        }

    }

    private boolean isGrid = true;

    /**
     * The list adapter is created only the first time it is needed. Grid mode uses 3 columns and
     * list mode 1. isGrid is flipped after the swap and the new value is saved, so the next start
     * opens in the mode the user last chose.
     */
    private void togglegl() {
        if (bla == null) {
            bla = new BookShelfListAdapter(getActivity(), bookList, this);
        }
        if (isGrid) {
            btn_gol.setImageResource(R.drawable.bookshelf__book_sort_view__list);
            bookshelf.setNumColumns(1);

            bla.notifyDataSetChanged();
            bookshelf.setAdapter(bla);
            currentAdapter = bla;
        } else {
            btn_gol.setImageResource(R.drawable.bookshelf__book_sort_view__grid);
            bookshelf.setNumColumns(3);
            bga.notifyDataSetChanged();
            bookshelf.setAdapter(bga);
            currentAdapter = bga;
        }
        isGrid = !isGrid;
        UserManager.saveMode(getActivity(), isGrid);
    }

    public BaseAdapter getCurrentAdapter() {
        return currentAdapter;
    }

    private void initData() {
        bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
        // One database handle serves every query in this fragment and its background task.
        db = DbUtils.create(getActivity());
        if (headerView != null) {
            // Header and footer are attached here, before any adapter is set in this method.
            bookshelf.addHeaderView(headerView);
        }
        bookshelf.addFooterView(footer);

        // The saved mode picks the initial adapter; the grid adapter is always created because
        // grid mode is the default for togglegl's flip.
        isGrid = UserManager.getMode(getActivity());

        if (bga == null) {
            bga = new BookShelfGridAdapter(getActivity(), bookList, this);
        }

        if (isGrid) {

            bookshelf.setAdapter(bga);
            currentAdapter = bga;
        } else {
            if (bla == null) {
                bla = new BookShelfListAdapter(getActivity(), bookList, this);
            }
            bookshelf.setNumColumns(1);
            bookshelf.setAdapter(bla);
            currentAdapter = bla;
        }

    }

    private int indexCount = 0;
    private List<ShelfBook> indexBooks = new ArrayList<ShelfBook>();

    /**
     * Loads up to four IndexBook rows, newest readTime first, and resolves each to its ShelfBook.
     * Rows whose book is gone are skipped, so indexCount ends as the number actually found. If the
     * query throws, the previous indexBooks and indexCount are reused.
     */
    private void initIndex() {
        List<IndexBook> indexs = null;
        try {
            indexs = db.findAll(Selector.from(IndexBook.class).orderBy("readTime", true));

            if (indexs != null) {
                if (indexs.size() > 4) {
                    indexCount = 4;
                } else {
                    indexCount = indexs.size();
                }
                indexBooks.clear();
                for (int i = 0; i < indexCount; i++) {
                    IndexBook index = indexs.get(i);
                    ShelfBook shelfbook = db.findFirst(Selector.from(ShelfBook.class).where("bookId", "=",
                            index.getBookId()));
                    if (shelfbook != null) {
                        indexBooks.add(shelfbook);
                    }
                }
                indexCount = indexBooks.size();
            }
        } catch (DbException e1) {
            e1.printStackTrace();
        }

        if (indexlist.size() == 0) {
            ImageView view = indexlist.get(0);
            view.setImageResource(0);
            view.setImageDrawable(null);
        }
        // All four slots are cleared first so a cover from an earlier call does not linger when
        // fewer books are found now.
        for (int i = 0; i < indexlist.size(); i++) {
            ImageView view = indexlist.get(i);
            view.setImageResource(0);
            view.setImageDrawable(null);
        }
        if (indexCount != 0) {
            tvnull.setVisibility(View.GONE);
            // Slot i gets the i-th most recent book; with two books, lastread4 shows the newest
            // and lastread3 the next, while lastread2 and lastread1 stay empty.
            for (int i = 0; i < indexCount; i++) {
                final ShelfBook book = indexBooks.get(i);
                ImageView view = indexlist.get(i);
                // With no cover path, a built-in cover is chosen by file type; a type other than
                // epub, txt or pdf leaves the slot empty.
                if (TextUtils.isEmpty(book.getBookCoverPath())) {// 数据无封面
                    if (book.getBookFileType().equalsIgnoreCase("epub")) {
                        view.setImageResource(R.drawable.general__shared__cover_epub);
                    } else if (book.getBookFileType().equalsIgnoreCase("txt")) {
                        view.setImageResource(R.drawable.general__shared__cover_txt);
                    } else if (book.getBookFileType().equalsIgnoreCase("pdf")) {
                        view.setImageResource(R.drawable.general__shared__cover_pdf);
                    }

                } else {

                    // A local book whose cover file is missing falls back to the same built-in
                    // covers; other cover paths go to bitmapUtils, which loads them into the view.
                    if (book.isLocal() && !new File(book.getBookCoverPath()).exists()) {
                        if (book.getBookFileType().equalsIgnoreCase("epub")) {
                            view.setImageResource(R.drawable.general__shared__cover_epub);
                        } else if (book.getBookFileType().equalsIgnoreCase("txt")) {
                            view.setImageResource(R.drawable.general__shared__cover_txt);
                        } else if (book.getBookFileType().equalsIgnoreCase("pdf")) {
                            view.setImageResource(R.drawable.general__shared__cover_pdf);
                        }

                    } else {
                        bitmapUtils.display(view, book.getBookCoverPath());
                    }

                }

                // Each cover opens its own book through readingHelper, capturing the final book
                // for that slot.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        readingHelper.startReading(book);
                    }
                });
            }
        } else {
            tvnull.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records that a book was just read: updates readTime of its existing IndexBook row or inserts
     * a new one, then reloads the header so the book moves to the newest slot.
     */
    public void checkIndex(ShelfBook shelf) {
        try {
            IndexBook index = db.findFirst(Selector.from(IndexBook.class).where("bookId", "=", shelf.getBookId()));
            if (index != null) {
                index.setReadTime(System.currentTimeMillis());
                db.update(index, "readTime");
            } else {
                IndexBook in = new IndexBook();
                in.setBookId(shelf.getBookId());
                in.setReadTime(System.currentTimeMillis());
                db.saveBindingId(in);
            }
            initIndex();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private int pageIndex = 0;

    /**
     * Only the first request shows the blocking progress message; later page loads rely on the
     * footer text.
     */
    private boolean showFirst = true;

    private void netBook() {
        if (!Util.isNetworkAvailable(getActivity())) {
            // Offline, an empty string makes FindDbTask skip parsing and only rebuild the list
            // from the database.
            new FindDbTask().execute("");
            isLoadSuc = false;
        } else {
            final String url = com.f.newfreader.utils.Urls.host + "booklist.do?loginName="
                    + UserManager.currentUserInfo.getUserAccount() + "&pageIndex=" + pageIndex;
            HttpUtils http = new HttpUtils();
            // An expiry of 0 keeps the library from answering repeat requests from its HTTP cache,
            // so each load reaches the server.
            http.configCurrentHttpCacheExpiry(0);
            // The handler is kept so onDestroy can cancel a request still in flight.
            handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

                @Override
                public void onStart() {

                    super.onStart();
                    if (showFirst) {
                        showProgress("加载中...");
                        showFirst = false;
                    }
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // The response body is parsed on FindDbTask's background thread, not in this
                    // callback.
                    new FindDbTask().execute(responseInfo.result);

                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // A failed request still rebuilds the list from the database, and isLoadSuc
                    // stays false so the footer retries this page.
                    new FindDbTask().execute("");
                    isLoadSuc = false;
                }
            });
        }

    }

    /**
     * Removes the book for the current user: the user's relation row, the reading-history row (the
     * header is reloaded at once so the cover disappears) and the book row, then drops it from the
     * shown list. The server is told with a request whose callback is null, so its outcome is not
     * checked. Adapters are not notified here.
     */
    public void deleteShelfBook(ShelfBook book) {
        if (book != null) {
            try {
                db.delete(
                        RelationTable.class,
                        WhereBuilder.b("userId", "=", UserManager.currentUserInfo.getUserId()).and("bookId", "=",
                                book.getBookId()));
                db.delete(IndexBook.class, WhereBuilder.b("bookId", "=", book.getBookId()));
                initIndex();
                db.delete(book);
                bookList.remove(book);
                String url = com.f.newfreader.utils.Urls.host + "deleteInshelf.do?loginName="
                        + UserManager.currentUserInfo.getUserAccount() + "&bookId=" + book.getBookId();
                new HttpUtils().send(HttpRequest.HttpMethod.GET, url, null);

            } catch (DbException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Takes a server response body, or an empty string to skip the network part, and writes any
     * parsed books into the database on a background thread. It then rebuilds DBbookList from the
     * database and, in onPostExecute on the UI thread, replaces bookList with it.
     */
    private class FindDbTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            if (!TextUtils.isEmpty(params[0])) {
                List<ShelfBook> netbookList = JsonParser.parserBookshelf(params[0]);
                if (netbookList != null) {
                    isLoadSuc = true;
                    // Counts every book in the page, including those already stored, so a full
                    // page of 20 still reads as possibly having more.
                    pageCount = netbookList.size();
                    for (int i = 0; i < netbookList.size(); i++) {
                        ShelfBook book = netbookList.get(i);
                        try {
                            ShelfBook isExistb = db.findFirst(Selector.from(ShelfBook.class).where("bookId", "=",
                                    book.getBookId()));
                            if (isExistb == null) {
                                // Book rows are shared across users and inserted only when
                                // missing, so an existing row's stored fields are left as they
                                // are.
                                db.saveBindingId(book);// 保存书籍信息
                            }
                            RelationTable relation = db.findFirst(Selector.from(RelationTable.class)
                                    .where("userId", "=", UserManager.currentUserInfo.getUserId())
                                    .and("bookId", "=", book.getBookId()));
                            // A new user-book relation starts with reading position zero; per-user
                            // type, trial flag and progress live here, not on the book row.
                            if (relation == null) {
                                RelationTable rt = new RelationTable();
                                rt.setBookId(book.getBookId());
                                rt.setBookType(book.getBookType());
                                rt.setIsTrial(book.isTrial());
                                rt.setUserId(UserManager.currentUserInfo.getUserId());
                                rt.setReadingChapter(0);
                                rt.setReadingCurrentPage(0);
                                rt.setReadingProgress(0f);
                                rt.setReadingTotalPage(0);
                                db.saveBindingId(rt);
                            } else {// userId和BookId都重复项，有2种情况
                                // When the server reports type "6" for a book stored as type "4",
                                // the trial flag and reading position are reset, its download
                                // record and local file are removed, and its history row is
                                // deleted.
                                if ("6".equals(book.getBookType()) && "4".equals(relation.getBookType())) {
                                    relation.setIsTrial(book.isTrial());
                                    relation.setReadingChapter(0);
                                    relation.setReadingCurrentPage(0);
                                    relation.setReadingProgress(0f);
                                    relation.setReadingTotalPage(0);
                                    DownloadInfo dli = downloadManager.getdDownloadInfo(relation.getBookId());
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
                                    db.update(relation, "isTrial", "readingChapter", "readingCurrentPage",
                                            "readingProgress", "readingTotalPage");
                                    db.delete(IndexBook.class, WhereBuilder.b("bookId", "=", relation.getBookId()));
                                    // initIndex touches header views, so it is posted to the UI
                                    // thread instead of running on this background thread.
                                    ma.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            initIndex();
                                        }
                                    });
                                }
                                // Whether or not the reset above ran, the relation always takes
                                // the server's current type.
                                relation.setBookType(book.getBookType());
                                db.update(relation, "bookType");

                            }

                        } catch (DbException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    isLoadSuc = false;
                }
            }
            // Runs even when parsing was skipped or failed, so the list always reflects the
            // database.
            findDBBook();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            bookList.clear();
            bookList.addAll(DBbookList);
            closeProgress();
            if (isGrid) {
                bga.notifyDataSetChanged();
            } else {
                bla.notifyDataSetChanged();
            }

            // 20 is taken as the page size. Example: page 0 with 20 books shows the footer; a
            // later page with 7 books changes its text to the all-loaded message.
            if (pageIndex == 0 && pageCount >= 20) {
                footer.setVisibility(View.VISIBLE);
            }
            if (pageIndex != 0 && pageCount < 20) {
                ftv.setText("全部数据加载完毕");
            }

        }
    }

    /**
     * Rebuilds DBbookList from the database. Logged in: the user's relation books, newest relation
     * id first, with per-user fields copied onto each book; then finished downloads not already
     * listed; then imported local books. Logged out: only finished downloads, with relation fields
     * copied when a row exists, followed by local books.
     */
    protected void findDBBook() {// 读取数据库书籍
        try {
            if (DBbookList != null) {
                DBbookList.clear();
            }
            if (UserManager.isLogin()) {
                List<RelationTable> relations = db.findAll(Selector.from(RelationTable.class)
                        .where("userId", "=", UserManager.currentUserInfo.getUserId()).orderBy("id", true));
                List<String> successId = new ArrayList<String>();
                if (relations != null) {
                    for (int i = 0; i < relations.size(); i++) {
                        RelationTable rel = relations.get(i);
                        ShelfBook booke = db.findFirst(Selector.from(ShelfBook.class).where("bookId", "=",
                                rel.getBookId()));
                        if (booke != null) {
                            booke.setBookType(rel.getBookType());
                            booke.setTrial(rel.getIsTrial());

                            booke.setReadingChapter(rel.getReadingChapter());
                            booke.setReadingCurrentPage(rel.getReadingCurrentPage());
                            booke.setReadingProgress(rel.getReadingProgress());
                            booke.setReadingTotalPage(rel.getReadingTotalPage());
                            DownloadInfo dli = downloadManager.getdDownloadInfo(booke.getBookId());
                            if (dli != null) {
                                if (dli.getState() == HttpHandler.State.SUCCESS) {
                                    // Ids of finished downloads already on the shelf are collected
                                    // so the download pass below does not add those books twice.
                                    successId.add(dli.getFileId());
                                }
                            }
                            booke.setDownloadinfo(dli);
                            DBbookList.add(booke);
                        }
                    }
                }
                try {
                    List<DownloadInfo> downloadList = db.findAll(Selector.from(DownloadInfo.class).where("state", "=",
                            HttpHandler.State.SUCCESS));
                    if (downloadList != null) {
                        for (int i = 0; i < downloadList.size(); i++) {
                            // A finished download with no relation for this user still appears,
                            // matched to its book by fileId.
                            if (!successId.contains(downloadList.get(i).getFileId())) {
                                ShelfBook bookd = db.findFirst(Selector.from(ShelfBook.class).where("bookId", "=",
                                        downloadList.get(i).getFileId()));
                                if (bookd != null) {

                                    bookd.setDownloadinfo(downloadManager.getdDownloadInfo(bookd
                                            .getBookId()));
                                    DBbookList.add(bookd);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Local books come from a separate query on the isLocal column, so they are
                // appended after all database-backed entries.
                if (getLocalBook() != null) {
                    DBbookList.addAll(getLocalBook());
                }
            } else {// 未登录只显示下载的,和导入的书籍

                List<DownloadInfo> downloadList = db.findAll(Selector.from(DownloadInfo.class).where("state", "=",
                        HttpHandler.State.SUCCESS));
                if (downloadList != null) {
                    for (int i = 0; i < downloadList.size(); i++) {
                        RelationTable relation = db.findFirst(Selector.from(RelationTable.class)
                                .where("userId", "=", UserManager.currentUserInfo.getUserId())
                                .and("bookId", "=", downloadList.get(i).getFileId()));
                        ShelfBook bookd = db.findFirst(Selector.from(ShelfBook.class).where("bookId", "=",
                                downloadList.get(i).getFileId()));
                        // Without a relation row the book is still listed, keeping the type, trial
                        // flag and progress stored on its own row.
                        if (bookd != null && relation != null) {
                            bookd.setBookType(relation.getBookType());
                            bookd.setTrial(relation.getIsTrial());

                            bookd.setReadingChapter(relation.getReadingChapter());
                            bookd.setReadingCurrentPage(relation.getReadingCurrentPage());
                            bookd.setReadingProgress(relation.getReadingProgress());
                            bookd.setReadingTotalPage(relation.getReadingTotalPage());
                        }
                        if (bookd != null) {
                            bookd.setDownloadinfo(downloadManager.getdDownloadInfo(bookd.getBookId()));
                            DBbookList.add(bookd);
                        }
                    }
                }

                if (getLocalBook() != null) {
                    DBbookList.addAll(getLocalBook());
                }

            }

        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns every book marked local, or null if the query throws; callers check for null before
     * use.
     */
    private List<ShelfBook> getLocalBook() {
        List<ShelfBook> list = null;
        try {
            list = db.findAll(Selector.from(ShelfBook.class).where("isLocal", "=", true));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public boolean onLongClick(View v) {
        // Long press starts a drag only while dragging is enabled and the device is in touch mode;
        // otherwise the event is left for other handlers.
        if (!mLongClickStartsDrag) {
            return false;
        } else if (v.isInTouchMode()) {
            return startDrag(v);
        }
        return false;
    }

    /**
     * The cast requires the pressed view to implement DragSource; the same object is passed as
     * both the drag source and the drag info, with a move action.
     */
    private boolean startDrag(View v) {
        DragSource dragSource = (DragSource) v;
        mDragController.startDrag(v, dragSource, dragSource, DragController.DRAG_ACTION_MOVE);
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancelling a pending shelf request keeps its callbacks from starting FindDbTask after
        // the fragment is gone.
        if (handler != null) {
            if (!handler.isCancelled()) {
                handler.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onBackClick() {
        boolean b = false;
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            b = true;
        }
        return b;
    }
}
