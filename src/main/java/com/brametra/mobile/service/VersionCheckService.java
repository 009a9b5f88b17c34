/*
 * Checks the server for a newer version in a loop driven by messages on one Handler. Every start
 * posts message 1001, which polls once a second until AppConfig reports its URLs ready and then
 * calls ServerVersionBiz.syncServerData with the handler. Message 0 carries a result string that
 * is broadcast as server_version_info, after which the next check is scheduled; message 3
 * schedules a retry while the network is up. onDestroy sets destroyed and clears the queue to end
 * the loop.
 */
package com.brametra.mobile.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.brametra.logging.LogSettings;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.biz2.ServerVersionBiz;
import com.brametra.sdk.api.AppConfig;

import org.app.base.log.LogManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 版本升级检查服务
 * */
public class VersionCheckService extends Service {
    /**
     * Counters used only in debug logs: polls spent waiting for URL initialisation and requests
     * sent.
     */
    private int configWaitSeconds = 0;
    private int requestVersionSeconds = 0;
    // 返回请求的次数重试
    private int checkRetryCount = 0;
    // 服务已销毁后不再处理消息
    private boolean destroyed = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg){
            // Drops any message that still arrives after onDestroy set the flag.
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case 0: {
                    String result = (String) msg.obj;

                    // a)广播检测结果
                    sendVersionInfo(result);

                    break;
                }
                case 3: {
                    if( ! AppRuntime.getInstance().isNetworkConnected() ){ // 网络异常，不再检测
                        LogManager.error("VersionCheckService", "handleMessage() 当前网络连接异常, 不再继续检查版本。");
                    }else{
                        // 5秒后重试，最多重试4次
                        if( ++checkRetryCount < 5 )
                            handler.sendEmptyMessageDelayed(1001, 5*1000);
                    }
                    break;
                }
                case 1001:{

                    // 3、检测跟新版本
                    if( AppConfig.isInitUrLComplete() ) {// a)接口地址对象初始化完毕， 建立向服务器检测更新的请求
                        ServerVersionBiz.syncServerData(handler); // f)检测服务器版本升级信息
                        LogManager.debug("VersionCheckService", "get server config ok, seconds (request_version)=" + (++requestVersionSeconds));
                    } else {
                        // a)进行重复请求版本更新接口操作，并设定时间为1秒
                        handler.sendEmptyMessageDelayed(1001, 1000);
                        LogManager.debug("VersionCheckService", "get server config increase seconds (request_time)=" + (++configWaitSeconds));
                    }
                    break;
                }
            }
        }

        ;
    };

    public void onCreate() {
        super.onCreate();
        LogManager.debug("VersionCheckService", "onCreat()......");
        SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        LogManager.debug("VersionCheckService", "onCreat()......" + sdf.format(new Date()));
    }

    @Override
    public void onDestroy() { //程序销毁时
        LogManager.debug("VersionCheckService", "onDestroy()......");
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) { //程序启动时
        super.onStart(intent, startId);
        LogManager.debug("VersionCheckService", "onStart() , startID = " + startId + ", intent :"
                + intent);

        // a)发送获取版本升级的msg
        handler.removeMessages(1001);
        handler.sendEmptyMessage(1001);
    }

    @Override
    public IBinder onBind(Intent arg0) {

        return null;
    }

    // b)发送更新信息展示的广播
    private void sendVersionInfo(String result){
        LogManager.debug("VersionCheckService", "sendBroadcast() content=" + result);
        Intent intent = new Intent("server_version_info");
        intent.putExtra("new_ver_info", result);
        sendBroadcast(intent);

        // 检测到结果之后重置重试次数
        checkRetryCount = 0;
        handler.sendEmptyMessageDelayed(1001, LogSettings.cleanupIntervalMs);
    }
}
