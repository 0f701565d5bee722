/*
 * Lets a logged-in user write a titled, star-rated comment on the book whose id comes from the
 * fragment arguments. A submit click validates input and builds a CommentEntity from the current
 * user and the form fields. loadData sends the entity's fields as a GET to addrecord.do. On
 * success the response message is shown, the optional delegate receives the entity, and the screen
 * navigates back.
 */
package com.f.newfreader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.f.newfreader.R;
import com.f.newfreader.entities.CommentEntity;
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

public class BookCommentFragment extends FragmentBase implements
		View.OnClickListener
{
	private View rootView;
	/**
	 * Read from the "bookId" argument in onCreate; stays null when no arguments are given.
	 */
	private String bookId;
	private EditText et_title;
	private EditText et_content;
	private RatingBar rb;
	/**
	 * Optional listener; when none is set, success only shows the message and navigates back.
	 */
	private AddBookCommentDelegate delegate;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			bookId = getArguments().getString("bookId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		rootView = inflater
				.inflate(R.layout.commentfragment, container, false);
		initUI();
		return rootView;
	}

	private void initUI()
	{
		et_title = (EditText) rootView.findViewById(R.id.editText1_title);
		et_content = (EditText) rootView.findViewById(R.id.displayText);
		rootView.findViewById(R.id.back).setOnClickListener(this);
		rootView.findViewById(R.id.submit).setOnClickListener(this);
		rb = (RatingBar) rootView.findViewById(R.id.cratingBar1);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			getActivity().onBackPressed();
			break;
		case R.id.submit:
			submit();
			break;
		default:
			break;
		}
	}

	private void submit()
	{
		// Login is checked first because the entity's fields are read from
		// UserManager.currentUserInfo.
		if (!UserManager.isLogin())
		{
			Util.showToast(getActivity(), "暂未登录，无法评论");
			return;
		}

		// Only content is required; the title may be empty.
		if (TextUtils.isEmpty(et_content.getText()))
		{
			Util.showToast(getActivity(), "内容不能为空");
			return;
		}

		final CommentEntity reply = new CommentEntity();
		reply.setAvatar(UserManager.currentUserInfo.getIconUrl());
		reply.setUserName(UserManager.currentUserInfo.getUserAccount());
		reply.setTime(Util.timeFormatForS(new Date().getTime()));
		// The rating is stored as its float text, e.g. 3.5 becomes "3.5".
		reply.setStar(String.valueOf(rb.getRating()));
		reply.setUserNick(UserManager.currentUserInfo.getUserNick());
		reply.setTitle(et_title.getText().toString());
		reply.setContent(et_content.getText().toString());
		reply.setDeviceOS("android");
		loadData(reply);
	}

	private void loadData(final CommentEntity reply)
	{
		if (!Util.isNetworkAvailable(getActivity()))
		{
			Util.showToast(getActivity(), "网络不可用");
			return;
		}

		if (reply == null)
		{
			return;
		}

		StringBuilder sb = new StringBuilder();
		// Only content and title go through Util.ChangeCode; the other values are appended as they
		// are, and cid is sent empty.
		sb.append(com.f.newfreader.utils.Urls.host + "addrecord.do?")
				.append("mainType=1")
				.append("&content=")
				.append(Util.ChangeCode(reply.getContent()))
				.append("&loginName=").append(reply.getUserName())
				.append("&DeviceOS=").append(reply.getDeviceOS())
				.append("&star=").append(reply.getStar()).append("&bookId=")
				.append(bookId).append("&cid=").append("&type=comment")
				.append("&title=").append(Util.ChangeCode(reply.getTitle()));
		// Non-breaking spaces left in the URL are replaced with %20.
		String url = sb.toString().replaceAll("\u00A0", "%20");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>()
				{
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)

					{
						// The response can arrive after the fragment is detached, when getActivity
						// is no longer usable, so the callback stops early.
						if (!isAdded())
							return;
						try
						{
							JSONObject job = (JSONObject) JsonParser
									.checkError(responseInfo.result);
							// A null result from checkError is reported with JsonParser.errorMsg,
							// and the screen stays open.
							if (job != null)
							{
								String msg = job.getString("msg");
								Util.showToast(getActivity(), msg);
								if (delegate != null)
								{
									// The delegate receives the locally built entity, not data
									// from the response.
									delegate.upData(reply);
								}
								getActivity().onBackPressed();
							}
							else
								Util.showToast(getActivity(),
										JsonParser.errorMsg);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg)
					{
						if (!isAdded())
							return;
						Util.showToast(getActivity(), "请求数据错误");
					}
				});
	}

	/**
	 * Set this before submitting; the delegate is read only when a successful response arrives.
	 */
	public void setAddCommentDelegate(AddBookCommentDelegate delegate)
	{
		this.delegate = delegate;
	}

	public interface AddBookCommentDelegate
	{
		public void upData(CommentEntity comment);
	}
}
