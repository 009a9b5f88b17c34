/*
 * Checks the server periodically for a new version of the startup pictures and downloads them.
 * start replaces the shared static Timer and schedules a PicSyncTask that first runs after one
 * minute and then every twelve hours. Each run asks ServerPictureBiz for the picture config
 * through a callback and compares its version with the stored one. On a new version it splits the
 * event and ad URL lists into aligned URL and file-name arrays, downloads them with
 * PictureDownloader, and only then stores the new config JSON and version in AppSettings.
 */
package com.brametra.mobile.service;

import android.text.TextUtils;

import com.brametra.mobile.AppSettings;
import com.brametra.mobile.biz2.ServerPictureBiz;
import com.brametra.mobile.common.download.PictureDownloader;
import com.brametra.sdk.device2.EventAdConfig;

import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description:登录启动图片同步类
 * 
 */
public class LoginPicSyncTask
{

    /** 各实例共用一个定时器, 每次登录成功重新开始 */
    private static Timer timer;
    /**
     * Passed into each PicSyncTask as its own TAG.
     */
    private final String TAG = "SyncLoginPicTask";
    /**
     * 12 hours: 1000 * 3600 * 12 = 43,200,000 ms, which still fits in an int.
     */
    final int PERIOD = 1000 * 3600 * 12;
    /**
     * The first check runs 60,000 ms (one minute) after start.
     */
    final int DELAY = 1000 * 60;
    
    /**
     * Each call schedules on a fresh Timer and cancels the one of an earlier call.
     */
    public void start(String keyStore)
    {
        if (timer != null)
        {
            timer.cancel();
        }
        timer = new Timer();
        // A Timer with a period gives fixed-delay runs, so a slow run pushes the following one
        // back rather than overlapping it.
        timer.schedule(new PicSyncTask(keyStore, TAG), DELAY, PERIOD);
        LogManager.debug(TAG, "exec() 启动定时下载启动图片任务 ");
    }

    /**
     * Non-static inner class: each task keeps its own source key, and the URL and name arrays it
     * fills during a run.
     */
    class PicSyncTask extends TimerTask
    {
        public PicSyncTask(String keyStore,String tag)
        {
            // Inside this class TAG is the task's own field, which shadows the outer final TAG, so
            // this sets the inner field.
            TAG = tag;
            source = keyStore;
        }

        public String TAG = "";
        public String source = "";
        public String pic_urls[];
        public String pic_names[];
        private ServerPictureBiz.Callback listener = new ServerPictureBiz.Callback()
        {
            @Override
            public void onSuccess(Object obj)
            {
            	// The callback object is cast to EventAdConfig; any other type would throw
            	// ClassCastException here.
            	EventAdConfig config = (EventAdConfig) obj;
                if (config == null)
                {
                    return;
                }
                syncNewPics(config);
            }

            @Override
            public void onError(Object errInfo)
            {
                LogManager.error("SyncPicTask", "onFail() 查询启动图片信息异常" + errInfo);
            }
        };

        @Override
        public void run()
        {
            // Runs on the Timer thread; the outcome is handled by listener, either onSuccess
            // (syncNewPics) or onError (log only).
            ServerPictureBiz.getPictureVersion(source, listener);
        }

        /**
         * 如果发现新版的启动图片，开始下载动作
         */
        private void syncNewPics(EventAdConfig config)
        {

            // A version counts as new unless a stored version exists, is non-empty and equals
            // config.ver. Stored "" gives a download; stored "5" with server "5" skips; "5" with
            // "6" downloads.
            boolean is_new_ver = true;
            String local_version = AppSettings.getStartupPicVer("");
            if (local_version != null && !local_version.equals(""))
            {
                if (local_version.equals(config.ver))
                {
                    is_new_ver = false;
                }
            }

            LogManager.debug("SyncPicTask", "sync_pic_new() 是否有新版本的图片=" + is_new_ver + ", local_version=" + local_version + ", version=" + config.ver);

            if (!is_new_ver)
            {
                return;
            }
            // 收集所有需要下载的图片信息
            collectPicInfo(config.getEventUrls(), config.getAdUrls());
            PictureDownloader dm = new PictureDownloader(config.server_host, pic_urls, pic_names);
            boolean isDownloadSucc = dm.downloadAll();// 下载所有图片

            LogManager.debug("SyncPicTask", "pic_urls.length=" + pic_urls.length + ", isDownloadSucc=" + isDownloadSucc);
            // Saves when there was nothing to download or every download succeeded. On a failed
            // download the stored version stays old, so the next run tries again.
            if (pic_urls.length == 0 || isDownloadSucc)
            {
                // 如果全部成功，则保存相关信息
                LogManager.debug("SyncPicTask", "图片下载成功 isDownloadSucc=" + isDownloadSucc);
                // The JSON is written before the version, so the version marker only changes after
                // the config it describes has been saved.
                AppSettings.setStartupPicJson("", config.toJson().toString());
                AppSettings.setStartupPicVer("", config.ver);
            }
        }

        private void collectPicInfo(String event_pic_url, String ad_pic_urls)
        {
            LogManager.debug("SyncPicTask", "getPicInfo_new2() 解析获取图片地址和名称信息:event_pic_url=" + event_pic_url + ", ad_pic_urls=" + ad_pic_urls);

            List<String> urls = new ArrayList<String>();
            List<String> names = new ArrayList<String>();

            // 从协议数据中分析出图片的url
            if (!TextUtils.isEmpty(event_pic_url))
            {
                // String.split drops trailing empty strings, but an inner empty entry such as the
                // one in "a;;b" is kept as an empty URL.
                String[] temp_pic_urls = event_pic_url.split(";");
                for (int i = 0; i < temp_pic_urls.length; i++)
                {
                    String url = temp_pic_urls[i];
                    urls.add(url);
                    String name = "";
                    int index = url.lastIndexOf("/");
                    if (index > -1)
                    {
                        name = url.substring(index + 1);// 获取图片的名字
                    }
                    names.add(name);
                }
            }

            if (!TextUtils.isEmpty(ad_pic_urls))
            {
                String[] temp_pic_urls = ad_pic_urls.split(";");
                for (int i = 0; i < temp_pic_urls.length; i++)
                {
                    String url = temp_pic_urls[i];
                    urls.add(url);
                    String name = "";
                    int index = url.lastIndexOf("/");
                    if (index > -1)
                    {
                        name = url.substring(index + 1);// 获取图片的名字
                    }
                    names.add(name);
                }
            }
            
            pic_urls = toStringArray(urls);
            pic_names = toStringArray(names);
        }

        /**
         * Always returns an array: null or empty input gives a zero-length array, so callers can
         * read .length without a null check.
         */
        public String[] toStringArray(List<String> src)
        {
            String result[] = null;
            if (src == null || src.size() == 0)
            {
                LogManager.error("SyncPicTask", "listToStringAr() 输入的列表为空!");
                result = new String[0];
            }
            else
            {
                int len = src.size();
                result = new String[len];
                for (int i = 0; i < len; i++)
                {
                    result[i] = src.get(i);
                }
            }
            return result;
        }
    }
}
