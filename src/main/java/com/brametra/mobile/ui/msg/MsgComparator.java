/*
 * Orders ShareMsg objects by send_time so that an ascending sort puts earlier messages first; each
 * time string is parsed with DateUtils.parseDateAuto.
 */
package com.brametra.mobile.ui.msg;

import android.text.TextUtils;

import com.brametra.sdk.device2.ShareMsg;

import org.app.base.log.LogManager;
import org.app.date.DateUtils;

import java.util.Comparator;
import java.util.Date;

/**
 * 内容 : 消息比较。
 */
public class MsgComparator implements Comparator
{
    @Override
    public int compare(Object obj1, Object obj2) {
        return compareSendTime((ShareMsg)obj1, (ShareMsg)obj2);
    }

    public int compareSendTime(ShareMsg msg1, ShareMsg msg2)
    {
        // A null message or an empty send_time on either side makes the pair compare as equal (0).
        int result = 0;

        //处理异常数据
        if((msg1 == null) || TextUtils.isEmpty(msg1.send_time)) return result;
        if((msg2 == null) || TextUtils.isEmpty(msg2.send_time)) return result;

        // The result starts at -1, so when either time fails to parse, the failure is logged and
        // msg1 is ordered before msg2.
        result = -1;
        try {
            Date date_1 = DateUtils.parseDateAuto(msg1.send_time);
            Date date_2 = DateUtils.parseDateAuto(msg2.send_time);
            if (date_1.getTime() > date_2.getTime()) result = 1;
            else if(date_1.getTime() == date_2.getTime()) result = 0;
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("MsgComparator", e);
        }

        return result;
    }
}
