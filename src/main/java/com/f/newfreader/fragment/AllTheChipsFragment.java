/*
 * Shows a paged list of crowdfunding items for one of two user types, switched by two tab buttons,
 * with pull-to-refresh and load-more. Every request goes through getChipList. Its flag says who
 * asked: 0 for the first load or a tab switch, 1 for a refresh, 2 for load-more. The flag decides
 * whether the response replaces or extends the shared list and which indicator is finished.
 * loadData turns the JSON into models, and initList binds the list to ChipsAdapter. pageIndex and
 * cur_obj are shared by all the handlers, so each caller sets or adjusts pageIndex before calling
 * getChipList.
 */
package com.f.newfreader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.entities.AllChipModel;
import com.f.newfreader.utils.BitmapHelp;
import com.f.newfreader.utils.OtherUserManager;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.f.newfreader.utils.ViewHolder;
import com.f.newfreader.view.RoundImageView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllTheChipsFragment extends FragmentBase implements
		View.OnClickListener
{
	/**
	 * Sent as the userType query value; the own-items button requests MY_OBJ and the joined-items
	 * button requests JOIN_OBJ.
	 */
	private final static int MY_OBJ = 2;
	private final static int JOIN_OBJ = 3;

	private View rootView;
	private ListView myLv;
	private Button myobjbtn, joinobjbtn;
	/**
	 * One list instance is shared with ChipsAdapter and only changed in place with clear and
	 * addAll, so the adapter keeps seeing current data.
	 */
	private List<AllChipModel> list;
	private BitmapUtils bitmapUtils;
	private PtrFrameLayout mPtrFrameLayout;
	/**
	 * Zero-based page number; load-more increments it before the request, and each failure path
	 * decrements it so a retry asks for the same page.
	 */
	private int pageIndex = 0;
	private LoadMoreListViewContainer loadMoreListViewContainer;
	private TextView tip;
	/**
	 * Only the most recent request is kept, so onDestroyView can cancel it.
	 */
	private HttpHandler<String> handler;
	/**
	 * userType of the latest request; refresh and load-more reuse it so they stay on the selected
	 * tab.
	 */
	private int cur_obj;
	private ListView JoinLv;
	private ChipsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.allthechipsfragment, container,
				false);
		// initUI runs first so the views that initData's request callbacks touch already exist.
		initUI();
		initData();
		return rootView;
	}

	private void initData()
	{
		list = new ArrayList<AllChipModel>();

		bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());

		// Flag 0 is the only case that shows the progress dialog.
		getChipList(MY_OBJ, 0);
	}

	private void initUI()
	{
		myLv = (ListView) rootView.findViewById(R.id.mychipslist);
		myobjbtn = (Button) rootView.findViewById(R.id.ownobj);
		joinobjbtn = (Button) rootView.findViewById(R.id.takeinobj);

		myobjbtn.setOnClickListener(this);
		joinobjbtn.setOnClickListener(this);
		myobjbtn.setSelected(true);

		mPtrFrameLayout = (PtrFrameLayout) rootView
				.findViewById(R.id.material_style_ptr_frame);
		final MaterialHeader header = new MaterialHeader(getActivity());
		int[] colors = getResources().getIntArray(R.array.google_colors);
		header.setColorSchemeColors(colors);
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		header.setPadding(0, PtrLocalDisplay.dp2px(15), 0,
				PtrLocalDisplay.dp2px(10));
		// The header is registered both as the header view and as a UI handler so it animates with
		// the pull.
		header.setPtrFrameLayout(mPtrFrameLayout);
		mPtrFrameLayout.setHeaderView(header);
		mPtrFrameLayout.addPtrUIHandler(header);
		mPtrFrameLayout.setPtrHandler(new PtrHandler()
		{
			@Override
			public void onRefreshBegin(PtrFrameLayout frame)
			{
				// A refresh always restarts from the first page, and flag 1 replaces the list.
				pageIndex = 0;

				getChipList(cur_obj, 1);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header)
			{
				// Pull-down is allowed only when myLv is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						myLv, header);
			}
		});

		tip = (TextView) rootView.findViewById(R.id.nodatatip);
		loadMoreListViewContainer = (LoadMoreListViewContainer) rootView
				.findViewById(R.id.load_more_list_view_container);
		loadMoreListViewContainer
				.setLoadMoreHandler(new LoadMoreHandler()
				{
					@Override
					public void onLoadMore(LoadMoreContainer loadMoreContainer)
					{
						pageIndex += 1;
						getChipList(cur_obj, 2);
					}
				});

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ownobj:
			myobjbtn.setSelected(true);
			joinobjbtn.setSelected(false);
			// A tab switch restarts paging and replaces the list, since cur_obj changes to the new
			// type.
			pageIndex = 0;
			getChipList(MY_OBJ, 0);
			break;
		case R.id.takeinobj:
			myobjbtn.setSelected(false);
			joinobjbtn.setSelected(true);
			pageIndex = 0;
			getChipList(JOIN_OBJ, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * userType becomes cur_obj, and flag (0 first load, 1 refresh, 2 load-more) picks how the
	 * response and any failure are handled.
	 */
	private void getChipList(final int userType, final int flag)
	{
		// Set before the network check, so a later refresh uses this type even if this call
		// returns early.
		cur_obj = userType;

		if (!Util.isNetworkAvailable(getActivity()))
		{
			Util.showToast(getActivity(), getResources()
					.getString(R.string.no_net));
			if (flag == 1)
			{
				mPtrFrameLayout.refreshComplete();
			}
			else if (flag == 2)
			{
				// Rolls back the increment made by the load-more handler.
				pageIndex -= 1;
				loadMoreListViewContainer.loadMoreError(0,
						"加载失败，点击加载更多");
			}
			return;
		}
		String name;
		// A non-empty name from OtherUserManager takes precedence; otherwise the logged-in account
		// name is used.
		if (!TextUtils.isEmpty(OtherUserManager
				.getOtherUserName(getActivity())))
		{
			name = OtherUserManager.getOtherUserName(getActivity());
		}
		else
		{
			name = UserManager.currentUserInfo.getUserAccount();
		}

		String url = com.f.newfreader.utils.Urls.host + "crowdfundingList.do?userType="
				+ userType
				+ "&type=1" + "&pageIndex=" + pageIndex + "&loginName=" + name;

		HttpUtils http = new HttpUtils();
		// A cache expiry of 0 makes each GET go to the server instead of xUtils' response cache.
		http.configCurrentHttpCacheExpiry(0);
		handler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>()
				{

					@Override
					public void onStart()
					{
						super.onStart();
						if (flag == 0)
						{
							showProgress("加载中...");
						}
					}

					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						if (!TextUtils.isEmpty(responseInfo.result))
						{
							List<AllChipModel> pageList = loadData(responseInfo.result);

							switch (flag)
							{
							// The footer is turned on only when a full page of 20 arrives, since a
							// shorter page means nothing more to load.
							case 0:
								list.clear();
								if (pageList.size() == 0)
								{
									tip.setText("暂无数据");
									tip.setVisibility(View.VISIBLE);
								}
								else
								{
									if (pageList.size() >= 20)
									{
										loadMoreListViewContainer
												.useDefaultFooter();
									}
									tip.setVisibility(View.GONE);
									list.addAll(pageList);
								}
								closeProgress();
								break;
							// A refresh resets load-more to "has more" and hides the footer,
							// because paging starts again from page 0.
							case 1:
								list.clear();
								if (pageList.size() == 0)
								{
									tip.setText("暂无数据");
									tip.setVisibility(View.VISIBLE);
								}
								else
								{
									tip.setVisibility(View.GONE);
									list.addAll(pageList);
								}

								if (loadMoreListViewContainer.getFooterView() != null)
								{
									loadMoreListViewContainer.loadMoreFinish(false, true);
									loadMoreListViewContainer.getFooterView()
											.setVisibility(View.GONE);
								}
								mPtrFrameLayout.refreshComplete();
								closeProgress();
								break;
							case 2:
								if (pageList.size() > 0)
								{
									list.addAll(pageList);
								}
								// A short page ends paging. For example, 13 items gives
								// loadMoreFinish(false, false), while 20 keeps load-more active.
								if (pageList.size() < 20)
								{
									loadMoreListViewContainer.loadMoreFinish(false,
											false);
								}
								else
								{
									loadMoreListViewContainer.loadMoreFinish(false,
											true);
								}
								break;
							default:
								break;
							}

							initList();
							closeProgress();
						}
						else
						{
							// An empty body takes the failure path so the indicator for this flag
							// is still finished.
							onFailure(null, null);
						}
					}

					public void onFailure(HttpException error, String msg)
					{
						switch (flag)
						{
						case 0:
							closeProgress();
							break;
						case 1:
							mPtrFrameLayout.refreshComplete();
							break;
						case 2:
							pageIndex -= 1;
							loadMoreListViewContainer.loadMoreError(0,
									"加载失败，点击加载更多");
							break;
						default:
							break;
						}
						Util.showToast(getActivity(), getResources()
								.getString(R.string.data_error));
					}
				});
	}

	/**
	 * Returns an empty list when result is not "1". If a JSONException occurs partway through the
	 * array, it returns the items parsed before it.
	 */
	private List<AllChipModel> loadData(String data)
	{
		AllChipModel model;
		List<AllChipModel> pageList = new ArrayList<AllChipModel>();
		try
		{
			JSONObject jobAll = new JSONObject(data);
			if ("1".equals(jobAll.getString("result")))
			{
				JSONArray jobList = jobAll.getJSONArray("data");
				for (int i = 0; i < jobList.length(); i++)
				{
					JSONObject js = jobList.getJSONObject(i);
					String title = js.getString("title");
					String content = js.getString("contentdes");
					String imgUrl = js.getString("piclinks");
					String endtime = js.getString("endTime");
					if (!TextUtils.isEmpty(endtime))
					{
						// Only the first ten characters of endTime are passed on to
						// Util.getBetweenDay.
						if (endtime.length() > 10)
						{
							endtime = endtime.substring(0, 10);
						}
					}
					String users = js.getString("users");
					String usersReal = js.getString("userReal");
					// Empty counts stay 0. For example, users "20" and userReal "7" give 7*100/20
					// = 35. Integer division truncates, so 199 of 200 gives 99.
					int total = 0;
					int cur = 0;
					if (!TextUtils.isEmpty(users))
					{
						total = Integer.parseInt(users);
					}
					if (!TextUtils.isEmpty(usersReal))
					{
						cur = Integer.parseInt(usersReal);
					}
					// no target count means no progress to show
					int pro = total > 0 ? cur * 100 / total : 0;
					model = new AllChipModel();

					model.setTitle(title);
					model.setContent(content);
					model.setImgUrl(imgUrl);
					try
					{
						// The date field holds a day count from Util.getBetweenDay; on
						// ParseException it is left unset and the item is still added.
						model.setDate(String
								.valueOf(Util.getBetweenDay(endtime)));
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
					model.setPeople(usersReal);
					model.setProgress(String.valueOf(pro));

					pageList.add(model);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return pageList;

	}

	private void initList()
	{
		// A new adapter is made on the first load and again when the view was re-inflated, because
		// the new myLv has no adapter.
		if (adapter == null || myLv.getAdapter() == null)
		{
			adapter = new ChipsAdapter(getActivity(), list);
			myLv.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();

		if (list.size() > 0)
		{
			tip.setVisibility(View.GONE);
		}
		else
		{
			tip.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroyView()
	{
		// Cancels the pending request so its callback does not update views that are being torn
		// down.
		if (handler != null && !handler.isCancelled())
		{
			handler.cancel();
		}
		super.onDestroyView();
		closeProgress();
	}

	/**
	 * Renders each AllChipModel from the fragment's shared list into a chipsitem row, using the
	 * fragment's bitmapUtils for the cover image.
	 */
	private class ChipsAdapter extends BaseAdapter
	{
		private List<AllChipModel> lists;
		private final Context mContext;

		public ChipsAdapter(Context context, List<AllChipModel> lists)
		{
			mContext = context;
			this.lists = lists;

		}

		@Override
		public int getCount()
		{
			return lists.size();
		}

		@Override
		public Object getItem(int position)
		{
			return lists.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused, and only missing ones are inflated.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.chipsitem, parent, false);
			}
			AllChipModel clt = lists.get(position);
			RoundImageView view = ViewHolder.get(convertView,
					R.id.chipscover);
			TextView tv_percent = ViewHolder.get(convertView,
					R.id.chipspercent);
			TextView tv_bookname = ViewHolder.get(convertView,
					R.id.textview_bookname);
			TextView tv_desc = ViewHolder.get(convertView,
					R.id.textview_desc);
			TextView tv_persons = ViewHolder.get(convertView,
					R.id.textview_chippersons);
			TextView tv_endtime = ViewHolder.get(convertView,
					R.id.textview_endtime);

			bitmapUtils.display(view, clt.getImgUrl());
			tv_bookname.setText(clt.getTitle());
			tv_desc.setText(clt.getContent());
			tv_persons.setText(clt.getPeople() + "人");
			if (!TextUtils.isEmpty(clt.getProgress()))
			{
				// Exactly "100" shows the completed label; any other value is shown with a percent
				// sign, e.g. "35%".
				if (clt.getProgress().equals("100"))
				{
					tv_percent.setText("已完成");
				}
				else
				{
					tv_percent.setText(clt.getProgress() + "%");
				}
			}
			tv_endtime.setText(clt.getDate() + "天");

			return convertView;
		}
	}
}
