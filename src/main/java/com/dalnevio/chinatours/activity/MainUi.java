/*
 * Runs the app's main screen: a drawer menu whose items push content fragments into one container,
 * plus panels laid over the drawer layout for a call-us dialog and a launch ad. onCreate routes
 * every menu view to the single onClick. init then shows the root Tour page without a back-stack
 * entry, and decides from the stored content and frist values whether to show the ad. Menu clicks
 * go through addFragment, which stacks each page on top and records it on the back stack.
 * onKeyDown first steps back through web history inside a page, then pops fragments, then closes
 * the call-us panel, and only then asks for a second press before finishing.
 */
package com.dalnevio.chinatours.activity;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.base.fragment.AboutUs;
import com.dalnevio.chinatours.base.fragment.EarlyBird;
import com.dalnevio.chinatours.base.fragment.FAQS;
import com.dalnevio.chinatours.base.fragment.MyFavourite;
import com.dalnevio.chinatours.base.fragment.Reviews;
import com.dalnevio.chinatours.base.fragment.Service;
import com.dalnevio.chinatours.base.fragment.Setting;
import com.dalnevio.chinatours.base.fragment.SmallGroupPrivateDetail;
import com.dalnevio.chinatours.base.fragment.TailorMyTrip;
import com.dalnevio.chinatours.base.fragment.Tour;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.dalnevio.chinatours.utils.UiUtils;
import com.dalnevio.chinatours.view.MyWebView;
import com.zhy.autolayout.AutoLayoutActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class MainUi extends AutoLayoutActivity implements View.OnClickListener {
    /**
     * Toggle arrow for the collapsible panel; it is hidden from the start, yet init still turns it
     * once.
     */
    private ImageView mOpen;
    /**
     * Assigned in onCreate before init runs; onClick, onKeyDown and addFragment all use it.
     */
    public FragmentManager fm;
    /**
     * Holds the most recently begun transaction; each add starts a new one, because a committed
     * transaction cannot be reused.
     */
    public static FragmentTransaction ft;
    /**
     * False while the panel is open; each iv_open click flips it and so picks the direction of the
     * height animation.
     */
    private boolean flag;
    private LinearLayout linearLayout;
    public DrawerLayout drawerLayout;
    /**
     * Time in ms of the back press that last showed the quit toast; starting at 0 makes the first
     * such press always show the toast.
     */
    private long exitTime = 0;
    /**
     * The panel most recently inflated by showDialog or showADV; both cancel buttons and onKeyDown
     * remove whatever this holds.
     */
    private View view;
    /**
     * True while the call-us panel is showing, so the next Back removes it instead of offering to
     * quit.
     */
    private boolean callUs;
    /**
     * Holds every content page; findFragmentById on it gives the page added last, which is the one
     * on top.
     */
    public FrameLayout fl_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 获得控件
        ImageView mHome = (ImageView) findViewById(R.id.iv_home);
        // Each of these views registers this activity as its listener, so every menu click lands
        // in onClick and is told apart by view id.
        mHome.setOnClickListener(this);
        mOpen = (ImageView) findViewById(R.id.iv_open);
        mOpen.setVisibility(View.GONE);
        mOpen.setOnClickListener(this);
        linearLayout = (LinearLayout) findViewById(R.id.ll_open_close);
        linearLayout.setOnClickListener(this);

        TextView mTHome = (TextView) findViewById(R.id.tv_home_tours);
        mTHome.setOnClickListener(this);
        TextView mSmallGroup = (TextView) findViewById(R.id.tv_small_group);
        mSmallGroup.setOnClickListener(this);
        TextView mPrivate = (TextView) findViewById(R.id.tv_private);
        mPrivate.setOnClickListener(this);
        TextView mTallorMy = (TextView) findViewById(R.id.tv_tallor_my);
        mTallorMy.setOnClickListener(this);
        TextView mEarlyBirdSaving = (TextView) findViewById(R.id.tv_early_bird_savings);
        mEarlyBirdSaving.setOnClickListener(this);

        LinearLayout mFaq = (LinearLayout) findViewById(R.id.ll_faqs);
        mFaq.setOnClickListener(this);
        LinearLayout mReviews = (LinearLayout) findViewById(R.id.ll_reviews);
        mReviews.setOnClickListener(this);
        LinearLayout mCustomerService = (LinearLayout) findViewById(R.id.ll_service);
        mCustomerService.setOnClickListener(this);
        LinearLayout mMyFavourite = (LinearLayout) findViewById(R.id.ll_my_favourite);
        mMyFavourite.setOnClickListener(this);
        LinearLayout mAboutUs = (LinearLayout) findViewById(R.id.ll_about_us);
        mAboutUs.setOnClickListener(this);
        ImageView mSetting = (ImageView) findViewById(R.id.iv_setting);
        mSetting.setOnClickListener(this);
        ImageView mCallUs = (ImageView) findViewById(R.id.iv_call_us);
        mCallUs.setOnClickListener(this);
        fl_content = (FrameLayout) findViewById(R.id.fl_content);
        fm = getFragmentManager();
        // Besides the drawer, this layout also hosts the call-us and ad panels added by showDialog
        // and showADV.
        drawerLayout = (DrawerLayout) findViewById(R.id.match_activity);

        // Must come last, because init uses fm, fl_content, mOpen and drawerLayout, all assigned
        // above.
        init();
    }

    private void init() {
        // The root page gets private = "p". It is not added to the back stack, so the back-stack
        // count is 0 while it is the only page, and onKeyDown takes that 0 as the cue to offer
        // quitting.
        Tour chinatour = new Tour();
        Bundle bundle = new Bundle();
        bundle.putString("private", "p");
        chinatour.setArguments(bundle);
        // Clears anything left in the container before the first page goes in.
        fl_content.removeAllViews();
        ft = fm.beginTransaction();
        ft.add(R.id.fl_content, chinatour);
        ft.commit();
        initRotate(mOpen);

        String content = ToolsMethod.get(this, "content", "false")
                ;
        String fristOpen = ToolsMethod.get(this, "frist", "false");
        // content is "true" only when the splash screen found the same ad list as on the last
        // launch. First launch: content "false", so the ad shows. Later launch with unchanged ads:
        // content "true" and frist "true", so no ad. Changed ads: content "false" again, so it
        // shows.
        if (content.equals("false")) {
            showADV();
        } else {
            if (fristOpen.equals("false")) {
                showADV();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The current top page; each case below uses it to avoid stacking a second page of the
        // type already showing.
        Fragment showFragment = fm.findFragmentById(R.id.fl_content);
        final Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.tv_home_tours:
            case R.id.iv_home:
                // A new page is built on every click but is added only when the top page is of
                // another type, otherwise it is dropped; the cases below follow the same pattern.
                Tour chinatour = new Tour();
                if (!(showFragment instanceof Tour)) {
                    addFragment(chinatour, "chinatour");
                }
                // Every menu case closes the drawer, whether or not a page was added.
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.iv_open:
                int currentHeight = 0;
                int end = 0;
                // Collapse when flag is false: animate from the panel's measured height, say 300,
                // down to 0 and set flag. Otherwise expand from 0 back to the measured height and
                // clear flag.
                if (flag == false) {
                    currentHeight = ToolsMethod.getMeasureHeight(linearLayout);
                    end = 0;
                    flag = true;
                    linearLayout.getMeasuredHeight();
                } else {
                    flag = false;
                    currentHeight = 0;
                    end = ToolsMethod.getMeasureHeight(linearLayout);
                }

                // Each frame writes the animated height into the panel's layout params and sets
                // them again, so the layout is redone at every step of the 600 ms run.
                ValueAnimator animator = ValueAnimator.ofInt(currentHeight, end);
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        layoutParams.height = (Integer) animator.getAnimatedValue();
                        linearLayout.setLayoutParams(layoutParams);
                    }
                });
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        layoutParams.height = (Integer) animator.getAnimatedValue();
                        linearLayout.setLayoutParams(layoutParams);
                    }
                });
                animator.setDuration(600);
                animator.start();
                break;
            case R.id.tv_small_group:
                SmallGroupPrivateDetail smallGroupPrivateDetail = new SmallGroupPrivateDetail();
                Bundle bundle1 = new Bundle();
                // Marks the page as the small-group variant and gives it the list URL stored by
                // the splash screen, or the default when none is stored.
                bundle1.putBoolean("isSG", true);
                bundle1.putString("list2", ToolsMethod.get(this, "sgList", "https://www.tourapp.example/inc/app/chinatours/page/details/?u=/group/"));
                smallGroupPrivateDetail.setArguments(bundle1);

                if (!(showFragment instanceof SmallGroupPrivateDetail)) {
                    addFragment(smallGroupPrivateDetail, "SmallGroupPrivateDetail");
                }
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.tv_private:
                Tour tourPrivate = new Tour();
                // When a Tour page is already on top, nothing is added; its scroll view is instead
                // scrolled down by the measured height of its rl_gone view.
                if (!(showFragment instanceof Tour)) {
                    addFragment(tourPrivate, "private");
                    bundle.putString("private", "private");
                    tourPrivate.setArguments(bundle);
                } else {
                    ((Tour) showFragment).sv.scrollTo(0, ToolsMethod.getMeasureHeight(((Tour) showFragment).rl_gone));
                }
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.tv_tallor_my:
                TailorMyTrip tailorMyTrip = new TailorMyTrip();
                if (!(showFragment instanceof TailorMyTrip)) {
                    addFragment(tailorMyTrip, "tailorMyTrip");
                }
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.tv_early_bird_savings:
                EarlyBird earlyBirdSavings = new EarlyBird();
                if (!(showFragment instanceof EarlyBird)) {
                    addFragment(earlyBirdSavings, "earlyBirdSavings");
                }
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.ll_faqs:
                FAQS faqs = new FAQS();
                if (!(showFragment instanceof FAQS)) {
                    addFragment(faqs, "faqs");
                }
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.ll_reviews:
                Reviews reviews = new Reviews();
                if (!(showFragment instanceof Reviews)) {
                    addFragment(reviews, "reviews");
                    // Only a Reviews page opened from this menu carries the addFragment marker in
                    // its arguments.
                    bundle.putString("addFragment", "addFragment");
                    reviews.setArguments(bundle);

                }
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.ll_service:
                Service service = new Service();
                if (!(showFragment instanceof Service)) {
                    addFragment(service, "service");
                }
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.ll_about_us:
                AboutUs aboutUs = new AboutUs();
                if (!(showFragment instanceof AboutUs)) {
                    addFragment(aboutUs, "aboutUs");
                }
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.ll_my_favourite:
                MyFavourite myFavourite = new MyFavourite();
                if (!(showFragment instanceof MyFavourite)) {
                    addFragment(myFavourite, "myFavourite");
                }
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.iv_setting:
                Setting setting = new Setting();
                if (!(showFragment instanceof Setting)) {
                    addFragment(setting, "setting");
                }
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.iv_call_us:
                // The panel is shown first, and callUs marks it open so Back can close it.
                showDialog();
                callUs = true;
                drawerLayout.closeDrawer(Gravity.START);
                break;

        }
    }

    /**
     * 显示dialog
     */
    private void showDialog() {
        // Inflates the call-us panel and lays it over the whole drawer layout, keeping it in view
        // so cancel and Back can remove it.
        view = View.inflate(this, R.layout.call_us, null);
        // A clickable panel takes the touches itself, so taps on it do not reach the views
        // underneath.
        view.setClickable(true);
        drawerLayout.addView(view);

        TextView us = (TextView) view.findViewById(R.id.tv_us);
        us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SIM operator code is read once for each prefix test. A match hands the
                // number to the dialer; no match only shows a short notice.
                if (getProvidersName(MainUi.this).startsWith("316") || getProvidersName(MainUi.this).startsWith("310")) {
                    // ACTION_VIEW with a tel: URI opens the dialer with the number filled in; it
                    // does not place the call.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:18005550100")));
                } else {
                    ToolsMethod.showShort(MainUi.this, "Sorry! The number you dialed is available in US & Canada." );
                }
            }
        });

        TextView uk = (TextView) view.findViewById(R.id.tv_uk);
        uk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getProvidersName(MainUi.this).startsWith("234")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:08085550100")));
                } else {
                    ToolsMethod.showShort(MainUi.this, "Sorry! The number you dialed is available in UK.");
                }
            }
        });

        TextView global = (TextView) view.findViewById(R.id.tv_global);
        global.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The global number is offered without any operator check.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:860000000000")));
            }
        });

        ImageView btn_ok = (ImageView) view.findViewById(R.id.iv_cancel);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears callUs so that a later Back goes back to normal page popping.
                callUs = false;
                drawerLayout.removeView(view);
            }
        });
    }

    /**
     * 显示广告
     */
    private void showADV() {
        // Marked as shown before parsing, so with unchanged ads init will not call this again on
        // later launches, even if this parse fails.
        ToolsMethod.set(this, "frist", "true");
        // The stored value must be a JSON array string. Its first element is the image URL. On
        // JSONException no ad overlay is added and nothing more is done.
        String advJSONArray = ToolsMethod.get(this, "adv", "https://www.tourapp.example/inc/app/chinaTours/public/adv/1.png");
        try {
            JSONArray adv = new JSONArray(advJSONArray);
            view = View.inflate(this, R.layout.show_adv, null);
            // Clickable so that touches on the ad do not pass through to the page underneath.
            view.setClickable(true);
            drawerLayout.addView(view);
            SimpleDraweeView iv_show_adv = (SimpleDraweeView) view.findViewById(R.id.iv_show_adv);
            iv_show_adv.setImageURI(Uri.parse(adv.getString(0)));


        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Reached only after a successful parse, because the catch returns; view then refers to
        // the ad panel.
        ImageView btn_ok = (ImageView) view.findViewById(R.id.iv_cancel);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callUs = false;
                drawerLayout.removeView(view);
            }
        });
    }

    /**
     * 碎片的添加
     */
    public void addFragment(Fragment fragment, String tag) {

        // Adds rather than replaces, so earlier pages stay underneath. Because the entry goes on
        // the back stack, one pop removes just this page and shows the one below.
        ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.add(R.id.fl_content, fragment, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * 动画
     */
    public void initRotate(View v) {
        // Turns the view 180 degrees about its own centre, which is half its width and half its
        // height.
        RotateAnimation ra = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(50); // 设置动画时间
        ra.setRepeatCount(0);
        ra.setFillAfter(true); // 这条东西很重要，保持ImageView在动画结束后不向前复原。
        v.startAnimation(ra);
    }

    /**
     * 返回操作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment showFragment = fm.findFragmentById(R.id.fl_content);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the Service page is in its early-bird state, Back moves its web view one step
            // back, clears that state and restores the title; no page is popped.
            if (showFragment instanceof Service && ((Service) showFragment).early_bird_saving == true) {
                ((Service) showFragment).mWebView.goBack();
                ((Service) showFragment).early_bird_saving = false;
                ((Service) showFragment).content.setText("Customer Service");
            } else if (showFragment instanceof SmallGroupPrivateDetail) {
                // Both views are looked up inside the page's own view tree; either may be absent,
                // hence the null checks below.
                MyWebView webView = (MyWebView) showFragment.getView().findViewById(R.id.webview);
                ImageView iv_favorite = (ImageView) showFragment.getView().findViewById(R.id.iv_favorite);
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    if (iv_favorite != null) {
                        // The favourite icon is hidden once the web view steps back from the page
                        // it was shown for.
                        iv_favorite.setVisibility(View.INVISIBLE);
                    }

                } else {
                    // The count is read before the immediate pop, so 0 means the stack was already
                    // empty.
                    int entryCount = getFragmentManager().getBackStackEntryCount();
                    // The immediate pop finishes before the next line, so findFragmentById returns
                    // the page that is now on top.
                    fm.popBackStackImmediate();
                    Fragment fragment = fm.findFragmentById(R.id.fl_content);
                    // A MyFavourite page that is shown again is told so through callFromMainUI.
                    if (fragment instanceof MyFavourite) {
                        ((MyFavourite) fragment).callFromMainUI();
                    }
                    // After 500 ms, if no back-stack entries remain, the root Tour page hides its
                    // back icon; the other branch does the same.
                    UiUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getFragmentManager().getBackStackEntryCount() == 0) {
                                hideback(fm.findFragmentById(R.id.fl_content));
                            }
                        }
                    }, 500);
                    // The page has already been popped at this point; an open call-us panel is
                    // also closed, and this press does not count toward quitting.
                    if (callUs == true) {
                        callUs = false;
                        drawerLayout.removeView(view);

                    } else if (entryCount == 0 && callUs == false) {
                        exitBy2Click();
                    }
                }
            } else {
                // popBackStack only queues the pop, so the count read next still includes the
                // entry being removed. With one page stacked, the count is 1 and no quit prompt
                // appears; on the next Back the count is 0 and exitBy2Click runs.
                fm.popBackStack();
                int entryCount = getFragmentManager().getBackStackEntryCount();
                UiUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getFragmentManager().getBackStackEntryCount() == 0) {
                            hideback(fm.findFragmentById(R.id.fl_content));
                        }
                    }
                }, 500);
                if (callUs == true) {
                    callUs = false;
                    drawerLayout.removeView(view);
                } else if (entryCount == 0 && callUs == false) {
                    exitBy2Click();
                }
            }
        }
        // Back is always handled here; other keys (volume and so on) go on to the system.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /*
     * 隐藏back
     */
    private void hideback(Fragment showFragment) {
        ((Tour) showFragment).iv_back.setVisibility(View.GONE);
        // Casts to Tour, the type init places at the root. The logo's left margin is set to the
        // dimens_5dp size and the params are set again so it takes effect.
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) ((Tour) showFragment).logo.getLayoutParams();
        linearParams.leftMargin = UiUtils.getDimen(R.dimen.dimens_5dp);
        ((Tour) showFragment).logo.setLayoutParams(linearParams);
    }
    /**
     * 获取运营商
     */
    public String getProvidersName(Context context) {
        // Falls back to the subscriber ID when the operator code is null or empty. Without either,
        // the result is empty.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator code is what the prefix tests in showDialog look at.
        String imsi = telephonyManager.getSimOperator();
        if (imsi == null || imsi.equals("")) {
            imsi = telephonyManager.getSubscriberId();
        }
        return imsi == null ? "" : imsi;

    }

    /**
     * 退出
     */
    private void exitBy2Click() {
        // Press at 10,000 ms: shows the toast and stamps the time. A press at 11,500 is 1,500 ms
        // later, within 2,000, so the activity finishes. A press at 12,500 instead is 2,500 ms
        // later, so the toast shows again and the time is restamped.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "Click twice to quit.", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }
}
