/*
 * Shows a paged list of favorited books fetched from the server, either for the signed-in user or
 * for another account named in the host activity's intent. loadData builds a GET request from the
 * shared pageIndex and a flag: flag 0 is the first load, which shows a progress dialog and
 * replaces the list, and any other flag is a load-more that appends rows and reports to the
 * footer. The load-more handler increments pageIndex before calling loadData(2), and the offline
 * and failure paths decrement it again so a retry asks for the same page. Tapping a row opens book
 * details, and the delete icon, shown only on the user's own list, calls deleteCollection, which
 * drops the row after the server replies. Both requests store their handle in one field, which
 * onDestroyView cancels along with clearing the intent-derived state.
 */
package com.f.newfreader.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.f.newfreader.utils.ViewHolder;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreDefaultFooterView;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏界面
 *
 */
public class CollectionFragment extends FragmentBase implements View.OnClickListener {
    /**
     * Host activity, used for switching content, going back and inflating rows; onAttach casts the
     * context, so this fragment must be attached to a KindsFragmentActivity.
     */
    private KindsFragmentActivity kf;
    private View rootView;
    private ListView lv;
    /**
     * Backing data for the adapter: replaced on the first load, appended by load-more and shrunk
     * by deletes.
     */
    private List<ShelfBook> list = new ArrayList<ShelfBook>();
    private BitmapUtils bitmapUtils;
    private ImageButton back;
    private ImageButton search;
    private TextView mTitle;
    private LoadMoreListViewContainer loadMoreListViewContainer;
    private TextView noDataTip;
    private LoadMoreDefaultFooterView footerView;
    /**
     * Holds only the most recent request, whether from loadData or deleteCollection, because each
     * send overwrites it; onDestroyView can cancel only that one.
     */
    private HttpHandler<String> handler;
    /**
     * Zero-based page number sent to the server, raised by one per load-more and rolled back when
     * that load fails.
     */
    private int pageIndex = 0;

    /**
     * True when showing another user's favorites; it hides the delete icons and selects the title
     * and the account used in the request.
     */
    private boolean mIsOther = false;
    /**
     * Created on the first non-empty load; load-more and delete rely on it existing when they call
     * notifyDataSetChanged.
     */
    private CollectionAdapter adapter;
    private String loginName;
    private String mSex;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.kf = (KindsFragmentActivity) context;
        Intent intent = getActivity().getIntent();
        mIsOther = intent.getBooleanExtra("is_other", false);
        loginName = intent.getStringExtra("loginName");
        mSex = intent.getStringExtra("sex_other");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.collectionfragment, container, false);
        initUI();
        initData();
        return rootView;
    }

    /**
     * bitmapUtils must exist before the adapter's getView runs; the request is asynchronous, so
     * the title is set right after it is sent, and only when viewing another user.
     */
    private void initData() {
        bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
        loadData(0);
        if (mIsOther) {
            // Example: mSex "0" gives 她的收藏, while null, empty or "1" gives 他的收藏.
            if (!TextUtils.isEmpty(mSex) && "0".equals(mSex)) {
                mTitle.setText("她的收藏");
            } else {
                mTitle.setText("他的收藏");
            }
        }
    }

    private void loadData(final int flag) {
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
            // Offline during load-more undoes the increment made in onLoadMore and puts the footer
            // in its error state; offline on the first load only shows the toast.
            if (flag == 2) {
                pageIndex -= 1;
                loadMoreListViewContainer.loadMoreError(0, "网络错误");
            }
        } else {
            String name;
            // Falls back to the signed-in account whenever another user is not being viewed or no
            // loginName extra was supplied.
            if (!mIsOther || TextUtils.isEmpty(loginName)) {
                name = UserManager.currentUserInfo.getUserAccount();
            } else {
                name = loginName;
            }
            // Example: pageIndex 2 and account "abc" give host +
            // "favoritesList.do?pageIndex=2&loginName=abc".
            String url = com.f.newfreader.utils.Urls.host
                    + "favoritesList.do?pageIndex="
                    + pageIndex
                    + "&loginName="
                    + name;
            HttpUtils http = new HttpUtils();
            // A cache expiry of zero stops xUtils from answering from its HTTP cache, so each page
            // is fetched fresh.
            http.configCurrentHttpCacheExpiry(0);
            handler = http.send(HttpRequest.HttpMethod.GET, url,
                    new RequestCallBack<String>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            // Only the first load shows a progress dialog; load-more progress is
                            // shown by the footer.
                            if (flag == 0) {
                                showProgress("加载中...");
                            }
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            List<ShelfBook> pageList = JsonParser
                                    .parserBookshelf(responseInfo.result);
                            // The first load replaces the whole list and builds a new adapter; an
                            // empty or null page only shows the empty tip.
                            if (flag == 0) {
                                if (pageList != null && pageList.size() > 0) {
                                    noDataTip.setVisibility(View.GONE);
                                    list.clear();
                                    list.addAll(pageList);
                                    adapter = new CollectionAdapter();
                                    if (pageList.size() >= 20) {//当当次请求返回的数量大于20，加载更多格式正常，则设置上加载更多
                                        loadMoreListViewContainer.setLoadMoreView(footerView);
                                        loadMoreListViewContainer.setLoadMoreUIHandler(footerView);
                                    }
                                    lv.setAdapter(adapter);
                                } else {
                                    noDataTip.setVisibility(View.VISIBLE);
                                }
                                // Called on both branches, so the dialog closes whether or not any
                                // books came back.
                                closeProgress();
                            } else {
                                // Load-more appends to the existing list and refreshes the adapter
                                // built on the first load.
                                if (pageList != null && pageList.size() > 0) {
                                    list.addAll(pageList);
                                    adapter.notifyDataSetChanged();
                                }

                                // The second argument tells the footer whether more pages remain:
                                // 20 rows gives true, 7 rows or a null page gives false.
                                if (pageList == null || pageList.size() < 20) {//当当次请求返回的数量小于20的时候，加载完毕
                                    loadMoreListViewContainer.loadMoreFinish(false, false);
                                } else {
                                    loadMoreListViewContainer.loadMoreFinish(false, true);
                                }
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // A failed first load just closes the dialog; a failed load-more rolls
                            // back pageIndex so the next attempt repeats the same page.
                            if (flag == 0) {
                                closeProgress();
                            } else {
                                pageIndex -= 1;
                                loadMoreListViewContainer.loadMoreError(0, "网络错误");
                            }
                            Util.showToast(getActivity(), "网络错误");
                        }
                    });
        }
    }

    private void initUI() {
        back = (ImageButton) rootView.findViewById(R.id.collectionback);
        search = (ImageButton) rootView.findViewById(R.id.csearch_btn);
        mTitle = (TextView) rootView.findViewById(R.id.collecttitle);
        back.setOnClickListener(this);
        search.setOnClickListener(this);
        loadMoreListViewContainer = (LoadMoreListViewContainer) rootView
                .findViewById(R.id.load_more_list_view_container);
        footerView = new LoadMoreDefaultFooterView(getActivity());
        // Kept hidden until the load-more container is given this footer after a full first page.
        footerView.setVisibility(View.GONE);
        noDataTip = (TextView) rootView.findViewById(R.id.nodatatip);
        lv = (ListView) rootView.findViewById(R.id.collectionlist);
        lv.setFooterDividersEnabled(false);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookdetailFragment bdf = new BookdetailFragment();
                Bundle bundle = new Bundle();
                bundle.putString("bookid", list.get(position).getBookId());
                bdf.setArguments(bundle);
                kf.switchContent(bdf);
            }
        });


        loadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {

            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                pageIndex += 1;
                loadData(2);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.collectionback:
                kf.onBackPressed();
                break;

            default:
                break;
        }
    }

    /**
     * Sends collectbook.do with the book id and the signed-in account. After any HTTP success the
     * book is removed locally, whether or not checkError returned an object, and the empty tip
     * appears once the list is empty.
     */
    private void deleteCollection(final ShelfBook dbook) {
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
        } else {
            String url = com.f.newfreader.utils.Urls.host + "collectbook.do?bookId=" + dbook.getBookId()
                    + "&loginName=" + UserManager.currentUserInfo.getUserAccount();
            HttpUtils http = new HttpUtils();
            http.configCurrentHttpCacheExpiry(0);
            handler = http.send(HttpRequest.HttpMethod.GET, url,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject job = (JSONObject) JsonParser
                                        .checkError(responseInfo.result);
                                if (job != null) {
                                    if (job.has("msg")) {
                                        // The cached count drops by one but never below zero: "5"
                                        // becomes "4", "0" stays "0".
                                        int collectCount = Integer.parseInt(UserManager.currentUserInfo.getCollect());
                                        if (collectCount > 0) {
                                            UserManager.currentUserInfo.setCollect(String.valueOf(collectCount - 1));
                                        }
                                        Util.showToast(getActivity(), job.getString("msg"));
                                    }
                                }
                                list.remove(dbook);
                                adapter.notifyDataSetChanged();
                                // Removing the last row shows the empty tip and removes the footer
                                // from the list view.
                                if (list.size() == 0) {
                                    lv.removeFooterView(footerView);
                                    noDataTip.setVisibility(View.VISIBLE);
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
     * Reads list directly with no copy, so every change to list must be followed by
     * notifyDataSetChanged.
     */
    private class CollectionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, so it changes when earlier rows are deleted.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A recycled row view is reused, and only a null convertView is inflated.
            if (v == null) {
                v = LayoutInflater.from(kf).inflate(R.layout.collectionitemlist, parent, false);
            }

            final ShelfBook clt = list.get(position);
            ImageView view = ViewHolder.get(v, R.id.bookcover);
            TextView tv_name = ViewHolder.get(v, R.id.textview_bookname);
            TextView tv_author = ViewHolder.get(v, R.id.textview_author);
            TextView tv_pricey = ViewHolder.get(v, R.id.textview_pricey);
            TextView tv_pricesale = ViewHolder.get(v, R.id.textview_pricesale);
            ImageView delete = ViewHolder.get(v, R.id.collection_delete);
            // The delete icon is hidden when viewing another user; the click handler below checks
            // mIsOther again before deleting.
            if (mIsOther) {
                delete.setVisibility(View.GONE);
            } else {
                delete.setVisibility(View.VISIBLE);
            }

            bitmapUtils.display(view, clt.getBookCoverPath());//显示图片
            tv_name.setText(clt.getBookName());
            tv_author.setText(clt.getBookAuthor());
            // The member price is shown with the 折扣价 label and the regular price with the 原价
            // label.
            tv_pricesale.setText("折扣价：" + clt.getBookMemberprice());
            tv_pricey.setText("原价：" + clt.getBookPrice());
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsOther) {
                        deleteCollection(clt);
                    }
                }
            });
            return v;
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the latest request if it is still running, then resets the intent-derived fields
        // before the view is torn down.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        mIsOther = false;
        loginName = null;
        rootView = null;
        mSex = null;
        super.onDestroyView();
    }
}
