/*
 * Keeps a process-wide set of active tip types, saves it to SharedPreferences and reports changes
 * to one TipListener. init must run on the main thread before showTip or cleanTip act. It loads
 * the saved set and replays onTipShown for each tip. Disabled types are held only in memory and
 * block showTip. Every public method except setListener checks that it runs on the main thread.
 */
package com.brametra.mobile.ui.newmain;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brametra.mobile.ui.newmain.version.IntParser;
import com.brametra.sdk.helper.ThreadUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 提示中心
 */
public class TipCenter {

    private Context context;

    /**
     * Held only in memory, so a new process starts with no tip type disabled.
     */
    private Set<Integer> disabledTips = new HashSet<>();

    private TipListener listener;

    /**
     * Mirrors the stored string; init replaces it with what loadTips reads.
     */
    private Set<Integer> activeTips = new HashSet<>();

    private TipCenter() {
    }

    /**
     * Holder idiom: the instance is created when TipCenterHolder is first loaded, which happens on
     * the first call here.
     */
    public static TipCenter getInstance() {
        return TipCenterHolder.instance;
    }

    public void init(Context ctx, TipListener l) {
        ThreadUtil.checkMainThread("init");
        // Keeps the application context so the singleton does not hold the caller's activity
        // alive.
        this.context = ctx.getApplicationContext();
        this.listener = l;
        this.activeTips = loadTips();

        if((activeTips.size() > 0) && (listener != null)) {
            for(Integer tipType : activeTips) {
                listener.onTipShown(tipType);
            }
        }
    }

    /**
     * Ready only after init; until then showTip, cleanTip and cleanAllTips return without effect.
     */
    private boolean isReady() {
        return (context != null);
    }

    public void enableTip(int tipType) {
        ThreadUtil.checkMainThread("enableTip");
        if(disabledTips.contains(tipType)) {
            disabledTips.remove(tipType);
        }
    }

    public void disableTip(int tipType) {
        ThreadUtil.checkMainThread("disableTip");
        disabledTips.add(tipType);
    }

    public void showTip(int tipType) {
        ThreadUtil.checkMainThread("showTip");
        if(!isReady()) {
            return;
        }
        // A tip is added only if it is neither disabled nor already active, so the listener hears
        // onTipShown once for each tip until it is cleared.
        if(!disabledTips.contains(tipType)) {
            if(!activeTips.contains(tipType)) {
                activeTips.add(tipType);
                saveTips(activeTips);
                if(listener != null) {
                    listener.onTipShown(tipType);
                }
            }
        }
    }

    /**
     * 清除一个提示
     *
     * @param tipType 提示类型
     */
    public void cleanTip(int tipType) {
        ThreadUtil.checkMainThread("cleanTip");
        if(!isReady()) {
            return;
        }
        if(activeTips.contains(tipType)) {
            activeTips.remove(tipType);
            saveTips(activeTips);
            if(listener != null) {
                listener.onTipCleared(tipType);
            }
        }
    }

    public void cleanAllTips() {
        ThreadUtil.checkMainThread("cleanAllTips");
        if(!isReady()) {
            return;
        }
        // Each active tip is reported before the set is emptied, and then the empty set is saved.
        if(listener != null) {
            for(Integer tipType : activeTips) {
                listener.onTipCleared(tipType);
            }
        }
        activeTips.clear();
        saveTips(activeTips);
    }

    private void saveTips(Set<Integer> tips) {
        StringBuilder sb = new StringBuilder();
        if(tips != null) {
            for(Integer type : tips) {
                // Type 0 is never stored: {0, 3, 7} is written as "3,7", in HashSet iteration
                // order, once the trailing comma is removed.
                if(type != 0) {
                    sb.append(type).append(',');
                }
            }
        }
        if(sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        SharedPreferences sp = context.getSharedPreferences("new_tip_center_sp", Context.MODE_PRIVATE);
        // commit() writes synchronously on the calling thread.
        sp.edit().putString("sp_param", sb.toString()).commit();
    }

    private Set<Integer> loadTips() {
        Set<Integer> tips = new HashSet<>();
        SharedPreferences sp = context.getSharedPreferences("new_tip_center_sp", Context.MODE_PRIVATE);
        String raw = sp.getString("sp_param", null);
        if(!TextUtils.isEmpty(raw)) {
            String[] ss = raw.split(",");
            for(String s : ss) {
                // Pieces for which parseIntOrDefault returns -1 are dropped, so -1 can never be
                // restored as a tip type.
                int type = IntParser.parseIntOrDefault(s, -1);
                if(type != -1) {
                    tips.add(type);
                }
            }
        }
        return tips;
    }

    /**
     * Does not check isReady, so before init it answers false for every type.
     */
    public boolean hasTip(int tipType) {
        ThreadUtil.checkMainThread("hasTip");
        if(activeTips.contains(tipType)) {
            return true;
        }
        return false;
    }

    public void setListener(TipListener listener) {
        this.listener = listener;
    }

    public static class TipCenterHolder {
        private static TipCenter instance = new TipCenter();
    }

    public interface TipListener {
        void onTipShown(int tipType);

        void onTipCleared(int tipType);
    }
}
