/*
 * Builds the tours home screen: initView inflates the layout, wires the header buttons and banner
 * images, and initData fetches a JSON array of tour categories into three parallel lists. Only
 * after parsing succeeds does initMyGridView attach the grid adapter and item clicks, which open
 * PrivateTours for the tapped position. onResume can hide one section and bring it back two
 * seconds later with a scroll, and it sets the back arrow and logo margin from MainUi's back stack
 * depth; onPause cancels that pending step. Image and header clicks route to other fragments
 * through MainUi.addFragment or open the drawer.
 */
package com.dalnevio.chinatours.base.fragment;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.dalnevio.chinatours.utils.UiUtils;
import com.dalnevio.chinatours.view.MyGridView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("RtlHardcoded")
public class Tour extends BaseFragment implements View.OnClickListener {
	public ImageView logo;
	public FragmentManager fm;
	public ImageView iv_back;
	public ScrollView sv;
	public RelativeLayout rl_gone;
	private FragmentTransaction ft;
	private SimpleDraweeView toursPicture;
	private MyGridView gv;
	private MyAdapter myAdapter;
	/**
	 * These three lists are parallel: index i of each holds the title, picture address and detail
	 * url of the same JSON entry, so the grid position indexes all three.
	 */
	private ArrayList<String> listTitle;
	private ArrayList<String> listUrl;
	private ArrayList<String> listDetailUrl;
	
	/**
	 * Created without a looper argument, so it posts to the thread that builds the fragment;
	 * onPause clears its queue.
	 */
	private Handler handler = new Handler();

	@Override
	protected View initView() {
		View view = View.inflate(mActivity, R.layout.china_tour, null);
		iv_back = (ImageView) view.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		logo = (ImageView) view.findViewById(R.id.iv_logo);
		logo.setVisibility(View.VISIBLE);
		ImageView left = (ImageView) view.findViewById(R.id.iv_left);
		left.setOnClickListener(this);
		ImageView search = (ImageView) view.findViewById(R.id.iv_search);
		search.setOnClickListener(this);

		sv = (ScrollView) view.findViewById(R.id.sv);
		//组团旅游图片
		toursPicture = (SimpleDraweeView) view
				.findViewById(R.id.iv_tours_picture);
		// The image address is read under the key "imgUrl" through ToolsMethod.get, with the
		// literal address passed as the last argument.
		toursPicture.setImageURI(Uri.parse( ToolsMethod.get(mActivity, "imgUrl",
				"https://data.tourapp.example/images/tcg/tour/v2015/banner/5.jpg")));
		toursPicture.setOnClickListener(this);
		//定制行程图片
		ImageView myTailor = (ImageView) view.findViewById(R.id.iv_tailor_my);
		myTailor.setOnClickListener(this);
		ImageView iv_go = (ImageView) view.findViewById(R.id.iv_go);
		iv_go.setOnClickListener(this);

		rl_gone = (RelativeLayout) view.findViewById(R.id.rl_gone);
		//折扣图片
		SimpleDraweeView saving = (SimpleDraweeView) view
				.findViewById(R.id.iv_saving);
		saving.setImageURI(Uri.parse( ToolsMethod.get(mActivity, "discountPic",
				"https://data.tourapp.example/app/chinaTours/discount/discount2.png")));
		saving.setOnClickListener(this);
		
		gv = (MyGridView) view.findViewById(R.id.gv_index);
		return view;
	}

	@Override
	protected void initData() {
		// The response is expected to be a JSON array of objects, each with string fields title,
		// pic and url.
		String url = ToolsMethod.get(mActivity, "privateList",
				"https://www.tourapp.example/inc/app/chinatours/page/tour_private/");
		OkHttpUtils.get().url(url).build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				((MainUi) mActivity).fm.popBackStack();
			}

			@Override
			public void onResponse(String result, int id) {
				// A null body is ignored without any message; only a parse failure reaches the
				// toast below.
				if (result != null) {
					try {
						// getString throws on a missing key, so one bad entry discards the whole
						// list through the catch; [{"title":"A","pic":"p","url":"u"}] gives
						// listTitle [A], listUrl [p], listDetailUrl [u].
						JSONArray jsArray = new JSONArray(result);
						// Fresh lists replace any earlier ones, so loading again does not append
						// duplicates.
						listTitle = new ArrayList<String>();
						listUrl = new ArrayList<String>();
						listDetailUrl = new ArrayList<String>();
						for (int i = 0; i < jsArray.length(); i++) {
							String title = ((JSONObject) jsArray.get(i))
									.getString("title");
							String urlPic = ((JSONObject) jsArray.get(i))
									.getString("pic");
							String urlDetail = ((JSONObject) jsArray.get(i))
									.getString("url");
							listTitle.add(title);
							listUrl.add(urlPic);
							listDetailUrl.add(urlDetail);
						}
						// The adapter is built only after the lists exist, because getCount reads
						// listTitle. If parsing fails, the grid never gets an adapter and the
						// failure is shown.
						initMyGridView();
					} catch (Exception e) {
						e.printStackTrace();
						ToolsMethod.showShort(mActivity, "Network requests failed.");
					}
				}
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		Bundle bundle = getArguments();
		// Only when the arguments hold "private" under the key "private" is rl_gone hidden, then
		// shown again after 2000 ms.
		if (bundle != null&&bundle.getString("private").equals("private")) {
			rl_gone.setVisibility(View.GONE);
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					rl_gone.setVisibility(View.VISIBLE);
					// scrollTo takes an absolute y, so the scroll view moves to an offset equal to
					// rl_gone's measured height from ToolsMethod.
					sv.scrollTo(0, ToolsMethod.getMeasureHeight( rl_gone));
				}
			}, 2000);
		}
		
		// An empty back stack means this is the root screen, so the back arrow is hidden and the
		// logo sits at a 5dp margin; otherwise the logo moves to 50dp to leave room for the arrow.
		if (((MainUi) mActivity).fm.getBackStackEntryCount() == 0) {
			iv_back.setVisibility(View.GONE);
			RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) logo
					.getLayoutParams();
			linearParams.leftMargin = UiUtils.getDimen(R.dimen.dimens_5dp);
			logo.setLayoutParams(linearParams);
		} else {
			iv_back.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) logo
					.getLayoutParams();
			linearParams.leftMargin = UiUtils.getDimen(R.dimen.dimens_50dp);
			logo.setLayoutParams(linearParams);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The section's return is posted again by onResume.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Called from onResponse once the three lists are filled.
	 */
	private void initMyGridView() {
		myAdapter = new MyAdapter();
		gv.setAdapter(myAdapter);

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ft = ((MainUi) mActivity).fm.beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				PrivateTours privateTours = new PrivateTours();
				Bundle bundle = new Bundle();
				// A category opens its tours: PrivateTours shows the title and appends the item's
				// "url", as "id", to tour_private's list address.
				bundle.putString("title", listTitle.get(position));
				bundle.putString("id", listDetailUrl.get(position));
				privateTours.setArguments(bundle);
				((MainUi) mActivity).addFragment(privateTours, "privateTours");
				ft.commit();
			}
		});
		myAdapter.notifyDataSetChanged();
	}

	@SuppressLint("CommitTransaction")
	@Override
	public void onClick(View v) {
		FragmentTransaction fragmentTransaction = mActivity
				.getFragmentManager().beginTransaction();
		fragmentTransaction
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Each image opens its own fragment under a tag through MainUi.addFragment; the menu icon
		// opens the left drawer and the back arrow pops one back stack entry.
		switch (v.getId()) {
		// The banner opens the small-group web list with isSG true. It passes the list address
		// under "list2" instead of a single tour.
		case R.id.iv_tours_picture:
			SmallGroupPrivateDetail smallGroupPrivateDetail = new SmallGroupPrivateDetail();
			Bundle bundle3 = new Bundle();
			bundle3.putBoolean("isSG", true);
			bundle3.putString(
					"list2",
					ToolsMethod.get(mActivity, "sgList",
							"https://www.tourapp.example/inc/app/chinatours/page/details/?u=/group/"));
			smallGroupPrivateDetail.setArguments(bundle3);
			((MainUi) mActivity).addFragment(smallGroupPrivateDetail, "SmallGroupPrivateDetail");
			break;
		case R.id.iv_go:
			SmallGroup smallGroup = new SmallGroup();
			((MainUi) mActivity).addFragment(smallGroup, "smallGroup");
			break;
		case R.id.iv_tailor_my:
			TailorMyTrip tailorMyTrip = new TailorMyTrip();
			((MainUi)mActivity).addFragment(tailorMyTrip,"earlyBirdSavings");
			break;
		case R.id.iv_saving:
			EarlyBird earlyBirdSavings = new EarlyBird();
			((MainUi)mActivity).addFragment(earlyBirdSavings,"earlyBirdSavings");
			break;
		case R.id.iv_left:
			((MainUi)mActivity).drawerLayout.openDrawer(Gravity.LEFT);
			break;
		case R.id.iv_back:
			((MainUi)mActivity).fm.popBackStack();
			break;
		case R.id.iv_search:
			Search search = new Search();
			((MainUi)mActivity).addFragment(search,"search");
			break;
		}
	}

	/**
	 * getView inflates a new item view for every call instead of reusing convertView; the count,
	 * the item and the image address all come from the parallel lists by position.
	 */
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return listTitle.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = UiUtils
					.inflateView(R.layout.item_index);
			SimpleDraweeView itemPhoto = (SimpleDraweeView) view
					.findViewById(R.id.iv_item_photo);
			TextView itemContent = (TextView) view
					.findViewById(R.id.tv_item_content);
			itemPhoto.setImageURI(Uri.parse( listUrl.get(position)));
			itemContent.setText(listTitle.get(position));
			return view;
		}

		@Override
		public Object getItem(int position) {
			return listTitle.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Entries carry no id of their own, so the position serves as the id.
			return position;
		}
	}
}
