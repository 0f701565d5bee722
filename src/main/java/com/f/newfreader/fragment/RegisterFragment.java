/*
 * Runs the account sign-up screen inside KindsFragmentActivity. It collects an account (a phone
 * number or an email), a password typed twice, a recovery email and a captcha code, then registers
 * the user and logs them in. Focus changes give early hints field by field, while checkAndRegister
 * runs the full ordered validation before register sends the GET request. After a successful
 * registration, checkAndLogin runs one second later and reads the account and password fields
 * again, so it relies on those views still holding their text. Both requests store their
 * HttpHandler in the shared handler field, so onDestroyView can cancel whichever one is still in
 * flight.
 */
package com.f.newfreader.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.utils.BPUtil;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.UserLocationManager;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rmkj.lib.utils.RMDeviceUtils;

public class RegisterFragment extends FragmentBase implements View.OnClickListener {
    private View rootView;
    /**
     * Host activity captured in onAttach. It handles back navigation and swaps in the agreement
     * and privacy fragments.
     */
    private KindsFragmentActivity kf;
    private EditText et_account, et_pass, et_passagain, et_lostemail;
    private EditText et_sign;
    private ImageView imageSign;
    private TextView mAgreement;
    private TextView mPrivacy;
    private ImageButton back;
    private Button registbtn;
    /**
     * Holds the most recent request. register and checkAndLogin both overwrite it, so only the
     * latest request can be cancelled in onDestroyView.
     */
    private HttpHandler<String> handler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        kf = (KindsFragmentActivity) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.registerfragment, container, false);
        initUI();

        return rootView;
    }

    private void initUI() {
        back = (ImageButton) rootView.findViewById(R.id.registerback);
        et_account = (EditText) rootView.findViewById(R.id.et_account);
        et_sign = (EditText) rootView.findViewById(R.id.et_sign);
        et_pass = (EditText) rootView.findViewById(R.id.et_pass);
        et_passagain = (EditText) rootView.findViewById(R.id.et_passagain);
        et_lostemail = (EditText) rootView.findViewById(R.id.et_lostemail);
        mAgreement = (TextView) rootView.findViewById(R.id.user_agree);
        mPrivacy = (TextView) rootView.findViewById(R.id.user_privacy);
        registbtn = (Button) rootView.findViewById(R.id.registbtn);
        imageSign = (ImageView) rootView.findViewById(R.id.picsign);
        // The image comes from the BPUtil singleton. checkAndRegister later compares the typed
        // code with the same singleton's getCode, so the image shown and that code must come from
        // this one instance.
        imageSign.setImageBitmap(BPUtil.getInstance().createBitmap());
        imageSign.setOnClickListener(this);
        back.setOnClickListener(this);
        registbtn.setOnClickListener(this);
        mAgreement.setOnClickListener(this);
        mPrivacy.setOnClickListener(this);
        // One listener serves four fields; the recovery email field gets none. The listener is a
        // field initializer, so it already exists when initUI runs, even though it is declared
        // further down.
        et_pass.setOnFocusChangeListener(listener);
        et_passagain.setOnFocusChangeListener(listener);
        et_account.setOnFocusChangeListener(listener);
        et_sign.setOnFocusChangeListener(listener);

    }

    /**
     * Gives early hints when a field gains focus. Each field rechecks the fields that come before
     * it and reports only the first problem. Losing focus does nothing.
     */
    private View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String acc = et_account.getText().toString().trim();
            String sig = et_sign.getText().toString().trim();
            String pass = et_pass.getText().toString().trim();
            String pass1 = et_passagain.getText().toString().trim();
            if (hasFocus) {
                switch (v.getId()) {
                    case R.id.et_pass:
                        if (TextUtils.isEmpty(acc)) {
                            Util.showToast(getActivity(), "账户名为空");
                        } else if (!Util.mobileMumVerify(acc) && !Util.mailAddressVerify(acc)) {
                            Util.showToast(getActivity(), "邮箱或手机格式不正确");
                        } else {
                            // Once the account is a valid email, it is copied into the recovery
                            // email field as a default and replaces any text already typed there.
                            // A phone-number account leaves that field as it is.
                            if (Util.mailAddressVerify(acc)) {
                                et_lostemail.setText(acc);
                            }
                        }
                        break;
                    case R.id.et_passagain:
                        if (TextUtils.isEmpty(acc)) {
                            Util.showToast(getActivity(), "账户名为空");
                        } else if (!Util.mobileMumVerify(acc) && !Util.mailAddressVerify(acc)) {
                            Util.showToast(getActivity(), "邮箱或手机格式不正确");
                        } else if (TextUtils.isEmpty(pass)) {
                            Util.showToast(getActivity(), "密码为空");
                        } else if (!Util.passWordVerify(pass)) {
                            Util.showToast(getActivity(), "密码格式不符");
                        }
                        break;
                    // The captcha field comes last in the chain, so it also checks that both
                    // password entries match.
                    case R.id.et_sign:
                        if (TextUtils.isEmpty(acc)) {
                            Util.showToast(getActivity(), "账户名为空");
                        } else if (!Util.mobileMumVerify(acc) && !Util.mailAddressVerify(acc)) {
                            Util.showToast(getActivity(), "邮箱或手机格式不正确");
                        } else if (TextUtils.isEmpty(pass)) {
                            Util.showToast(getActivity(), "密码为空");
                        } else if (!Util.passWordVerify(pass)) {
                            Util.showToast(getActivity(), "密码格式不符");
                        } else if (!pass.equals(pass1)) {
                            Util.showToast(getActivity(), "两次输入密码不一致");
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the captcha image replaces it with a freshly created bitmap.
            case R.id.picsign:
                imageSign.setImageBitmap(BPUtil.getInstance().createBitmap());
                break;
            case R.id.registerback:
                kf.onBackPressed();
                break;
            case R.id.registbtn:
                checkAndRegister();
                break;
            case R.id.user_agree:
                kf.switchContent(new UserAgreementFragment());
                break;
            case R.id.user_privacy:
                kf.switchContent(new UserPrivacyFragment());
                break;
            default:
                break;
        }
    }

    /**
     * Validates in a fixed order: account, passwords, recovery email, then captcha. Only the first
     * failing rule is shown as a toast, and register is called only when every rule passes.
     */
    private void checkAndRegister() {
        String acc = et_account.getText().toString().trim();
        String sig = et_sign.getText().toString().trim();
        String pass = et_pass.getText().toString().trim();
        String pass1 = et_passagain.getText().toString().trim();
        String email = et_lostemail.getText().toString().trim();
        if (TextUtils.isEmpty(acc)) {
            Util.showToast(getActivity(), "账户名不能为空");
        } else if (!Util.mobileMumVerify(acc) && !Util.mailAddressVerify(acc)) {
            Util.showToast(getActivity(), "邮箱或手机格式不正确");
        } else if (TextUtils.isEmpty(pass) || TextUtils.isEmpty(pass1)) {
            Util.showToast(getActivity(), "密码不能为空");
        } else if (!Util.passWordVerify(pass)) {
            Util.showToast(getActivity(), "密码格式不符");
        } else if (!pass.equals(pass1)) {
            Util.showToast(getActivity(), "两次输入密码不一致");
        } else if (TextUtils.isEmpty(email)) {
            Util.showToast(getActivity(), "密保邮箱不能为空");
        } else if (!Util.mailAddressVerify(email)) {
            Util.showToast(getActivity(), "密保邮箱格式不正确");
        } else if (TextUtils.isEmpty(sig)) {
            Util.showToast(getActivity(), "验证码不能为空");
        } else if (!BPUtil.getInstance().getCode().toLowerCase(Locale.CHINA).equals(sig.toLowerCase(Locale.CHINA))) {
            Util.showToast(getActivity(), "验证码输入错误");
        } else {
            register(acc, pass, email);
        }

    }

    private void register(final String account, final String pass, final String email) {
        boolean isonline = Util.isNetworkAvailable(getActivity());
        if (isonline) {
            // Each value goes through Util.ChangeCode before it is joined into the query string.
            // The captcha is checked only on the device and is never sent.
            String url = com.f.newfreader.utils.Urls.host + "register.do?loginName=" + Util.ChangeCode(account) + "&passWord=" + Util.ChangeCode(pass) + "&email=" + Util.ChangeCode(email);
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
                        // A non-null result counts as success. On null, the failure toast appends
                        // JsonParser.errorMsg.
                        JSONObject jobj = (JSONObject) JsonParser.checkError(responseInfo.result);
                        if (jobj != null)

                        {
                            Util.seeToast(getActivity(), "注册成功");
                            // Auto-login runs one second after the success toast. The getActivity
                            // check skips it if the fragment has been detached in the meantime.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        checkAndLogin();
                                    }
                                }
                            }, 1000);

                        } else {

                            Util.seeToast(getActivity(), "注册失败 " + JsonParser.errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Reached after both success and error replies and after a caught
                    // JSONException, so the progress indicator closes once a response is handled.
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

    /**
     * Logs in with the account and password still in the form, the device's unique string and the
     * last known location. On success it stores the password in the current user info, marks the
     * user as logged in and finishes the host activity with RESULT_OK.
     */
    private void checkAndLogin() {
        String account = et_account.getText().toString().trim();
        final String pwd = et_pass.getText().toString().trim();
        Map<String, Object> map = UserLocationManager.getLocation(getActivity());
        String lon = (String) map.get("Lontitude");
        String lat = (String) map.get("Latitude");
        // Missing coordinates fall back to "0", so the query always carries lon and lat values.
        if (TextUtils.isEmpty(lon)) {
            lon = "0";
        }
        if (TextUtils.isEmpty(lat)) {
            lat = "0";
        }
        boolean isonline = Util.isNetworkAvailable(getActivity());
        if (isonline) {
            String url = com.f.newfreader.utils.Urls.host + "login.do?loginName=" + Util.ChangeCode(account) + "&passWord="
                    + Util.ChangeCode(pwd) + "&deviceID=" + RMDeviceUtils.getDeviceUniqueString(getActivity()) + "&deviceOS=android" +
                    "&lon=" + lon + "&lat=" + lat;
            HttpUtils http = new HttpUtils();
            handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    super.onStart();
                    showProgress("登录中...");
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // prepareLogin both parses the reply and reports success. closeProgress runs
                    // before the branch, so the indicator closes on either outcome.
                    boolean islog = JsonParser.prepareLogin(responseInfo.result);
                    closeProgress();
                    if (islog) {

                        // Uses the pwd captured when the request was built, not a fresh read of
                        // the field.
                        UserManager.currentUserInfo.setUserPassWord(pwd);
                        UserManager.saveLogin(getActivity(), true);
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();

                    } else {
                        Util.showToast(getActivity(), "登录失败 " + JsonParser.errorMsg);
                    }

                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    closeProgress();
                    Util.showToast(getActivity(), "请求数据错误");
                }
            });
        } else {
            Util.showToast(getActivity(), "网络不可用");
        }

    }

    @Override
    public void onDestroyView() {
        // Cancels whichever request is still pending, register or login, since both share this
        // field.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        back = null;
        rootView = null;
        super.onDestroyView();
    }

}
