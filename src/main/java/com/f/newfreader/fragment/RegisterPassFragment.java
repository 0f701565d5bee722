/*
 * Second step of a registration flow. The account arrives in the fragment arguments under
 * "account", the user enters a password twice, and a GET request to register.do creates the
 * account. On success the host KindsFragmentActivity switches to RegisterSuccessFragment;
 * otherwise a toast reports the server message or the network problem. The pending request is kept
 * in handler so that onDestroyView can cancel it.
 */
package com.f.newfreader.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.Util;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPassFragment extends FragmentBase {
    private View rootView;
    private KindsFragmentActivity kf;
    private EditText et_pass, et_passagain;
    private ImageButton back;
    private Button next;
    /**
     * Account from the arguments, read in initUI and sent as loginName when registering.
     */
    private String account;
    private HttpHandler<String> handler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast throws ClassCastException unless the host is a KindsFragmentActivity.
        kf = (KindsFragmentActivity) activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.registerpassfragment, container, false);
        initUI();

        return rootView;
    }

    private void initUI() {
        // The creator of this fragment must supply arguments; without them this line throws
        // NullPointerException before any view is set up.
        account = getArguments().getString("account");
        back = (ImageButton) rootView.findViewById(R.id.registerpassback);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                kf.onBackPressed();

            }
        });
        et_pass = (EditText) rootView.findViewById(R.id.et_pass);
        et_passagain = (EditText) rootView.findViewById(R.id.et_passagain);
        next = (Button) rootView.findViewById(R.id.registpassbtn);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                check();

            }
        });
    }

    /**
     * Checks emptiness first, then that both entries match, then the password format, and reports
     * only the first failure. Unlike RegisterFragment, it tests equality before format.
     */
    private void check() {
        String pass = et_pass.getText().toString().trim();
        String passAgain = et_passagain.getText().toString().trim();
        if (TextUtils.isEmpty(pass) || TextUtils.isEmpty(passAgain)) {
            Util.showToast(getActivity(), "密码不能为空");
        } else {
            if (!pass.equals(passAgain)) {
                Util.showToast(getActivity(), "两次输入密码不一致");
            } else if (!Util.passWordVerify(pass)) {
                Util.showToast(getActivity(), "密码格式不符");
            } else {
                register(pass);
            }
        }

    }

    private void register(String pass) {
        boolean isonline = Util.isNetworkAvailable(getActivity());
        if (isonline) {
            // Only the account and password go into the query. This step sends no recovery email
            // and no captcha.
            String url = com.f.newfreader.utils.Urls.host + "register.do?loginName=" + account + "&passWord=" + pass;
            HttpUtils http = new HttpUtils();
            handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    super.onStart();
                    showProgress("注册中...");
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        // A non-null result counts as success and moves on to the success screen.
                        // On null, the toast appends JsonParser.errorMsg.
                        JSONObject jobj = (JSONObject) JsonParser.checkError(responseInfo.result);
                        if (jobj != null)

                        {
                            kf.switchContent(new RegisterSuccessFragment());
                        } else {

                            Util.showToast(getActivity(), "注册失败 " + JsonParser.errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Closes the progress indicator after success, a server error or a caught
                    // JSONException alike.
                    closeProgress();

                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    closeProgress();
                    Util.showToast(getActivity(), "网络错误");
                }
            });
        } else {
            Util.showToast(getActivity(), "网络不可用");
        }

    }

    @Override
    public void onDestroyView() {
        // Cancels a registration still in flight when the view is torn down.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        super.onDestroyView();
    }
}
