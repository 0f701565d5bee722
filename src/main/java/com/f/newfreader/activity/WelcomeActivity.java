/*
 * Decides at start-up whether to show a swipeable four-page guide or go straight to the logo
 * screen, then tries a background login before opening MainActivity. The guided flag is read
 * through UserManager, keyed by this class name, and only the button on the last guide page sets
 * it before switching to the logo layout. On the logo path, account-and-password login is tried
 * first, falling back to a stored third-party token. Every branch waits two seconds and then opens
 * MainActivity and finishes: request success, request failure, no network, or no stored
 * credentials.
 */
package com.f.newfreader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.f.newfreader.R;
import com.f.newfreader.utils.JsonParser;
import com.f.newfreader.utils.QuickParams;
import com.f.newfreader.utils.SystemExit;
import com.f.newfreader.utils.UserLocationManager;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

import rmkj.lib.utils.RMDeviceUtils;

public class WelcomeActivity extends Activity {
    /**
     * Set once the last guide page's button has started its slide-up, so reselecting that page
     * doesn't replay it. Cleared when the pager destroys that page, because the rebuilt page gets
     * a new button at its original place.
     */
    private boolean isShow;
    /**
     * Button on the last guide page, created in instantiateItem and replaced each time that page
     * is rebuilt. It is null until the pager first builds that page.
     */
    private Button animibtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemExit.addActivity(this);
        // The flag is keyed by this class's name, and it is set only by the button on the last
        // guide page.
        if (UserManager.activityIsGuided(this, this.getClass().getName())) {

            startLogo();

        } else {

            startGuide();
        }

    }

    private void startLogo() {
        setContentView(R.layout.activity_wel);
        // tryLog works asynchronously, so the logo layout stays on screen for at least the
        // two-second delay before MainActivity opens.
        tryLog();

    }

    private void startGuide() {
        // Inflated with a null parent because the whole inflated tree becomes the content view
        // itself.
        View guide = LayoutInflater.from(this).inflate(R.layout.activity_guide, null);
        ViewPager viewPager = (ViewPager) guide.findViewById(R.id.guidepager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Index 3 is the last of the four drawables in GuideAdapter. isShow keeps the
                // slide from starting again while the same button has already been moved.
                if (position == 3 && !isShow) {
                    // Slides only vertically, upward by 140 dp converted to pixels through
                    // Util.dpToPx; the x values stay at 0.
                    Animation animation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,
                            -Util.dpToPx(
                                    WelcomeActivity.this, 140));

                    animation.setFillAfter(true);//设置保持动画的结果
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());//设置插补器
                    animation.setDuration(500);//动画时间
                    animation.setFillEnabled(true); // 使其可以控件生效
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // With fill-after, the button is only drawn shifted while its real
                            // bounds stay where layout put them, so taps would still land at the
                            // old spot. Clearing the animation and laying the button out 140 dp
                            // higher moves the clickable area to where it appears.
                            animibtn.clearAnimation();
                            int top = animibtn.getTop() - Util
                                    .dpToPx(WelcomeActivity.this, 140);
                            animibtn.layout(animibtn.getLeft(), top, animibtn.getRight(), top
                                    + animibtn.getHeight());
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // The button exists only once the last page has been instantiated. If it is
                    // still null, the animation is skipped and isShow stays false, so a later
                    // selection of that page can retry.
                    if (animibtn != null) {
                        animibtn.startAnimation(animation);
                        isShow = true;
                    }
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(new GuideAdapter());
        setContentView(guide);

    }

    private class GuideAdapter extends PagerAdapter {
        /**
         * Four pages. The last index here must stay in step with the literal 3 used in
         * onPageSelected and destroyItem.
         */
        private int[] drawable = new int[]{R.drawable.guide1, R.drawable.guide2, R.drawable.guide3, R.drawable.guide4};

        @Override
        public int getCount() {
            return drawable.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the added view itself as the page key, so an identity
            // comparison is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            Context context = viewGroup.getContext();
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(drawable[position]);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            View currentview = null;
            // Only the last page wraps its image in a RelativeLayout with a bottom-centred button.
            // The other pages are a bare ImageView stretched with FIT_XY.
            if (position == getCount() - 1) {
                RelativeLayout view = new RelativeLayout(context);


                view.addView(imageView, new QuickParams.RL().fill());
                animibtn = new Button(context);
                animibtn.setBackgroundResource(R.drawable.guidebutton);
                RelativeLayout.LayoutParams params = new QuickParams.RL().wrap();

                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                view.addView(animibtn, params);
                view.bringChildToFront(animibtn);
                currentview = view;

                animibtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The flag is saved before switching, so the next launch goes straight to
                        // the logo path. startLogo swaps the pager for the logo layout in this
                        // same activity and begins the login attempt.
                        UserManager.setIsGuided(WelcomeActivity.this, WelcomeActivity.this.getClass().getName());
                        startLogo();
                    }
                });


            } else {
                currentview = imageView;
            }

            ((ViewPager) viewGroup).addView(currentview, 0);

            return currentview;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Dropping the last page discards its button, so the slide-up must run again on the
            // fresh button built next time.
            if (position == 3) {
                isShow = false;
            }

            ((ViewPager) container).removeView((View) object);
        }
    }

    /**
     * Fallback used when no account and password are stored. It logs in with the saved third-party
     * token and login name, also sending nick and avatar URL. Without both token and login name,
     * or without network, it just waits two seconds and opens MainActivity. A successful or failed
     * request ends the same way.
     */
    private void tryOtherLogin() {

        final String token = UserManager.getOtherToken(this);
        final String loginName = UserManager.getOtherLoginName(this);
        final String nick = UserManager.getOtherNick(this);
        final String iconUrl = UserManager.getOtherIconUrl(this);

        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(loginName)) {
            Map<String, Object> locationmap = UserLocationManager.getLocation(this);
            // Missing coordinates are sent as 0. For example, a map without either key gives null
            // for both, which TextUtils.isEmpty treats as empty, producing lon=0&lat=0.
            String lon = (String) locationmap.get("Lontitude");
            String lat = (String) locationmap.get("Latitude");
            if (TextUtils.isEmpty(lon)) {
                lon = "0";
            }
            if (TextUtils.isEmpty(lat)) {
                lat = "0";
            }


            if (Util.isNetworkAvailable(this)) {
                // Only the avatar URL goes through Util.ChangeCode here. Login name, nick and
                // token are concatenated into the query as they are.
                final String url = com.f.newfreader.utils.Urls.host + "otherLogin.do?loginName=" + loginName + "&avatar=" + Util.ChangeCode(iconUrl) + "&nickName=" + nick + "&otherLoginCode=" + token + "&deviceID=" + RMDeviceUtils.getDeviceUniqueString(this) + "&deviceOS="
                        + "android" +
                        "&lon=" + lon + "&lat=" + lat;

                HttpUtils httpUtils = new HttpUtils();
                httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> stringResponseInfo) {
                        // The reply is handed to JsonParser.prepareLogin before the delay. The
                        // same two-second wait as on failure then follows.
                        JsonParser.prepareLogin(stringResponseInfo.result);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                goBookShelf();
                            }
                        }, 2000);

                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                goBookShelf();
                            }
                        }, 2000);
                    }
                });
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        goBookShelf();
                    }
                }, 2000);
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    goBookShelf();
                }
            }, 2000);
        }
    }

    /**
     * Primary login from the stored account and password, both passed through Util.ChangeCode in
     * the query. If either is empty, control moves to tryOtherLogin instead. Whatever the outcome,
     * MainActivity opens after a two-second delay.
     */
    private void tryLog() {
        String userAccount = UserManager.getAccount(this);

        String userPwd = UserManager.getPassword(this

        );

        if (!TextUtils.isEmpty(userAccount) && !TextUtils.isEmpty(userPwd)) {


            Map<String, Object> locationmap = UserLocationManager.getLocation(this);
            String lon = (String) locationmap.get("Lontitude");
            String lat = (String) locationmap.get("Latitude");
            if (TextUtils.isEmpty(lon)) {
                lon = "0";
            }
            if (TextUtils.isEmpty(lat)) {
                lat = "0";
            }


            // Without network, no request is sent, but the screen still waits two seconds like the
            // other branches.
            if (Util.isNetworkAvailable(this)) {
                String url = com.f.newfreader.utils.Urls.host + "login.do?loginName=" + Util.ChangeCode(userAccount) + "&passWord=" + Util.ChangeCode(userPwd) + "&deviceID=" + RMDeviceUtils.getDeviceUniqueString(this
                ) + "&deviceOS="
                        + "android" +
                        "&lon=" + lon + "&lat=" + lat;

                HttpUtils httpUtils = new HttpUtils();
                httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> stringResponseInfo) {
                        JsonParser.prepareLogin(stringResponseInfo.result);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                goBookShelf();
                            }
                        }, 2000);

                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                goBookShelf();
                            }
                        }, 2000);
                    }
                });
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        goBookShelf();
                    }
                }, 2000);
            }

        } else {
            tryOtherLogin();
        }
    }


    /**
     * Finishing after starting MainActivity means Back from there does not return to the guide or
     * logo screen.
     */
    private void goBookShelf() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
