/*
 * Lets a logged-in user share a book, with a reason they type, to the book-friends circle on the
 * server. onCreate reads optional prefilled text and the ShelfBook from the host activity's intent
 * extras. onCreateView inflates the layout, binds the widgets, then fills them from those values.
 * Pressing submit checks the network, the login, the book and a non-empty reason, then sends one
 * GET request through xUtils. After a parsed response or a network failure it pops back through
 * the host activity, and onDestroyView cancels any request still in flight.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareToFriendCircleFragment extends FragmentBase implements View.OnClickListener {
	/**
	 * Extra keys the host activity's intent must use: TEXT is an optional prefilled reason and
	 * BOOK is a Parcelable ShelfBook.
	 */
	public static final String TEXT = "text";
	public static final String BOOK = "book";
	private KindsFragmentActivity kf;
	private View mView;
	private ImageButton back;
	private Button submit;
	private EditText mInputText;
	private TextView mBookName;
	private TextView mBookAuthor;
	private String url;
	private ImageView img;
	private BitmapUtils bitmapUtils;
	/**
	 * Handle of the share request, kept so onDestroyView can cancel it if the view is torn down
	 * before the response arrives.
	 */
	private HttpHandler<String> handler;
	private ShelfBook mBook;
	private String text;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		kf = (KindsFragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Values come from the activity's intent extras, not from fragment arguments, so whoever
		// starts the activity supplies them.
		Bundle bundle = getActivity().getIntent().getExtras();
		if (!TextUtils.isEmpty(bundle.getString(TEXT))) {
			text = bundle.getString(TEXT);
		}
		if (bundle.getParcelable(BOOK) != null) {
			mBook = (ShelfBook) bundle.getParcelable(BOOK);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// initUI must run before initData, because initData writes into the widgets that initUI
		// looks up.
		mView = inflater.inflate(R.layout.share_to_friendscircle_fragment, null);
		initUI();
		initData();
		return mView;
	}

	private void initUI() {
		back = (ImageButton) mView.findViewById(R.id.back);
		submit = (Button) mView.findViewById(R.id.submit);
		mInputText = (EditText) mView.findViewById(R.id.share_input);
		mBookName = (TextView) mView.findViewById(R.id.bookname);
		mBookAuthor = (TextView) mView.findViewById(R.id.bookauthor);
		img = (ImageView) mView.findViewById(R.id.bookimg);
		bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
	}

	private void initData() {
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
		if (!TextUtils.isEmpty(text)) {
			mInputText.setText(text);
			// Places the cursor after the prefilled text, so typing continues the reason instead
			// of starting before it.
			mInputText.setSelection(text.length());
		}

		String name = mBook.getBookName();
		if (!TextUtils.isEmpty(name)) {
			mBookName.setText(name);
		}

		String author = mBook.getBookAuthor();
		if (!TextUtils.isEmpty(author)) {
			mBookAuthor.setText(author);
		}

		String imgUrl = mBook.getBookCoverPath();
		if (!TextUtils.isEmpty(imgUrl)) {
			bitmapUtils.display(img, imgUrl);
		}

	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				kf.onBackPressed();
				break;
			case R.id.submit:
				submit(url);
				break;
			default:
				break;
		}
	}

	private void submit(String url) {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			return;
		}
		if (!UserManager.isLogin()) {
			Util.showToast(getActivity(), "暂未登录 无法分享到书友圈");
			return;
		}
		if (mBook == null) {
			Util.showToast(getActivity(), "获取图书信息失败");
			return;
		}
		String input = mInputText.getText().toString().trim();
		if (TextUtils.isEmpty(input)) {
			Util.showToast(getActivity(), "分享理由不能为空哦");
			return;
		}

		// Book title and reason go through Util.ChangeCode before being placed in the query. Any
		// non-breaking space left in the whole URL is then replaced with %20.
		url = (com.f.newfreader.utils.Urls.host + "addrecord.do?mainType=1&loginName=" + UserManager.currentUserInfo
				.getUserAccount().trim() + "&bookId=" + mBook.getBookId() + "&cid=&type=share&title=" + Util
				.ChangeCode(mBook.getBookName()) + "&star=0&DeviceOS=android&content=" + Util
				.ChangeCode(input)).replaceAll("\u00a0", "%20");
		HttpUtils http = new HttpUtils();
		// A cache expiry of 0 stops xUtils from answering this GET from its HTTP cache, so each
		// press reaches the server.
		http.configCurrentHttpCacheExpiry(0);
		handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// A null from checkError is treated as a failed share. Otherwise msg is read
					// only when the response has a "msg" key.
					JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
					String msg = null;
					if (job == null) {
						Util.showToast(getActivity(), "分享失败");
					} else if (job.has("msg")) {
						msg = job.getString("msg");
					}
					// The success toast appears only for that exact server message. The screen
					// then goes back whatever the message was.
					if ("分享图书、众筹或者评论图书、众筹成功".equals(msg)) {
						Util.showToast(getActivity(), "分享成功");
					}
					kf.onBackPressed();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Util.showToast(getActivity(), "分享失败");
				kf.onBackPressed();
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Cancelling here keeps the callbacks from calling getActivity() or kf after the view is
		// gone.
		if (handler != null && !handler.isCancelled()) {
			handler.cancel();
		}
		super.onDestroyView();
	}
}
