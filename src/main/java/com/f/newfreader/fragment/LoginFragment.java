/*
 * Login screen that signs in with account and password, or with a third-party account via
 * OtherLogin. Both paths attach the device id, OS and last known coordinates to a GET request. On
 * success they save the login, set RESULT_OK and finish the host activity. A location helper runs
 * from initUI until onDestroyView, and the pending request is kept so it can be cancelled.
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
import com.f.newfreader.utils.BaiduMapUtil;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.ShareUtil;
import com.f.newfreader.utils.UserLocationManager;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

import rmkj.lib.utils.RMDeviceUtils;

/**
 * 新登录
 *
 */
public class LoginFragment extends FragmentBase implements View.OnClickListener{

	private KindsFragmentActivity kf;
	private View rootview;
	private ImageButton back;
	private EditText et_account, et_password;
	private Button btnlogin, btnregister;
	private TextView tvlosepass;
	private String account, pwd;
	private ImageView sina,qq,weixin;
	
	private BaiduMapUtil baidu;
	public Handler mHandler;
	private HttpHandler<String> handler=null;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a KindsFragmentActivity; back, forgot-password and register all go
		// through it.
		kf=(KindsFragmentActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootview=inflater.inflate(R.layout.loginfragment, container, false);
		initUI();
		return rootview;
	}

	private void initUI() {
		back=(ImageButton) rootview.findViewById(R.id.loginback);
		et_account=(EditText) rootview.findViewById(R.id.et_account);
		et_password=(EditText) rootview.findViewById(R.id.et_password);
		btnlogin=(Button) rootview.findViewById(R.id.loginbtn);
		btnregister=(Button) rootview.findViewById(R.id.registerbtn);
		tvlosepass=(TextView) rootview.findViewById(R.id.losepassw);
		sina=(ImageView) rootview.findViewById(R.id.sina);
		qq=(ImageView) rootview.findViewById(R.id.qq);
		weixin=(ImageView) rootview.findViewById(R.id.weixin);
		back.setOnClickListener(this);
		btnlogin.setOnClickListener(this);
		btnregister.setOnClickListener(this);
		tvlosepass.setOnClickListener(this);
		sina.setOnClickListener(this);
		qq.setOnClickListener(this);
		weixin.setOnClickListener(this);
		// Started here and stopped in onDestroyView, so it runs for as long as this view exists.
		baidu=new BaiduMapUtil(getActivity());
		baidu.start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loginback:
			kf.onBackPressed();
			break;
		case R.id.loginbtn:
			checkAndLogin();
			break;
		case R.id.losepassw:
			kf.switchContent(new LosePassWordFragment());
			break;
		case R.id.registerbtn:
			kf.switchContent(new RegisterFragment());
			break;
		case R.id.sina:
			ShareUtil.AuthLogin(getActivity(), ShareUtil.AUTH_SINA);
			// The spinner shown here is cleared when the fragment resumes or stops, or replaced by
			// OtherLogin's own spinner.
			showProgress("加载中");
			break;
		case R.id.weixin:
			ShareUtil.AuthLogin(getActivity(), ShareUtil.AUTH_WEIXIN);
			showProgress("加载中");
			break;
		case R.id.qq:
			ShareUtil.AuthLogin(getActivity(), ShareUtil.AUTH_QQ);
			showProgress("加载中");
			break;
		default:
			break;
		}
	}
	
	private void checkAndLogin() {
		// The empty check runs on untrimmed text, so whitespace-only input passes and is then sent
		// as an empty value after trimming.
		if(TextUtils.isEmpty(et_account.getText())||TextUtils.isEmpty(et_password.getText()))
		{
			Util.showToast(getActivity(), "账户名或密码为空");
			return;
		}else
		{
			account=et_account.getText().toString().trim();
			pwd=et_password.getText().toString().trim();
			
			Map<String, Object> map=UserLocationManager.getLocation(getActivity());
			String lon=(String) map.get("Lontitude");
			String lat=(String) map.get("Latitude");
			// A missing or empty coordinate is sent as "0", so the request is still well formed
			// without a location fix.
			if(TextUtils.isEmpty(lon))
				lon="0";
			if(TextUtils.isEmpty(lat))
				lat="0";
			
			boolean isonline=Util.isNetworkAvailable(getActivity());
			if(isonline)
			{
				// Account and password go through Util.ChangeCode before being placed in the query
				// string.
				String url=com.f.newfreader.utils.Urls.host + "login.do?"
						+"loginName="+Util.ChangeCode(account)+"&passWord="+Util.ChangeCode(pwd)+"&deviceID="+RMDeviceUtils.getDeviceUniqueString(getActivity())+"&deviceOS=android"+
						"&lon="+lon+"&lat="+lat;
				HttpUtils http=new HttpUtils();
				handler=http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						showProgress("登录中...");
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// prepareLogin reports success as a boolean; on failure
						// JsonParser.errorMsg supplies the text for the toast.
						boolean islog=JsonParser.prepareLogin(responseInfo.result);
						closeProgress();
						if(islog){
							// The typed password is stored only after the server accepts the
							// login.
							UserManager.currentUserInfo.setUserPassWord(pwd);
							UserManager.saveLogin(getActivity(), true);
							// RESULT_OK tells the activity that started the login flow that
							// sign-in succeeded.
							getActivity().setResult(Activity.RESULT_OK);
							getActivity().finish();
						}else
							Util.showToast(getActivity(), "登录失败 "+JsonParser.errorMsg);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						
						closeProgress();
						Util.showToast(getActivity(), "请求数据错误");
					}
				});
			}else
			{
				Util.showToast(getActivity(), "网络不可用");
				return;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Closes a spinner left open by a third-party sign-in started from onClick.
		closeProgress();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		closeProgress();
	}
	@Override
	public void onDestroyView() {
		if(handler!=null&&!handler.isCancelled())
			handler.cancel();
		et_account=null;
		et_password=null;
		btnlogin=null;
		btnregister=null;
		tvlosepass=null;
		back=null;
		rootview=null;
		// Stops the location helper that initUI started.
		baidu.stop();
		closeProgress();
		super.onDestroyView();
	}
	
	/**
	 * Third-party sign-in entry point: the server returns the same kind of login reply, but no
	 * password is stored. Only the avatar goes through Util.ChangeCode; openid is sent as
	 * otherLoginCode.
	 */
	public void OtherLogin(String openid,String loginName,String nickName,String avatar)
	{
		Map<String, Object> map=UserLocationManager.getLocation(getActivity());
		String lon=(String) map.get("Lontitude");
		String lat=(String) map.get("Latitude");
		// As in checkAndLogin, a missing coordinate is sent as "0".
		if(TextUtils.isEmpty(lon))
			lon="0";
		if(TextUtils.isEmpty(lat))
			lat="0";
		boolean isonline=Util.isNetworkAvailable(getActivity());
		if(isonline)
		{
			String url=com.f.newfreader.utils.Urls.host + "otherLogin.do?"
					+"loginName="+loginName+"&avatar="+Util.ChangeCode(avatar)+"&nickName="+nickName+
					"&otherLoginCode="+openid+"&deviceID="+RMDeviceUtils.getDeviceUniqueString(getActivity())
					+"&deviceOS=android&lon="+lon+"&lat="+lat;
			HttpUtils http=new HttpUtils();
			handler=http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

				@Override
				public void onStart() {
					super.onStart();
					showProgress("登录中...");
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					boolean islog=JsonParser.prepareLogin(responseInfo.result);
					closeProgress();
					if(islog){
						UserManager.saveLogin(getActivity(), true);
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}else
						Util.showToast(getActivity(), "登录失败 "+JsonParser.errorMsg);
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					closeProgress();
					Util.showToast(getActivity(), "请求数据错误");
				}
			});
		}else
		{
			Util.showToast(getActivity(), "网络不可用");
		}
		
	}
	
}
