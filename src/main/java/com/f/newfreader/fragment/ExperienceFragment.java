/*
 * Shows a reading-experience page for either the signed-in user or another user, chosen by the
 * "isSelf" intent extra. onCreateView binds the views, sets header text and avatar, builds an
 * eight-label x axis, then fetches stats with one GET request. The response fills the text views
 * and the action buttons, and supplies eight values that become one column each in a column chart.
 * The pending request is kept in a field so onDestroyView can cancel it.
 */
package com.f.newfreader.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.activity.KindsFragmentActivity;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.ScreenShot;
import com.f.newfreader.utils.ShareUtil;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.f.newfreader.wig.CircleImageView;
import com.f.newfreader.wig.IconButton;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceFragment extends FragmentBase implements View.OnClickListener{
	
	private View rootView;
	private BitmapUtils bitmapUtils;
	private KindsFragmentActivity kf;
	private HttpHandler<String> handler=null;
	private String loginname, headurl,gender;
	
	private TextView tvday, power;
	private CircleImageView headicon;
	private TextView title,textuse;
	private Button share;
	private IconButton commentsBtn,pointsBtn,sharesBtn,fansBtn;
	private boolean isSelf;
	//图表数据
	private ColumnChartView chart;
	private List<String> lables;
	private List<Float> columnsdata;
    private Axis axisX;
    private ScrollView sv;
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The host must be a KindsFragmentActivity or this cast throws; the back button uses it.
		kf=(KindsFragmentActivity) activity;
	}
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra counts as viewing oneself; the other-user extras below are read only
		// when it is false.
		isSelf =getActivity().getIntent().getBooleanExtra("isSelf", true);
		if(!isSelf)
		{
			loginname=getActivity().getIntent().getStringExtra("loginName");
			headurl=getActivity().getIntent().getStringExtra("hurl");
			gender=getActivity().getIntent().getStringExtra("sex_other");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView=inflater.inflate(R.layout.experiencef, container, false);
		// initUI must run first because initData writes into the views it binds.
		initUI();
		initData();
		return rootView;
	}

	private void initData() {
		bitmapUtils=BitmapHelp.getBitmapUtils(getActivity());
		if(isSelf)
		{
			bitmapUtils.display(headicon, UserManager.currentUserInfo.getIconUrl());
		}else
		{
			bitmapUtils.display(headicon, headurl);
			share.setVisibility(View.GONE);
			// Gender "0" selects the 她 wording; any other value, including null, falls to 他.
			if("0".equals(gender))
			{
				title.setText("她的阅历");
				textuse.setText("她的阅读习惯");
			}else
			{
				title.setText("他的阅历");
				textuse.setText("他的阅读习惯");
			}
				
		}
		// The label order fixes the meaning of each column: onSuccess must add values to
		// columnsdata in this same order (readHours first, fans last), and both lists must hold
		// eight entries because perpareData indexes columnsdata by label position.
		lables=new ArrayList<String>();
		lables.add("时长");lables.add("阅读");lables.add("书评");lables.add("借阅");
		lables.add("点赞");lables.add("分享");lables.add("关注");lables.add("粉丝");
		List<Float> axisValues = new ArrayList<Float>();
		for(int i=0;i<lables.size();i++)
		{
			axisValues.add((float)i);
		}
		// Pairs axis value i with label i, so column 0 sits under 时长 and column 7 under 粉丝.
		axisX=Axis.generateAxisFromCollection(axisValues, lables);
		netData();
		
	}

	private void netData() {
		boolean isonline=Util.isNetworkAvailable(getActivity());
		// When offline, no request is sent and the chart and texts keep their layout defaults.
		if(!isonline){
			Util.showToast(getActivity(), "网络不可用");
			return;
		}
		String ln;
		if(isSelf)
		{
			ln=UserManager.currentUserInfo.getUserAccount();
		}else
		{
			ln=loginname;
		}
		String url = com.f.newfreader.utils.Urls.host + "myExperience.do?loginName="+ln;
		HttpUtils http=new HttpUtils();
		// A cache expiry of 0 makes every visit fetch fresh numbers.
		http.configCurrentHttpCacheExpiry(0);
		handler=http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				showProgress("加载中...");
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				//加载完成
				try {
					// checkError yields the parsed object, or null for an error reply, in which
					// case JsonParser.errorMsg holds the message shown below.
					JSONObject job=(JSONObject) JsonParser.checkError(responseInfo.result);
					if(job!=null)
					{
						tvday.setText("使用天数"+job.getString("days")+"天");
						if(isSelf)
						{
							power.setText("您超过了"+job.getString("killOther")+"的读书人");
						}else
						{
							if("0".equals(gender))
								power.setText("她超过了"+job.getString("killOther")+"的读书人");
							else
								power.setText("他超过了"+job.getString("killOther")+"的读书人");
						}
							
						// A fresh list on each response replaces any earlier values; e.g.
						// readHours 12 becomes the first column with height 12.0.
						columnsdata=new ArrayList<Float>();
						columnsdata.add(Float.valueOf(job.getInt("readHours")));
						columnsdata.add(Float.valueOf(job.getInt("readBooks")));
						columnsdata.add(Float.valueOf(job.getInt("comments")));
						columnsdata.add(Float.valueOf(job.getInt("borrows")));
						columnsdata.add(Float.valueOf(job.getInt("points")));
						columnsdata.add(Float.valueOf(job.getInt("shares")));
						columnsdata.add(Float.valueOf(job.getInt("attentions")));
						columnsdata.add(Float.valueOf(job.getInt("fans")));
						perpareData();
						
						// The newline puts the count on a second line under the caption.
						commentsBtn.setText("撰写书评 \n"+job.getString("comments"));
						pointsBtn.setText("点赞次数 \n"+job.getString("points"));
						sharesBtn.setText("分享图书 \n"+job.getString("shares"));
						fansBtn.setText("关注/粉丝 \n"+job.getString("attentionAndFans"));
						//更新本地信息（只在查看自己的阅历时）
						if(isSelf)
							UserManager.currentUserInfo.setReadNum(job.getString("killOther"));
					}else{
						Util.showToast(getActivity(), JsonParser.errorMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after both the normal path and a caught JSONException, so the spinner
				// always closes on a reply; fields set before a parse error stay set.
				closeProgress();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				//加载失败
				closeProgress();
				Util.showToast(getActivity(), "请求数据错误");
			}
		});
	}

	private void perpareData() {
		// One single-value column per label, each showing its value as a label, with tapping
		// selection turned off.
		chart.setValueSelectionEnabled(false);
		List<Column> columns = new ArrayList<Column>();
	    for (int i = 0; i < lables.size(); ++i) {
	       List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
	           values.add(new SubcolumnValue(columnsdata.get(i), Color.parseColor("#EA7080")));
	       Column column = new  Column(values);
	       column.setHasLabels(true);
		   columns.add(column);
		}
		ColumnChartData data = new ColumnChartData(columns);
		data.setAxisXBottom(axisX);
		chart.setColumnChartData(data);
	}
	
	private void initUI() {
		rootView.findViewById(R.id.expback).setOnClickListener(this);
		sv=(ScrollView) rootView.findViewById(R.id.scrollView1);
		headicon=(CircleImageView) rootView.findViewById(R.id.expheadicon);
		title=(TextView) rootView.findViewById(R.id.exptitle);
		tvday=(TextView) rootView.findViewById(R.id.expUsedays);
		power=(TextView) rootView.findViewById(R.id.power);
		textuse=(TextView) rootView.findViewById(R.id.title);
		chart=(ColumnChartView) rootView.findViewById(R.id.chart);
		// Inverts whatever zoom setting the chart view starts with.
		chart.setZoomEnabled(!chart.isZoomEnabled());
		commentsBtn=(IconButton) rootView.findViewById(R.id.expsp);
		pointsBtn=(IconButton) rootView.findViewById(R.id.explike);
		sharesBtn=(IconButton) rootView.findViewById(R.id.expshare);
		fansBtn=(IconButton) rootView.findViewById(R.id.expfans);
		share=(Button) rootView.findViewById(R.id.shareexp);
		share.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.expback:
			kf.onBackPressed();
			break;
		case R.id.shareexp:
			// Captures the whole ScrollView content as a bitmap, saves it, and hands the saved
			// file name to the share dialog.
			String fname=ScreenShot.savePic(ScreenShot.getBitmapByView(sv));
			ShareUtil.showShare(getActivity(), "我使用 中原阅读 的阅读内容 期待与您分享.", fname, true, null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		// Cancelling stops a late callback from writing to views that are being released.
		if(handler!=null&&!handler.isCancelled())
			handler.cancel();
		rootView=null;
		super.onDestroyView();
	}

	
}
