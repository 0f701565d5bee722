/*
 * Lets a signed-in user write a review with a star rating and post it to the server for the record
 * id passed in the fragment arguments. submit checks login and non-empty text, builds a
 * ReplyEntity from the current user, the clock, the rating bar and the text box, and passes it to
 * loadData, which sends it as a GET request. When the server answer passes JsonParser.checkError,
 * the reply goes to the optional AddCommentDelegate and the fragment returns to the previous
 * screen; otherwise a toast shows the error.
 */
package com.f.newfreader.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.entities.ReplyEntity;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布评论界面
 *
 */
public class CommentFragment extends FragmentBase implements View.OnClickListener {

    /**
     * Cast from the attaching activity, so the fragment must be hosted by a KindsFragmentActivity;
     * it supplies toast context and back navigation.
     */
    private KindsFragmentActivity kf;
    private View rootView;
    private EditText et_content;
    /**
     * Taken from the "recordId" argument in onCreate and sent as the record the comment belongs
     * to.
     */
    private String recordId;
    private RatingBar rb;
    /**
     * Optional listener told about a successful post; when null, nothing outside the fragment is
     * notified.
     */
    private AddCommentDelegate delegate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.kf = (KindsFragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            recordId = getArguments().getString("recordId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.comment_detail_fragment, container, false);
        initUI();
        return rootView;
    }

    private void initUI() {
        et_content = (EditText) rootView.findViewById(R.id.displayText);
        rootView.findViewById(R.id.back).setOnClickListener(this);
        rootView.findViewById(R.id.submit).setOnClickListener(this);
        rb = (RatingBar) rootView.findViewById(R.id.cratingBar1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                kf.onBackPressed();
                break;
            case R.id.submit:
                submit();
                break;
            default:
                break;
        }
    }

    private void submit() {
        // Login is checked before content, so a signed-out user sees the login message even when
        // the text is empty.
        if (!UserManager.isLogin()) {
            Util.showToast(kf, "暂未登录，无法评论");
        } else if (TextUtils.isEmpty(et_content.getText())) {
            Util.showToast(kf, "内容不能为空");
        } else {
            ReplyEntity reply = new ReplyEntity();
            reply.setAvatar(UserManager.currentUserInfo.getIconUrl());
            reply.setUserName(UserManager.currentUserInfo.getUserAccount());
            // Time and avatar are not sent in the request; they are filled in only so the delegate
            // can show the new reply at once.
            reply.setTime(Util.timeFormatForS(new Date().getTime()));
            // The rating is sent as a float string, for example 3.5 stars becomes "3.5".
            reply.setStar(String.valueOf(rb.getRating()));
            reply.setContent(et_content.getText().toString());
            reply.setDeviceOS("android");
            loadData(reply);
        }
    }

    private void loadData(final ReplyEntity reply) {
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
        } else if (reply != null) {
            // Only the content goes through Util.ChangeCode; the record id, account, platform and
            // star values are appended as they are.
            String url = com.f.newfreader.utils.Urls.host + "reply.do?recordId=" + recordId + "&content="
                    + Util.ChangeCode(reply.getContent()) + "&loginName="
                    + reply.getUserName() + "&DeviceOS=" + reply.getDeviceOS() + "&star="
                    + reply.getStar();
            // Any non-breaking space (U+00A0) left in the URL is replaced by %20 before sending.
            url = url.replaceAll("\u00A0", "%20");
            HttpUtils http = new HttpUtils();
            http.send(HttpRequest.HttpMethod.GET, url,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
                                // A null result is treated as a server-side error, and its text is
                                // read from JsonParser.errorMsg.
                                if (job != null) {
                                    Util.showToast(kf, "评论成功");
                                    if (delegate != null) {
                                        // The delegate gets the same ReplyEntity that was posted,
                                        // before the fragment pops itself off the back stack.
                                        delegate.upData(reply);
                                    }
                                    kf.onBackPressed();
                                } else {
                                    Util.showToast(kf, JsonParser.errorMsg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Util.showToast(kf, "请求数据错误");
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            Util.showToast(kf, "请求数据错误");
                        }
                    });
        }
    }

    /**
     * Must be called before the user submits, otherwise the success callback has no listener to
     * notify.
     */
    public void setAddCommentDelegate(AddCommentDelegate delegate) {
        this.delegate = delegate;
    }

    public interface AddCommentDelegate {
        void upData(ReplyEntity reply);
    }
}
