/*
 * Shows and edits the signed-in user's profile. onCreateView first fills the account, nick and
 * avatar from UserManager.currentUserInfo, then loadData fetches the nick, gender and introduction
 * from the server. The submit button calls saveData, and tapping the avatar picks an image, whose
 * result is saved as avatar.png and uploaded. Every request goes through send, which skips it when
 * offline. Each request uses a Call subclass that handles the progress dialog and the error checks
 * and passes the parsed object to done.
 */
package com.f.newfreader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.SaveResourceImgToSDCardUtil;
import com.f.newfreader.utils.Urls;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料：昵称、性别、简介和头像的查看与修改
 */
public class UserDataFragment extends FragmentBase implements View.OnClickListener {
	/** 选择头像图片，由KindsFragmentActivity转发结果 */
	private static final int REQUEST_PHOTO = 0x020;
	private ImageView headicon;
	private EditText et_nick, et_intro;
	private RadioGroup gender;
	private BitmapUtils bitmapUtils;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.userdatafragment, container, false);
		headicon = (ImageView) rootView.findViewById(R.id.headicon);
		et_nick = (EditText) rootView.findViewById(R.id.et_nick);
		et_intro = (EditText) rootView.findViewById(R.id.et_intro);
		gender = (RadioGroup) rootView.findViewById(R.id.gender);
		headicon.setOnClickListener(this);
		rootView.findViewById(R.id.back).setOnClickListener(this);
		rootView.findViewById(R.id.submit).setOnClickListener(this);
		((TextView) rootView.findViewById(R.id.account)).setText(UserManager.currentUserInfo.getUserAccount());
		et_nick.setText(UserManager.currentUserInfo.getUserNick());
		bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
		bitmapUtils.display(headicon, UserManager.currentUserInfo.getIconUrl());
		loadData();
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			getActivity().onBackPressed();
			break;
		case R.id.headicon:
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Started from the activity rather than the fragment, so the result arrives at the
			// activity with request code 0x020 (32) unchanged and must be forwarded here.
			getActivity().startActivityForResult(intent, REQUEST_PHOTO);
			break;
		case R.id.submit:
			saveData();
			break;
		}
	}

	private void loadData() {
		send(HttpRequest.HttpMethod.GET, Urls.userinfo + "loginName=" + UserManager.currentUserInfo.getUserAccount(),
				null, new Call("加载中...", null) {
					@Override
					void done(JSONObject job) throws JSONException {
						// getString throws JSONException when a key is absent; Call catches it, so
						// the fields set before the missing key keep their new text.
						et_nick.setText(job.getString("userNick"));
						// "1" checks male; any other value, including "0", checks female.
						gender.check("1".equals(job.getString("gender")) ? R.id.male : R.id.female);
						et_intro.setText(job.getString("introduction"));
					}
				});
	}

	private void saveData() {
		final String nick = et_nick.getText().toString().trim();
		// The nick and the introduction pass through Util.ChangeCode before going into the query.
		// With no gender button checked the id is -1, which sends "0".
		String url = Urls.modifyuserinfoUrl + "loginName=" + UserManager.currentUserInfo.getUserAccount()
				+ "&userNick=" + Util.ChangeCode(nick)
				+ "&gender=" + (gender.getCheckedRadioButtonId() == R.id.male ? "1" : "0")
				+ "&introduction=" + Util.ChangeCode(et_intro.getText().toString().trim());
		send(HttpRequest.HttpMethod.GET, url, null, new Call("保存中...", "修改失败 ") {
			@Override
			void done(JSONObject job) throws JSONException {
				// The local nick changes only after the server accepts it, and uses the same
				// trimmed text that was sent.
				UserManager.currentUserInfo.setUserNick(nick);
				Util.showToast(getActivity(), job.getString("msg"));
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a missing Intent leaves the avatar unchanged.
		if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
			try {
				Bitmap bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
				// SaveResourceImgToSDCardUtil writes the picked image to a file named avatar.png,
				// and the path it returns is uploaded.
				upload(SaveResourceImgToSDCardUtil.getInstance(getActivity()).saveBitmap(bm, "avatar.png"));
			} catch (IOException e) {
				Util.showToast(getActivity(), "图片读取失败");
			}
		}
	}

	/** 上传头像（multipart POST），服务器返回新的头像地址 */
	private void upload(String path) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("loginName", UserManager.currentUserInfo.getUserAccount());
		params.addBodyParameter("file", new File(path));
		send(HttpRequest.HttpMethod.POST, Urls.uploadiconUrl, params, new Call("上传中...", "上传失败 ") {
			@Override
			void done(JSONObject job) throws JSONException {
				// The server's avatar value replaces the stored icon URL, and the image view
				// reloads from it.
				UserManager.currentUserInfo.setIconUrl(job.getString("avatar"));
				bitmapUtils.display(headicon, UserManager.currentUserInfo.getIconUrl());
				Util.showToast(getActivity(), "头像修改成功");
			}
		});
	}

	/** 网络可用时发出请求（不用缓存） */
	private void send(HttpRequest.HttpMethod method, String url, RequestParams params, Call call) {
		// When offline, the method returns before Call.onStart, so no progress dialog opens and
		// the callback never runs.
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			return;
		}
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		http.send(method, url, params, call);
	}

	/** 请求期间显示进度；成功时把结果交给done，出错时提示fail（为null则不提示）和服务器的说明 */
	private abstract class Call extends RequestCallBack<String> {
		private final String progress, fail;

		Call(String progress, String fail) {
			this.progress = progress;
			this.fail = fail;
		}

		@Override
		public void onStart() {
			showProgress(progress);
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// The dialog closes before parsing, so it is gone even when done throws.
			closeProgress();
			try {
				JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
				if (job != null) {
					done(job);
				} else if (fail != null) {
					// The toast shows fail followed by the server text, for example "修改失败 " plus
					// JsonParser.errorMsg.
					Util.showToast(getActivity(), fail + JsonParser.errorMsg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			closeProgress();
			Util.showToast(getActivity(), "请求数据错误");
		}

		abstract void done(JSONObject job) throws JSONException;
	}
}
