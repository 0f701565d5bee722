/*
 * Forgot-password screen: the user types an account and the characters shown in a generated
 * picture, and pressing next checks the input locally before a GET to forgetPassWord.do asks the
 * server to start recovery. Tapping the picture draws a new one from the BPUtil singleton, whose
 * code sendEmail compares against. A success reply swaps in LosepassSuccessFragment through the
 * host KindsFragmentActivity, and the request handle is kept so onDestroyView can cancel it.
 */
package com.f.newfreader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.utils.BPUtil;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.Util;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：登录页 忘记密码
 */

public class LosePassWordFragment extends FragmentBase implements View.OnClickListener {

    private KindsFragmentActivity kf;
    private View rootView;
    /**
     * Holds the latest request so it can be cancelled when the view is destroyed.
     */
    private HttpHandler<String> handler;
    private ImageView imageSign;
    private EditText et_account, et_sign;
    private ImageButton back;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        kf = (KindsFragmentActivity) context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.losepasswordfragment, container, false);
        initUI();
        return rootView;
    }

    private void initUI() {
        back = (ImageButton) rootView.findViewById(R.id.losepassback);
        back.setOnClickListener(this);
        rootView.findViewById(R.id.losepassnext).setOnClickListener(this);
        imageSign = (ImageView) rootView.findViewById(R.id.picsign);
        // The picture is drawn once each time the view is created, so a recreated view shows a new
        // one.
        imageSign.setImageBitmap(BPUtil.getInstance().createBitmap());
        imageSign.setOnClickListener(this);
        et_account = (EditText) rootView.findViewById(R.id.et_account);
        et_sign = (EditText) rootView.findViewById(R.id.et_password);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.losepassback:
                kf.onBackPressed();
                break;
            case R.id.picsign:
                imageSign.setImageBitmap(BPUtil.getInstance().createBitmap());
                break;
            case R.id.losepassnext:
                sendEmail();
                break;
        }
    }


    /**
     * Checks run in order and stop at the first failure with a toast: empty account, empty code,
     * code mismatch, no network; a request is sent only when all pass.
     */
    private void sendEmail() {
        String acc = et_account.getText().toString().trim();
        String sig = et_sign.getText().toString().trim();
        if (TextUtils.isEmpty(acc)) {
            Util.showToast(getActivity(), "账户名不能为空");
            return;
        }
        if (TextUtils.isEmpty(sig)) {
            Util.showToast(getActivity(), "验证码不能为空");
            return;
        }
        // Both sides are lowercased, so a typed abcd matches a code AbCd; the typed value was
        // already trimmed.
        if (!BPUtil.getInstance().getCode().toLowerCase(Locale.CHINA).equals(sig.toLowerCase(Locale.CHINA))) {
            Util.showToast(getActivity(), "验证码输入错误");
            return;
        }
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
        } else {
            String url = com.f.newfreader.utils.Urls.host + "forgetPassWord.do?loginName=" + Util.ChangeCode(acc);
            HttpUtils http = new HttpUtils();
            // A cache expiry of 0 makes xUtils fetch a fresh reply each time instead of reusing a
            // cached one for the same URL.
            http.configCurrentHttpCacheExpiry(0);
            handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                    super.onStart();
                    showProgress("加载中...");
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        // A null result skips both branches, so no toast appears and only the
                        // progress dialog is closed.
                        JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
                        if (job != null) {
                            // equals on the string "1" matches only a string value; a numeric 1 in
                            // the JSON takes the failure toast.
                            if ("1".equals(job.get("isSuccess"))) {
                                kf.switchContent(new LosepassSuccessFragment());
                            } else {
                                Util.showToast(getActivity(), "找回失败");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Util.showToast(getActivity(), "找回失败");
                    }
                    // Placed after the try so the dialog closes on both the parsed path and the
                    // JSONException path.
                    closeProgress();
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    closeProgress();
                    Util.showToast(getActivity(), "请求数据错误");
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels a request still in flight when the view goes away, since its callbacks use kf
        // and getActivity().
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        rootView = null;
        super.onDestroyView();
    }
}
