/*
 * Hosts a web-based book store in a WebView and turns the page's JavaScript messages into native
 * screens. Page scripts call sendToAndroid with a JSON string. The bridge either starts the
 * shopping-cart activity or pushes a chapter or book-detail fragment into the storeframe container
 * through the child fragment manager. MainActivity sends back presses to onBackClick, which first
 * pops those child fragments and then walks back through the web history. The urls list marks the
 * store's entry pages, whose history is cleared so that each one acts as a root for back
 * navigation.
 */
package com.f.newfreader.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.activity.MainActivity;
import com.f.newfreader.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：书城
 */
public class BookStoreFragment extends FragmentBase implements MainActivity.FragmentBackClick {
    private View rootView;
    private WebView webview;
    /**
     * Entry pages, compared with contains(), so a page counts only if its URL string matches
     * exactly, query included.
     */
    private List<String> urls = new ArrayList<>(4);
    /**
     * Set by casting the attached context, so this fragment must be hosted by MainActivity.
     */
    private MainActivity ma;
    /**
     * These fields are non-null only inside the bridge call and are set back to null after
     * goFragment, so each message builds a fresh fragment.
     */
    private BookdetailFragment bdf;
    private AllTheChipsDetailFragment adf;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ma = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        urls.add(com.f.newfreader.utils.Urls.server + "/app/index.jhtml?app=1");
        urls.add(com.f.newfreader.utils.Urls.server + "/111/index.jhtml?app=1");
        urls.add(com.f.newfreader.utils.Urls.server + "/222/index.jhtml?app=1");
        urls.add(com.f.newfreader.utils.Urls.server + "/333/index.jhtml?app=1");
        urls.add(com.f.newfreader.utils.Urls.server + "/crowdfunding_0_0.jhtml?app=1");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onAttach, so ma is already set when this fragment registers for back presses.
        ma.setFBackListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view recreation so the WebView and its loaded page
        // survive. It is detached from any old parent first, because a view can have only one
        // parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.bookstorefragment, container, false);
            initUI();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initUI() {
        webview = (WebView) rootView.findViewById(R.id.webview);
        // JavaScript is required for the page to reach the androidJsInterface bridge.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgress("加载中...");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                closeProgress();
                // Reaching an entry page clears the history, so back from there does not return to
                // pages opened earlier.
                if (urls.contains(url)) {//书城分类页面
                    webview.clearHistory();
                }
            }
        });
        //添加js响应对象
        webview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void sendToAndroid(final String msg) {
                // 桥接方法运行在WebView的后台线程，界面与fragment事务交给主线程
                ma.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Keys are checked in order: "shoppingcart" wins, then "cid", and
                            // otherwise "bookid" is required. A message without bookid throws
                            // JSONException, which is only logged, so that message does nothing.
                            JSONObject jobAll = new JSONObject(msg);
                            //判断js传来的参数是否为购物车
                            if (jobAll.has("shoppingcart")) {
                                Intent messintent = new Intent(getActivity(), KindsFragmentActivity.class);
                                //传递过去一个参数
                                messintent.putExtra("fgname", "ShoppingCartFragment");
                                startActivity(messintent);
                            } else if (jobAll.has("cid")) {
                                //在android inteface中开启一个新的fragment
                                String cid = jobAll.getString("cid");
                                if (adf == null) {
                                    adf = new AllTheChipsDetailFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("cid", cid);
                                    adf.setArguments(bundle);
                                    goFragment(adf);
                                    adf = null;
                                }
                            } else {
                                //打开书籍详情
                                String bookid = jobAll.getString("bookid");
                                if (bdf == null) {
                                    bdf = new BookdetailFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("bookid", bookid);
                                    bdf.setArguments(bundle);
                                    goFragment(bdf);
                                    bdf = null;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, "androidJsInterface");
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //屏蔽长按事件
                return true;
            }
        });
        // Offline, pages come from the WebView cache where possible instead of failing.
        if (!Util.isNetworkAvailable(getActivity())) {
            webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            Util.showToast(getActivity(), "网络不可用");
        } else
            webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        //启用DOM存储
        webview.getSettings().setDomStorageEnabled(true);
        webview.loadUrl(com.f.newfreader.utils.Urls.server + "/app/index.jhtml?app=1");
    }

    /**
     * Adding to the back stack is what lets onBackClick pop the fragment. commitAllowingStateLoss
     * lets a bridge message commit even after the activity state is saved.
     */
    public void goFragment(Fragment newFragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Add this fragment to the storeframe view,
        // and add the transaction to the back stack
        transaction.add(R.id.storeframe, newFragment);
        transaction.addToBackStack(null);
        // Commit the transaction
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onBackClick() {
        // Returns true when the back press was handled here, and false to let MainActivity handle
        // it.
        boolean flag = false;
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            flag = true;
            getChildFragmentManager().popBackStack();
        } else
            flag = checkUrl();
        return flag;
    }

    /**
     * On an entry page the history is cleared and false is returned. Otherwise it jumps back by
     * size-1 steps and returns true. For example, with 4 history items and the current one last,
     * it moves -3 to the first page.
     */
    private boolean checkUrl() {
        boolean flag = false;
        WebBackForwardList mWebBackForwardList = webview.copyBackForwardList();
        if (webview.canGoBack()) {
            String currentUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()).getUrl();
            if (urls.contains(currentUrl))
                webview.clearHistory();//清除历史记录
            else {
                webview.goBackOrForward(-mWebBackForwardList.getSize() + 1);
                flag = true;
            }
        }
        return flag;
    }
}
