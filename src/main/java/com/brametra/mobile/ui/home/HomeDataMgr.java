/*
 * Keeps the current user's home in one static field and serves member lookups and edits from its
 * members list. initHomeInfo fills this cache after a server query. It also hands the members to
 * UserManager, queues the home's scenes in AppRuntime.pendingEvents, and writes the members and
 * version numbers to CacheDatabase, then clears the scenes and devices from the cached object.
 * loadHomeMembers answers from the cache when it has members and otherwise asks HomeManageBiz to
 * query the server. The getters, finders, remove and add work directly on the cached list object
 * rather than on a copy.
 */
package com.brametra.mobile.ui.home;

import android.text.TextUtils;

import com.brametra.database.CacheDatabase;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.VerifyUtils;
import com.brametra.mobile.model.HomeVerInfo;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.device2.HomeInfo;
import com.brametra.sdk.device2.RoomInfo;

import java.util.ArrayList;
import java.util.List;

import org.app.base.log.LogManager;

/**
 * @类名 HomeDataMgr
 * @用途 数据操作,完成家庭成员及主机数据相关操作
 */
public class HomeDataMgr {
    /**
     * The one cached home that every static method shares. It is null until setHomeInfo or
     * initHomeInfo runs, and each reader checks both it and its members list before use.
     */
    private static HomeInfo homeInfo;

    /**
     * @方法 setHomeInfo
     * @功能 保存当前用户的家庭信息
     */
    public static void setHomeInfo(HomeInfo home) {
        // Only the reference is stored, so later add and remove calls change the members list of
        // the very object passed in.
        homeInfo = home;
    }

    /**
     * @方法 getHomeMembers
     * @功能 获取家庭成员数据
     */
    public static List<FamilyMemberInfo> getHomeMembers() {
        // On a hit the caller gets the cached list itself, so edits to it change the cache. On a
        // miss the caller gets a new empty list that is not attached to anything.
        List<FamilyMemberInfo> memberList;
        if (homeInfo != null && homeInfo.members != null) {
            memberList = homeInfo.members;
        } else {
            LogManager.error("HomeDataMgr", "getHomeMembers() 家庭信息或者家庭成员为空");
            memberList = new ArrayList<FamilyMemberInfo>();
        }
        return memberList;
    }

    /**
     * @方法 loadHomeMembers
     * @功能 获取家庭成员数据，本地没有时从服务器查询
     */
    public static void loadHomeMembers(final ResultCallback<List<FamilyMemberInfo>> callback) {
        // With no callback there is nobody to report to, so nothing is called, not even onStart.
        if (callback == null) {
            LogManager.error("HomeDataMgr", "getHomeMembers() 输入参数callback为空");
            return;
        }
        // onStart fires before every outcome below, whether it comes from the cache, an error or
        // the server.
        callback.onStart();
        // An empty member list counts as missing, so a cached home with zero members still
        // triggers a server query.
        if (homeInfo != null && homeInfo.members != null && homeInfo.members.size() > 0) {
            // The cache path reports synchronously on the caller's thread.
            callback.onSuccess(homeInfo.members);
        } else {

            AccountInfo accountInfo = UserManager.getUserInfo();
            if (accountInfo == null) {
                LogManager.error("HomeDataMgr", "getHomeMembers() 当前用户信息为空");
                // Error 1010 is reported synchronously when no logged-in account is available for
                // the query.
                callback.onFailure(1010, "用户信息为空");
                return;
            }
            // The callbacks below run on the worker thread started by getHomeMemberInfo, not on
            // the caller's thread. The outer onStart has already been called, so the inner one
            // does nothing.
            HomeManageBiz.getHomeMemberInfo(accountInfo.home_id, new ResultCallback<HomeInfo>() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    callback.onFailure(errorCode,errorMessage);
                }

                @Override
                public void onSuccess(HomeInfo home) {
                    // By this point initHomeInfo has already stored home as the cache, so a later
                    // getHomeMembers returns the same list.
                    callback.onSuccess(home.members);
                }
            });
        }
    }

    /**
     * loadHomeMembers calls onStart and then exactly one of onFailure or onSuccess.
     * getHomeMemberInfo calls only onFailure or onSuccess.
     */
    public static interface ResultCallback<T> {
        public void onStart();

        public void onFailure(int errorCode, String errorMessage);

        public void onSuccess(T result);
    }


    /**
     * 初始化家庭信息
     */
    public static void initHomeInfo(HomeVerInfo oldHomeVerInfo, HomeVerInfo newHomeVerInfo, HomeInfo info, String home_icon) {
        //1:保存家庭信息
        setHomeInfo(info);
        // 家庭成员信息
        UserManager.setFamilyList(info.members);
        // 保存房间和场景
        addRoomInfos(info);

        // 记录家庭版本信息
        recordHomeInfo(oldHomeVerInfo,newHomeVerInfo,home_icon,info);

        // 将设备信息设置为null
        homeInfo.devices = null;
    }

    /**
     * 加入房间到应用运行时
     */
    private static void addRoomInfos(HomeInfo info) {
        // Scenes are queued before they are cleared below. Reversing the order would lose them.
        // Nothing removes duplicates, so running init again queues the same scenes a second time.
        if (info.scenes != null && info.scenes.size() > 0) {
            for (RoomInfo roomInfo : info.scenes) {
                AppRuntime.getInstance().pendingEvents.add(roomInfo);
            }
        }
        // homeInfo is the same object as info when called from initHomeInfo, so the caller's
        // HomeInfo also loses its scenes once they are queued in AppRuntime.
        homeInfo.scenes = null;
        LogManager.error("HomeDataMgr", "initHomeInfo() app.roomInfoList=" + AppRuntime.getInstance().pendingEvents.size());
    }

    /**
     * 获取家庭成员后
     * 1.将家庭成员存入数据库中
     * 2.记录版本信息
     */
    private static void recordHomeInfo(HomeVerInfo oldHomeVerInfo, HomeVerInfo newHomeVerInfo, String home_icon, HomeInfo info) {
        //2:记录数据库,先删除原始数据,后加入
        CacheDatabase.deleteHomeMembersByHomeId(home_icon);
        // Rows are keyed by the home id the caller passes, both when deleting and when adding.
        CacheDatabase.addHomeMembers(home_icon, info.members);

        //3: 记录版本信息
        if (oldHomeVerInfo != null && newHomeVerInfo != null) {
            // No version row is written unless both version objects are present, although members
            // were already saved. memberVer comes from oldHomeVerInfo, while the other three
            // values come from newHomeVerInfo.
            CacheDatabase.upsertHomeVer(home_icon, newHomeVerInfo.friendVer, oldHomeVerInfo.memberVer, newHomeVerInfo.dumpDevVer, newHomeVerInfo.devVer);
        }
    }

    /**
     * @方法 getHomeMemberById
     * @功能 根据家庭成员ID获取成员信息
     */
    public static FamilyMemberInfo getHomeMemberById(String memberId) {
        FamilyMemberInfo member = null;
        if (TextUtils.isEmpty(memberId)) {
            LogManager.error("HomeDataMgr", "getHomeMemberById() 用户ID为空user_id=" + memberId);
        } else if (homeInfo == null || homeInfo.members == null) {
            LogManager.error("HomeDataMgr", "getHomeMemberById() 家庭信息为空或者家庭成员列表为空");
        } else {
            // This is a linear scan where the first match wins. Null entries are skipped, and
            // member is reset to null after each miss, so an unmatched search ends with null.
            for (int i = 0; i < homeInfo.members.size(); i++) {
                member = homeInfo.members.get(i);
                if (member != null && memberId.equals(member.user_id)) {
                    break;
                }
                member = null;
            }
            LogManager.debug("HomeDataMgr", "getHomeMemberById() 根据成员ID获取成员信息memberId=" + memberId + ", member=" + member);
        }
        return member;
    }

    /**
     * @方法 getHomeMemberByMobile
     * @功能 根据手机号码获取家庭成员信息
     */
    public static FamilyMemberInfo getHomeMemberByMobile(String mobile) {
        FamilyMemberInfo member = null;
        if (TextUtils.isEmpty(mobile)) {
            LogManager.error("HomeDataMgr", "getHomeMemberByMobile() 输入手机号码为空mobile=" + mobile);
        } else if (homeInfo == null || homeInfo.members == null) {
            LogManager.error("HomeDataMgr", "getHomeMemberByMobile() 家庭信息或者家庭列表为空");
        } else {
            // Same matching as getHomeMemberById, but on mobile: first match wins, and no match
            // returns null.
            for (int i = 0; i < homeInfo.members.size(); i++) {
                member = homeInfo.members.get(i);
                if (member != null && mobile.equals(member.mobile)) {
                    break;
                }
                member = null;
            }
            LogManager.debug("HomeDataMgr", "getHomeMemberByMobile() 根据手机号码获取家庭成员信息mobile=" + mobile + ", member=" + member);
        }
        return member;
    }

    /**
     * @方法 removeHomeMemberById
     * @功能 根据家庭成员ID从家庭成员列表中删除家庭成员
     */
    public static FamilyMemberInfo removeHomeMemberById(String memberId) {
        FamilyMemberInfo member = null;
        if (TextUtils.isEmpty(memberId)) {
            LogManager.error("HomeDataMgr", "delHomeMemberById() 输入的参数为空user_id=" + memberId);

        } else if (homeInfo == null || homeInfo.members == null) {
            LogManager.error("HomeDataMgr", "delHomeMemberById() 家庭信息为空或者家庭成员列表为空");
        } else {
            int index;
            // The scan stops at the first match. With no match index ends equal to size. For
            // example, with 3 members and no hit, index is 3, the check 3 < 3 fails and null is
            // returned. Only the first matching member is removed.
            for (index = 0; index < homeInfo.members.size(); index++) {
                if (memberId.equals(homeInfo.members.get(index).user_id)) {
                    break;
                }
            }
            if (index < homeInfo.members.size()) {
                member = homeInfo.members.remove(index);
            }
            LogManager.error("HomeDataMgr", "delHomeMemberById() 根据成员ID从家庭成员列表中移除该成员user_id=" + memberId + ", member=" + member);
        }
        return member;
    }

    /**
     * @方法 addHomeMember
     * @功能 向家庭成员列表中添加家庭成员
     */
    public static void addHomeMember(FamilyMemberInfo member) {
        if (member == null) {
            LogManager.error("HomeDataMgr", "addHomeMember() 输入的参数为空member=" + member);
        } else if (homeInfo == null || homeInfo.members == null) {
            LogManager.error("HomeDataMgr", "addHomeMember() 家庭信息为空或者家庭成员列表为空");
        } else {
            // Acts as replace-by-user_id. The first entry with the same id is removed and the new
            // one is appended at the end, so an updated member moves to the end of the list. An
            // empty user_id finds nothing, so the member is just appended.
            FamilyMemberInfo temp = getHomeMemberById(member.user_id);
            if (temp != null) {
                homeInfo.members.remove(temp);
            }
            homeInfo.members.add(member);
        }
    }

    /**
     * @方法 getNameByMobile
     * @功能 根据手机号获取签名
     */
    public static String getNameByMobile(String mobile) {
        String name = null;
        if (TextUtils.isEmpty(mobile)) {
            LogManager.error("HomeDataMgr", "getNameByMobile() 输入的参数为空mobile=" + mobile);
        } else if (homeInfo == null || homeInfo.members == null) {
            LogManager.error("HomeDataMgr", "getNameByMobile() 家庭信息或者家庭成员信息为空");
        } else {
            FamilyMemberInfo member;
            // The loop does not break, so the last member with that mobile wins. For example, sign
            // names "A" then "B" return "B". With no match the result stays null.
            for (int i = 0; i < homeInfo.members.size(); i++) {
                member = homeInfo.members.get(i);
                name = (mobile.equals(member.mobile)) ? member.sign_name : name;
            }
        }
        return name;
    }

    /**
     * @方法 getHasMobileMembers
     * @功能 获取有手机号的家庭成员列表
     */
    public static List<FamilyMemberInfo> getHasMobileMembers() {
        // This is always a new list, even when there is no cache, holding the same member objects
        // whose mobile passes VerifyUtils.isMobileNumber.
        List<FamilyMemberInfo> members = new ArrayList<FamilyMemberInfo>();
        if (homeInfo == null || homeInfo.members == null) {
            LogManager.error("HomeDataMgr", "getHasMobileMemberIncludeAdmin() 家庭信息或者家庭成员列表为空");
        } else {
            FamilyMemberInfo member;
            for (int i = 0; i < homeInfo.members.size(); i++) {
                member = homeInfo.members.get(i);
                if (VerifyUtils.isMobileNumber(member.mobile)) {
                    members.add(member);
                }
            }
        }
        return members;
    }
}
