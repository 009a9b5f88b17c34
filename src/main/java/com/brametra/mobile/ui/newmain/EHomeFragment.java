/*
 * Shows the home screen: a swipeable pager of rooms with one room's temperature, humidity, feeling
 * and optimize controls, above a grid of service modules. The constructor registers roomListener
 * with HomeWeatherManager. Its load and update callbacks post refreshRooms to the main looper, and
 * refreshRooms keeps the pager, the page indicator and the detail views in step through
 * RoomsAdapter. onCreateView must bind the views before it wires the rooms and the grid.
 * onDestroyView nulls views, roomsAdapter and moduleAdapter, so late callbacks do nothing and the
 * next onCreateView builds fresh adapters.
 */
package com.brametra.mobile.ui.newmain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.ui.newmain.model.UIRoomInfo;
import com.brametra.mobile.ui.newmain.adapter.RoomsAdapter;
import com.brametra.mobile.ui.newmain.adapter.ServiceGridAdapter;
import com.brametra.mobile.ui.newmain.customview.HumidityStateView;
import com.brametra.mobile.ui.newmain.customview.PagerIndicator;
import com.brametra.mobile.ui.newmain.customview.TemperatureStateView;
import com.brametra.mobile.ui.newmain.homeweather.HomeWeatherManager;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.ui.PullToRefreshLayout;
import com.brametra.sdk.util.SoftLazy;

import java.util.List;

import org.app.base.log.LogManager;

public class EHomeFragment extends Fragment {

    /**
     * Set from the inflater in onCreateView and nulled in onDestroyView. Only valid while a view
     * exists; bindViews, receiver registration and ServiceGridAdapter depend on it.
     */
    private Context context;

    public EHomeFragment() {
        super();
        // Field initializers run before this body, so roomListener is already built when it is
        // handed to HomeWeatherManager.
        HomeWeatherManager.addListener(roomListener);
    }

    // region 生命周期

    private SoftLazy<View> viewFactory;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        context = inflater.getContext();
        // viewFactory is not cleared in onDestroyView, so a later onCreateView on the same
        // instance reuses the factory rather than building a new one.
        if (viewFactory == null) {
            // 使用 ApplicationContext 来创建View
            final Context appContext = inflater.getContext().getApplicationContext();
            viewFactory = new SoftLazy<View>() {
                @Override
                public View create() {
                    // Inflated with a null root, so the layout is not attached here; the fragment
                    // machinery attaches the returned view.
                    View view = View.inflate(appContext, R.layout.fragment_ehome, null);
                    PullToRefreshLayout refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.data_refresh_root);
                    refreshLayout.getDefaultStateUpdater().setPullText("下拉刷新家庭天气");
                    refreshLayout.setPullUpEnabled(false);
                    refreshLayout.setPullDownEnabled(true);
                    // Only pull-down is enabled. A refresh calls HomeWeatherManager.loadOnLogin,
                    // and the new data comes back through roomListener, not through this listener.
                    refreshLayout.setReleasePullRefreshInstantly(true);
                    refreshLayout.setOnRefreshListener(new PullToRefreshLayout.RefreshListener() {
                        @Override
                        public void onRefresh() {
                            HomeWeatherManager.loadOnLogin();
                        }

                        @Override
                        public void onLoadMore() {
                        }
                    });

                    return view;
                }

                @Override
                public void restore(View v) {
                    // A View that still has a parent cannot be added to another container, so
                    // restore detaches v from whatever holds it.
                    ViewGroup parent = (ViewGroup) v.getParent();
                    if (parent != null) {
                        parent.removeView(v);
                    }
                }
            };
        }
        final View view = viewFactory.get();
        // Must run before refreshRooms and setupModuleGrid, which read views and moduleGrid.
        bindViews(view);

        // region 监听应用安装与卸载
        packageReceiver = new PackageChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package add and remove broadcasts carry a package: data URI, and a filter without this
        // scheme would not match them.
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
        // endregion

        refreshRooms();
        // After this, moduleAdapter is non-null, which onResume relies on; fragments run
        // onCreateView before onResume.
        setupModuleGrid();
        return view;
    }

    /**
     * Holds the detail views of the current root. A null views field is the signal that the view
     * is gone, and every async path checks it.
     */
    class RoomViews {
        TextView emptyText;

        /** 房间名称 */
        TextView roomNameText;
        /** 一键优化 */
        RelativeLayout autoOptimizeLayout;
        /** 一键优化文字 */
        TextView autoOptimizeText;
        /** 正在制冷 正在除湿 */
        LinearLayout tempHumiLayout;
        /** 正在制冷 正在除湿 */
        TextView tempHumiText;
        /** 温度 */
        TextView temperatureText;
        /** 湿度 */
        TextView humidityText;
        /** 体感 未知*/
        LinearLayout feelingLayout;
        /** 体感文字 未知*/
        TextView feelingText;
        TemperatureStateView temperatureState;
        HumidityStateView humidityState;
        /** 房间(多个) */
        ViewPager roomPager;
        /** 滑动点(多个) */
        PagerIndicator pagerIndicator;
        /** 房间设置 */
        ImageView settingButton;
    }

    private RoomViews views;

    private GridView moduleGrid;

    private void bindViews(View view) {
        views = new RoomViews();

        views.emptyText = (TextView) view.findViewById(R.id.tv_content_empty);

        views.roomPager = (ViewPager) view.findViewById(R.id.vp);
        views.pagerIndicator = (PagerIndicator) view.findViewById(R.id.pagerIndicator);
        views.roomNameText = (TextView) view.findViewById(R.id.tv_room_name);
        views.autoOptimizeLayout = (RelativeLayout) view.findViewById(R.id.rl_auto_optimize);
        views.autoOptimizeText = (TextView) view.findViewById(R.id.tv_auto_optimize);
        views.tempHumiLayout = (LinearLayout) view.findViewById(R.id.ll_temp_humi_state);
        views.tempHumiText = (TextView) view.findViewById(R.id.tv_temp_humi_state);
        views.temperatureState = (TemperatureStateView) view.findViewById(R.id.temperature_state);
        views.humidityState = (HumidityStateView) view.findViewById(R.id.humidity_state);
        views.temperatureText = (TextView) view.findViewById(R.id.tv_temperature);
        views.humidityText = (TextView) view.findViewById(R.id.tv_humidity);
        views.feelingLayout = (LinearLayout) view.findViewById(R.id.ll_feeling_state);
        views.feelingText = (TextView) view.findViewById(R.id.tv_feeling_state);
        views.settingButton = (ImageView) view.findViewById(R.id.iv_setting);

        View roomArea = view.findViewById(R.id.rl_room_area);
        ViewGroup.LayoutParams gvp = roomArea.getLayoutParams();
        // Room area height is screen width times 200/365. For example, a width of 1080 gives
        // 216000 / 365f ≈ 591.8, truncated to 591 px.
        gvp.height = (int) (context.getResources().getDisplayMetrics().widthPixels * 200 / 365f);

        moduleGrid = (GridView) view.findViewById(R.id.gv_modules);
        ViewGroup.LayoutParams layoutParams = moduleGrid.getLayoutParams();
        // Fixes the grid at 375 dp converted to pixels. At density 3.0 that is 1125 px.
        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 375f, context.getResources().getDisplayMetrics());
        moduleGrid.setLayoutParams(layoutParams);
    }

    @Override
    public void onDestroyView() {
        // unregisterReceiver throws if the receiver is not registered. The error is logged so
        // teardown continues.
        try {
            context.unregisterReceiver(packageReceiver);
        } catch (Exception e) {
            LogManager.errorWithException("EHomeFragment", e);
        }

        // Nulling views disables pending handler posts, the page listener and the adapter
        // observer. Nulling roomsAdapter makes the next refreshRooms create and attach a new
        // adapter to the new pager.
        views = null;
        roomsAdapter = null;
        moduleGrid.setAdapter(null);
        moduleGrid = null;
        moduleAdapter = null;
        context = null;
        packageReceiver = null;

        super.onDestroyView();
    }

    private ServiceGridAdapter    moduleAdapter;
    private PackageChangeReceiver packageReceiver;

    private void setupModuleGrid() {
        moduleAdapter = new ServiceGridAdapter(context);
        moduleGrid.setAdapter(moduleAdapter);
        moduleGrid.setOnItemClickListener(moduleAdapter.getOnItemClickListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        moduleAdapter.refresh();
    }

    // endregion 生命周期

    // region 房间信息
    private Handler         handler      = new Handler(Looper.getMainLooper());
    private RoomsAdapter    roomsAdapter;
    /**
     * Both callbacks ignore the passed list. refreshRooms re-reads rooms through the adapter
     * instead.
     */
    private HomeWeatherManager.RoomListener roomListener = new HomeWeatherManager.RoomListener() {
        @Override
        public void onRoomsLoaded( List<UIRoomInfo> rooms ) {
            postRefresh();
        }

        @Override
        public void onRoomsUpdated( List<UIRoomInfo> rooms ) {
            postRefresh();
        }

        private void postRefresh() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (views != null) {
                        refreshRooms();
                    }
                }
            });
        }
    };

    /**
     * On the first call after the view is created, it builds the adapter, an observer, the pager
     * wiring, and an initial sync of indicator, empty text and room 0. On later calls it refreshes
     * the adapter and repeats the same sync inline. If the room count changed, the indicator is
     * reset and page 0 is selected. If it is unchanged and non-zero, the current page is rebound
     * so values update.
     */
    private void refreshRooms() {
        if (roomsAdapter == null) {
            roomsAdapter = new RoomsAdapter();
            // On each data change the same count check applies. For example, going from 3 rooms to
            // 2 gives pageMax 3 ≠ size 2, so the indicator becomes 2 pages and the pager jumps to
            // item 0; going from 3 to 3 rebinds the current page.
            roomsAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (views != null) {
                        int pageMax = views.pagerIndicator.getPageMax();
                        int size = roomsAdapter.getRooms().size();

                        if (size != pageMax) {
                            views.pagerIndicator.setPageMax(size);
                            if (size == 0) {
                                ViewUtil.setVisibilityIfChanged(views.emptyText, View.VISIBLE);
                                showNoRoom(views);
                            } else {
                                ViewUtil.setVisibilityIfChanged(views.emptyText, View.GONE);
                            }
                            if (size > 0) {
                                views.pagerIndicator.setCurrentPage(0);
                                views.roomPager.setCurrentItem(0, false);
                            }
                        }
                        else if (size > 0) {
                            bindRoom(views, views.pagerIndicator.getCurrentPage());
                        }
                    }
                }
            });
            views.roomPager.setAdapter(roomsAdapter);
            views.roomPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
            views.roomPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
                }

                @Override
                public void onPageSelected( int position ) {
                    // Keeps the indicator and the detail area on the page the user swiped to.
                    if (views != null) {
                        views.pagerIndicator.setCurrentPage(position);
                        bindRoom(views, position);
                    }
                }

                @Override
                public void onPageScrollStateChanged( int state ) {
                }
            });
            // Keeps one page on each side of the current one alive.
            views.roomPager.setOffscreenPageLimit(1);

            // Initial sync: align the indicator with the room count, then show room 0 or the
            // no-room state.
            int size = roomsAdapter.getRooms().size();
            int pageMax = views.pagerIndicator.getPageMax();
            if (pageMax != size) {
                views.pagerIndicator.setPageMax(size);
            }
            if (size > 0) {
                views.pagerIndicator.setCurrentPage(0);
                ViewUtil.setVisibilityIfChanged(views.emptyText, View.GONE);
                views.roomPager.setCurrentItem(0, false);
                bindRoom(views, 0);
            } else {
                showNoRoom(views);
            }
        } else {
            // Later calls: reload the adapter's rooms first, then compare the new count with the
            // indicator.
            roomsAdapter.refresh();
            int pageMax = views.pagerIndicator.getPageMax();
            int size = roomsAdapter.getRooms().size();
            if (size != pageMax) {
                views.pagerIndicator.setPageMax(size);
                if (size == 0) {
                    ViewUtil.setVisibilityIfChanged(views.emptyText, View.VISIBLE);
                    showNoRoom(views);
                } else {
                    ViewUtil.setVisibilityIfChanged(views.emptyText, View.GONE);
                }
                if (size > 0) {
                    views.pagerIndicator.setCurrentPage(0);
                    views.roomPager.setCurrentItem(0, false);
                    bindRoom(views, views.pagerIndicator.getCurrentPage());
                }
            }
            else if (size > 0) { bindRoom(views, views.pagerIndicator.getCurrentPage()); }
        }
    }

    /**
     * Clears the name, puts the "无" placeholder into each value, hides the state icons, optimize
     * and settings controls, and shows the empty text.
     */
    private void showNoRoom(RoomViews views) {
        views.roomNameText.setText(null);
        views.temperatureText.setText("无");
        views.feelingText.setText("无");
        views.humidityText.setText("无");
        ViewUtil.setVisibilityIfChanged(views.feelingLayout, View.VISIBLE);
        ViewUtil.setVisibilityIfChanged(views.tempHumiLayout, View.GONE);
        ViewUtil.setVisibilityIfChanged(views.temperatureState, View.GONE);
        ViewUtil.setVisibilityIfChanged(views.humidityState, View.GONE);
        ViewUtil.setVisibilityIfChanged(views.autoOptimizeLayout, View.GONE);
        ViewUtil.setVisibilityIfChanged(views.settingButton, View.GONE);
        ViewUtil.setVisibilityIfChanged(views.emptyText, View.VISIBLE);
    }

    /**
     * position must be a valid index into roomsAdapter.getRooms(); List.get throws otherwise.
     * Visibilities are reset first, so stale state from the previous room does not linger.
     */
    private void bindRoom(RoomViews views, int position) {
        UIRoomInfo room = roomsAdapter.getRooms().get(position);
        views.roomNameText.setText(room.getName());
        ViewUtil.setVisibilityIfChanged(views.feelingLayout, View.VISIBLE);
        ViewUtil.setVisibilityIfChanged(views.settingButton, View.GONE);
        ViewUtil.setVisibilityIfChanged(views.tempHumiLayout, View.GONE);
        // Real values are shown only when the room has both a scene item and a room status.
        if (room.getSceneItem() != null && room.getRoomStatus() != null) {
            views.temperatureText.setText(room.getTemperature());
            views.humidityText.setText(room.getHumidity());
            views.feelingText.setText(room.getFeelingState());
        } else {
            views.temperatureText.setText("无");
            views.humidityText.setText("无");
            views.feelingText.setText("无");
        }

        // Without both, no optimize or settings control is offered, and the method stops here.
        if (room.getSceneItem() == null || room.getRoomStatus() == null) {
            views.feelingText.setText("无");
            ViewUtil.setVisibilityIfChanged(views.temperatureState, View.GONE);
            ViewUtil.setVisibilityIfChanged(views.humidityState, View.GONE);
            ViewUtil.setVisibilityIfChanged(views.autoOptimizeLayout, View.GONE);
            ViewUtil.setVisibilityIfChanged(views.settingButton, View.GONE);
            return;
        }

        // The optimize and settings controls appear only when DumpDevMgr.hasMatchingRemote accepts
        // the room status; otherwise only the feeling text is updated.
        if (DumpDevMgr.hasMatchingRemote(room.getRoomStatus())) {
            ViewUtil.setVisibilityIfChanged(views.autoOptimizeLayout, View.VISIBLE);
            // With scene_status 1 the button offers to stop. The feeling row is swapped for the
            // status row, whose text and icon come from the execute type.
            if (room.getSceneItem().scene_status == 1) {
                //停止优化
                views.autoOptimizeText.setText("停止优化");
                ViewUtil.setVisibilityIfChanged(views.temperatureState, View.GONE);
                ViewUtil.setVisibilityIfChanged(views.humidityState, View.GONE);
                ViewUtil.setVisibilityIfChanged(views.feelingLayout, View.GONE);
                ViewUtil.setVisibilityIfChanged(views.tempHumiLayout, View.VISIBLE);
                StringBuilder builder = new StringBuilder();
                LogManager.debug("EHomeFragment", "getExecuteType=" + room.getExecuteType());
                // Mapping: 0 gives 未知状态 and 1 gives 舒适. 3 and 5 show the humidity icon in state 1
                // with 正在除湿. 7, 8 and 9 show the temperature icon in state 0 with 正在制冷. Any other
                // value leaves the status text empty and both icons hidden.
                switch (room.getExecuteType()) {
                    case 0:
                        builder.append("未知状态");
                        break;
                    case 1:
                        builder.append("舒适");
                        break;
                    case 3:
                    case 5:
                        //显示湿度图标
                        ViewUtil.setVisibilityIfChanged(views.humidityState, View.VISIBLE);
                        views.humidityState.setState(1);
                        //显示正在除湿
                        builder.append("正在除湿");
                        break;
                    case 7:
                    case 8:
                    case 9:
                        //显示空调图标
                        ViewUtil.setVisibilityIfChanged(views.temperatureState, View.VISIBLE);
                        views.temperatureState.setState(0);
                        //显示正在制冷
                        builder.append("正在制冷");
                        break;
                    default:
                        break;
                }
                views.tempHumiText.setText(builder.toString());
            } else {
                ViewUtil.setVisibilityIfChanged(views.temperatureState, View.GONE);
                ViewUtil.setVisibilityIfChanged(views.humidityState, View.GONE);
                //一键优化
                views.autoOptimizeText.setText("一键优化");
                views.feelingText.setText(room.getFeelingState());
            }
            // Listeners come from the room object and are reassigned on every bind, so clicks act
            // on the room currently shown.
            views.autoOptimizeLayout.setOnClickListener(room.getOnAutoOptimizeClickListener());
            views.settingButton.setOnClickListener(room.getOnEnterRoomSettingClickListener());
            ViewUtil.setVisibilityIfChanged(views.settingButton, View.VISIBLE);
        } else {
            views.feelingText.setText(room.getFeelingState());
            ViewUtil.setVisibilityIfChanged(views.temperatureState, View.GONE);
            ViewUtil.setVisibilityIfChanged(views.humidityState, View.GONE);
            ViewUtil.setVisibilityIfChanged(views.autoOptimizeLayout, View.GONE);
            ViewUtil.setVisibilityIfChanged(views.settingButton, View.GONE);
        }
    }

    // endregion 房间信息

    // region 功能模块

    public void refreshModules() {
        // Posted to the main looper. The null check covers calls that arrive after onDestroyView.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (moduleAdapter != null) {
                    moduleAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Any app install or removal redraws the module grid. It is registered in onCreateView and
     * unregistered in onDestroyView.
     */
    private class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if (moduleAdapter != null) {
                moduleAdapter.notifyDataSetChanged();
            }
        }
    }

    // endregion 功能模块
}
