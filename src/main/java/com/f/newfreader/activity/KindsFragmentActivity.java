/*
 * Hosts one screen built from a fragment whose simple class name arrives in the "fgname" extra,
 * and handles third-party sign-in through ShareSDK. The starting fragment replaces the content
 * frame; later ones are stacked on top by switchContent, and currentf tracks the fragment on
 * screen so back presses, activity results and sign-in results reach the right one. ShareSDK
 * callbacks only post messages; handleMessage runs on the handler's looper, stores the platform's
 * user data in UserManager and, if a LoginFragment is showing, passes it on to that fragment.
 */
package com.f.newfreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.f.newfreader.R;
import com.f.newfreader.fragment.LoginFragment;
import com.f.newfreader.fragment.LosepassSuccessFragment;
import com.f.newfreader.fragment.RegisterSuccessFragment;
import com.f.newfreader.fragment.UserDataFragment;
import com.f.newfreader.utils.UserManager;
import com.f.newfreader.utils.Util;

import java.util.HashMap;

public class KindsFragmentActivity extends ActivityBase implements
        PlatformActionListener, Handler.Callback {
    /**
     * Set by getFragment, switchContent and the back-stack listener; all type checks in this class
     * read it.
     */
    private Fragment currentf;
    public String Token;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kindsfragmentactivity);

        // The extra is a simple class name; getFragment resolves it inside the
        // com.f.newfreader.fragment package.
        String name = getIntent().getStringExtra("fgname");
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, getFragment(name)).commit();
        // Without this, currentf would still name a fragment that a pop has removed.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                currentf = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        });

        // Created in onCreate, so messages are handled on the main looper, whatever thread the
        // ShareSDK callbacks come from.
        handler = new Handler(this);
    }

    public void switchContent(Fragment fg) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.add(R.id.content_frame, fg);
        transaction.addToBackStack(fg.getClass().getSimpleName());
        transaction.commit();
        // currentf names the fragment added last; after a pop the back-stack listener names the one shown.
        currentf = fg;
    }

    /**
     * Only a showing UserDataFragment gets the result forwarded; other fragments never see it
     * here.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentf!=null&&currentf instanceof UserDataFragment) {
            currentf.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the fragment by reflection with its no-argument constructor; on any exception the
     * stack trace is printed and null is returned.
     */
    private Fragment getFragment(String name) {
        String classname = "com.f.newfreader.fragment." + name;
        Class<?> c = null;
        Fragment fragment = null;
        try {
            c = Class.forName(classname);
            fragment = (Fragment) c.newInstance();
            currentf = fragment;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }

    /**
     * With entries on the back stack, the two success fragments go through the default handling,
     * and any other fragment is popped. With an empty stack, a UserDataFragment closes the
     * activity with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {// 大于
            if (currentf != null && currentf instanceof RegisterSuccessFragment) {

                super.onBackPressed();
            } else if (currentf != null && currentf instanceof LosepassSuccessFragment) {

                super.onBackPressed();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        } else if (currentf != null && currentf instanceof UserDataFragment) {
            setResult(RESULT_OK);
            finish();
        } else {

            super.onBackPressed();
        }
    }

    /**
     * Every close, including those from onBackPressed, plays the slide-out-right exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.animnull, R.anim.slide_out_right1);// 切换关闭

    }

    /**
     * Codes for the handler messages; the listener callbacks map onto them one to one.
     */
    private static final int MSG_AUTH_CANCEL = 2;
    private static final int MSG_AUTH_ERROR = 3;
    private static final int MSG_AUTH_COMPLETE = 4;

    /**
     * Only action value 8 is handled. The platform name and the returned map travel in msg.obj as
     * a two-element array.
     */
    @Override
    public void onComplete(Platform platform, int action,
                           HashMap<String, Object> hashmap) {
        if (action == 8) {
            Message msg = new Message();
            msg.what = MSG_AUTH_COMPLETE;
            msg.obj = new Object[]{platform.getName(), hashmap};
            handler.sendMessage(msg);
        }
    }

    /**
     * The stack trace is printed for every action, but a message is posted only for action 8.
     */
    @Override
    public void onError(Platform platform, int action, Throwable thowable) {
        if (action == 8) {
            handler.sendEmptyMessage(MSG_AUTH_ERROR);
        }
        thowable.printStackTrace();
    }

    @Override
    public void onCancel(Platform platform, int action) {
        if (action == 8) {
            handler.sendEmptyMessage(MSG_AUTH_CANCEL);
        }
    }

    /**
     * Returns false, so the Handler's own handleMessage still runs after this callback.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_AUTH_CANCEL: {
                // 取消授权
                Toast.makeText(this, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
            }
            break;
            case MSG_AUTH_ERROR: {
                // 授权失败
                Toast.makeText(this, R.string.auth_error, Toast.LENGTH_SHORT).show();
            }
            break;
            case MSG_AUTH_COMPLETE: {
                // 授权成功
                Toast.makeText(this, R.string.auth_complete, Toast.LENGTH_SHORT).show();
                Object[] objs = (Object[]) msg.obj;
                String platformName = (String) objs[0];
                Platform platform = ShareSDK.getPlatform(platformName);
                // 获取用户资料
                String token = platform.getDb().getToken();
                String loginName = platform.getDb().getUserId();
                String nick = Util.ChangeCode(platform.getDb().getUserName().trim());

                String iconUrl = platform.getDb().getUserIcon();
                UserManager.setOtherIconUrl(this, iconUrl);
                UserManager.setOtherLoginName(this, loginName);
                UserManager.setOtherNick(this, nick);
                UserManager.setOtherToken(this, token);

                // If another fragment is showing, the data is only stored and no login call is
                // made.
                if (currentf instanceof LoginFragment) {
                    ((LoginFragment) currentf).OtherLogin(token, loginName,
                            nick, iconUrl);
                }
            }
            break;
        }
        return false;
    }


}
