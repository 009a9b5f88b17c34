/*
 * Shows a waiting screen that logs a saved account back in and then routes to the main screen or
 * the login screen. onCreate checks the Intent extras, starts the loading animation and registers
 * LoginResultReceiver, then calls startLogin after 3000 ms. The receiver turns the result
 * broadcast into a Message for the handler. The handler delays navigation so that at least 3000 ms
 * pass after startLogin. onDestroy cancels anything still queued and undoes the registration.
 */
package com.brametra.mobile.ui.newmain;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.service.ServiceActions;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.helper.TitleBar;

import org.app.base.log.LogManager;

/**
 * 重新登录页面
 */
public class ReLoginActivity extends Activity {

	private ImageView loadingView;
	private LoginResultReceiver receiver;
	private long loginStartTime;

    /**
     * Created while the activity object is constructed, so it is bound to the main thread's
     * Looper; what 0 is sent by LoginResultReceiver for a successful login and 1 for a failed one.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 0:
                // Keeps at least 3000 ms between startLogin and leaving: a result 1200 ms after
                // loginStartTime waits 1800 ms more, while one after 4000 ms gives -1000 and
                // leaves at once.
                long delayTime1 = 3000L - (System.currentTimeMillis() - loginStartTime);
                if(delayTime1 > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Success opens MainActivity with isLogin set to true, and finish()
                            // keeps this screen from being returned to.
                            Intent intent = new Intent(ReLoginActivity.this, MainActivity.class);
                            intent.putExtra("isLogin", true);
                            startActivity(intent);
                            finish();
                        }
                    }, delayTime1);
                } else {
                    Intent intent = new Intent(ReLoginActivity.this, MainActivity.class);
                    intent.putExtra("isLogin", true);
                    startActivity(intent);
                    finish();
                }
    			break;
    		case 1:
                final long delayTime2 = 3000L - (System.currentTimeMillis() - loginStartTime);
                if(delayTime2 > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Failure shows a toast and sends the user to LoginActivity to enter
                            // credentials again.
                            Toast.makeText(ReLoginActivity.this, "账号验证失败，请重新登录", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(ReLoginActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, delayTime2);
                } else {
                    Toast.makeText(ReLoginActivity.this, "账号验证失败，请重新登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(ReLoginActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
    		}
    	}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitleBar.prepareWindow(this);
        setContentView(R.layout.activity_relogin);
        final Intent intent = getIntent();
        if(intent == null) {
        	Toast.makeText(ReLoginActivity.this, "未能获取到数据", Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }
        String tip1 = intent.getStringExtra("tip1");
        String tip2 = intent.getStringExtra("tip2");
        final String mobile = intent.getStringExtra("mobile");
        final String password = intent.getStringExtra("password");
        // Both values must be non-empty. start already checks this, but the screen can also be
        // started by other Intents.
        if(TextUtils.isEmpty(mobile) || TextUtils.isEmpty(password)) {
        	Toast.makeText(ReLoginActivity.this, "未能获取到数据", Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }
        // The loading ImageView's drawable must be an AnimationDrawable, or this cast throws.
        loadingView = (ImageView)findViewById(R.id.iv_loading);
        AnimationDrawable loadingAnim = (AnimationDrawable)loadingView.getDrawable();
        loadingAnim.start();
        TextView tip1View = (TextView)findViewById(R.id.tv_tip_1);
        tip1View.setText(tip1);
        TextView tip2View = (TextView)findViewById(R.id.tv_tip_2);
        tip2View.setText(tip2);
        
        // Registered before the login is sent so the result cannot arrive unheard; only senders
        // holding ServiceActions.BROADCAST_PERMISSION can reach it.
        receiver = new LoginResultReceiver();
	    IntentFilter filter = new IntentFilter();
        filter.addAction(ServiceActions.ACTION_LOGIN_RESULT);
        registerReceiver(receiver, filter, ServiceActions.BROADCAST_PERMISSION, null);

        // The login is sent 3000 ms after the screen appears; onDestroy removes this runnable if
        // the activity closes first.
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startLogin(mobile, password);
			}
		}, 3000L);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Drops the pending startLogin and any delayed navigation runnable, so nothing opens
    	// another screen after this one is destroyed.
    	handler.removeCallbacksAndMessages(null);
    	// the view and receiver are only set up when the intent carried login data
    	if(loadingView != null) {
    		AnimationDrawable loadingAnim = (AnimationDrawable)loadingView.getDrawable();
    		loadingAnim.stop();
    	}
    	if(receiver != null) {
    		unregisterReceiver(receiver);
    	}
    }
    
    /**
     * Empty override swallows the back key; the screen leaves only through the login result or an
     * early finish in onCreate.
     */
    @Override
    public void onBackPressed() {
    }
    
    private void startLogin(String mobile, String password) {
    	// The handler measures its remaining wait from this timestamp.
    	loginStartTime = System.currentTimeMillis();
        AccountInfo info = new AccountInfo();
        info.mobile = mobile;
        info.password = password;
        // Both flags are set to 1 before UserManager.sendLoginBroadcast sends the account; the
        // activity then waits for an ACTION_LOGIN_RESULT broadcast.
        info.auto_login = 1;
        info.rempsw = 1;
    	UserManager.sendLoginBroadcast(this, info);
    }
    
    /**
     * 打开重新登录页面
     */
    public static void start(Context ctx, String tip1, String tip2, String mobile, String password) {
    	// Refuses to open without credentials; the log records the mobile and only whether the
    	// password is empty, never its value.
    	if(TextUtils.isEmpty(mobile) || TextUtils.isEmpty(password)) {
    		LogManager.error("ReLoginActivity", "startReLogin()" + " mobile=" + mobile + ", password empty=" + TextUtils.isEmpty(password));
    		return;
    	}
        Intent intent = new Intent(ctx, ReLoginActivity.class);
        intent.putExtra("tip1", tip1);
        intent.putExtra("tip2", tip2);
        intent.putExtra("mobile", mobile);
        intent.putExtra("password", password);
        // FLAG_ACTIVITY_NEW_TASK lets ctx be a Context that is not an Activity, such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
    
    private class LoginResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if(action.equals(ServiceActions.ACTION_LOGIN_RESULT)) {
	            // A missing EXTRA_SUCCESS counts as a failure.
	            Boolean success = intent.getBooleanExtra(ServiceActions.EXTRA_SUCCESS, false);
	            String msg = intent.getStringExtra(ServiceActions.EXTRA_MESSAGE);
                Message m = Message.obtain();
                // A null message is stored as "".
                m.obj = msg == null ? "" : msg;
                if(success) {
                    m.what = 0;
                } else {
                    m.what = 1;
                }
                handler.sendMessage(m);
	        }
		}
    }
}
