/*
 * Shows the signed-in user's shared messages from the local database, 50 rows per page and at most
 * 10 pages, in a list with a swipe-to-delete item and a per-row pop-up menu. Loading goes either
 * through MsgBiz.queryMsgPage in loadMore or through a background thread in fetchPage, and both
 * post results to dataHandler: what 0x00 appends and 0x01 replaces the list. Those handlers reset
 * idle, then refresh the empty, not-logged-in and footer views. The fields idle, pageIndex,
 * totalPages and footerState are shared by every path. Deletions and their server replies also
 * come through dataHandler as numeric codes. onCreateView builds the views and registers the
 * receivers, while init creates pendingDialog and the overdue timer, so uiHandler's dismiss calls
 * depend on init having run.
 */
package com.brametra.mobile.ui.msg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.database.DBManager;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.newmain.ReLoginActivity;
import com.brametra.mobile.ui.slidelistview.MenuCreator;
import com.brametra.mobile.ui.slidelistview.SlideMenu;
import com.brametra.mobile.ui.slidelistview.SlideMenuListView;
import com.brametra.mobile.ui.slidelistview.SwipeMenuItem;
import com.brametra.mobile.service.AppNotification;
import com.brametra.mobile.service.PushDispatcher;
import com.brametra.mobile.service.ServiceActions;
import com.brametra.mobile.view.MorePopMenu;
import com.brametra.mobile.view.StyleBoxPopup;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.ShareMsg;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.ViewUtil;
import org.app.date.DateUtils;
import org.app.base.log.LogManager;

import java.util.List;
import java.util.Timer;

/**
 * 我的消息fragment
 */
@SuppressLint({ "ShowToast", "InflateParams" })
public final class MsgListFragment extends Fragment implements
		View.OnCreateContextMenuListener {

	/** 当前窗口上下文--focus** */
	private Context context = null;

	/** 运行时--focus** */
	private AppRuntime runtime;

	/** 内容列表--focus** */
	private SlideMenuListView listView;

	/** 内容列表适配器--focus** */
	private MsgAdapter adapter;

	/** 进度面板--focus** */
	private RelativeLayout progressLayout;

	/** 未登录面板--focus** */
	private RelativeLayout notLoginLayout;

	/** 没有消息时显示的View--focus **/
	private View emptyViewLayout;
	
	private ImageView emptyImage;

	/** Focus控件专用Dialog--focus** */
	private StyleBoxPopup pendingDialog;

	/** 加载更多loadMoreFooter页面--focus** */
	private View loadMoreFooter;

	/** 结束加载maxPageFooter页面--focus** */
	private View maxPageFooter;

	/** 消息列表条目操作菜单--focus** */
	private MorePopMenu contextMenu;

	/** 是否空闲，即是否可以进行操作，除刷新外其他的执行操作前需要进行判断是否空闲--focus **/
	private boolean idle = true;

	/** 0-无Footer,1-显示loadMoreFotter,2-显示maxPageFooter--focus **/
	private int footerState = 0;

	/** 当前页码--focus **/
	private int pageIndex = 0;

	/** 总页数--focus **/
	private int totalPages = 0;

	/** 登录广播接收器--focus **/
	private LoginBroadcastReceiver loginReceiver;

	/** 中控设备变动广播--focus **/
	private CenterDevChangeReceiver centerDevReceiver;

	// Root of the inflated msg_list layout; initViews looks up every child view through it, so it
	// must be set before initViews runs.
	private View rootView;

	public boolean autoRefresh = true;

	public boolean pendingRefresh = false;

	/** 过期消息定时器 **/
	private Timer overdueTimer;

	// The order matters: context is set before initViews because the adapter and menus are built
	// with it. runtime is set before registerCenterDevReceiver, which registers on
	// runtime.context. initSlideMenu comes last because it needs listView.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.context = getActivity();
		// This sets the soft-input mode on the hosting activity's whole window, not only on this
		// fragment.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		rootView = inflater.inflate(R.layout.msg_list, container, false);
		this.runtime = AppRuntime.getInstance();
		// 初始化界面
		initViews(inflater);
		// 注册登录广播接收器
		registerLoginReceiver();
		// 注册中控设备变动广播
		registerCenterDevReceiver();

		// 初始化listView条目滑动效果
		initSlideMenu();

		return rootView;
	}

	private void initViews(LayoutInflater inflater) {
		// The adapter and its MsgOperationHandler both receive dataHandler, so results of item
		// operations can come back to this fragment as dataHandler messages.
		adapter = MsgAdapter.getInstance(context, dataHandler);
		MsgOperationHandler listener = new MsgOperationHandler(context,
				dataHandler, adapter);
		adapter.setListener(listener);
		// 初始化条目菜单操作
		contextMenu = new MorePopMenu(context, uiHandler);
		// 初始化进度面板
		progressLayout = (RelativeLayout) rootView
				.findViewById(com.baidu.duer.sdk.R.id.progress);
		// The progress panel swallows touches, so the list underneath can't be used while it is
		// visible.
		ViewUtil.disableTouch(this.progressLayout);
		// 初始化未登录面板
		this.notLoginLayout = (RelativeLayout) rootView.findViewById(R.id.not_login_layout);
		// 初始化没有消息时显示的Layout
		this.emptyViewLayout = rootView.findViewById(R.id.ll_empty_view_layout);
		TextView tv = (TextView) rootView.findViewById(R.id.not_logged_in_text);
		tv.setText(R.string.my_msg_not_logged_in);

		tv = (TextView) rootView.findViewById(R.id.tv_not_find_new);
		tv.setText(R.string.my_msg_not_found);
		// 初始化“更多--准备就绪”
		this.loadMoreFooter = inflater.inflate(
				R.layout.channel_listview_load_more, null);
		// The footer starts hidden even though it is attached, so an empty list shows no "load
		// more" row before data arrives.
		this.loadMoreFooter.setVisibility(View.GONE);
		this.maxPageFooter = inflater.inflate(
				R.layout.channel_listview_load_maxpage, null);
		// State 1 records that loadMoreFooter is attached a few lines below. updateFooter and
		// removeFooter rely on this value to know which footer to remove, so it must always match
		// what is actually attached.
		this.footerState = 1;
		// 初始化内容列表对象
		this.listView = (SlideMenuListView)rootView.findViewById(R.id.my_msg_list);
		// The footer is added before setAdapter so the ListView wraps the adapter for footers;
		// older platform versions require this order.
		this.listView.addFooterView(loadMoreFooter);
		this.listView.setAdapter(adapter);
		// 滑动到底部时加载更多
		this.listView.setOnScrollListener(scrollListener);
		
	}

	// Public entry point called after the view exists. It rebinds context, builds the focus dialog
	// and restarts the overdue timer. When the adapter holds nothing, it starts a fresh load;
	// otherwise it just marks the fragment idle and clears the spinner.
	public void init(Context context, AppRuntime runtime) {
		this.context = context;
		// 初始化Focus控件的对话框
		pendingDialog = new StyleBoxPopup(this.context, uiHandler);
		// 每30秒执行一次的定时任务
		if (overdueTimer != null) {
			overdueTimer.cancel();
		}
		overdueTimer = new Timer();
		// Runs OverdueMsgTask at once and then every 30 s, posting to dataHandler. Each call to
		// init replaces the previous Timer.
		overdueTimer.schedule(new OverdueMsgTask(dataHandler), 0, 30 * 1000);
		// 如果数据为空则加载新的数据
		if (adapter != null && adapter.getCount() == 0) {
			// Resetting to 0 makes loadMore compute nextPage = 1. _refresh = true makes the reply
			// clear the list before appending.
			pageIndex = 0;
			loadMore(true);
		} else {
			idle = true;
			hideProgress();
		}
		// 是否为未登录状态
		updateNotLoginState();
		LogManager.info("MsgListFragment", "initData() 初始化消息列表");
	}

	/** 初始化侧滑栏 **/
	@SuppressWarnings("deprecation")
	private void initSlideMenu() {
		// Each row gets exactly one swipe item, a 90 dp red delete button, so that item always has
		// menu index 0.
		MenuCreator creator = new MenuCreator() {
			@Override
			public void create(SlideMenu menu) {
				// menu创建
				SwipeMenuItem item2 = new SwipeMenuItem(AppRuntime
						.getInstance().context);
				item2.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
				item2.setWidth(AppRuntime.dpToPx(90));
				item2.setIcon(R.drawable.slide_del);
				menu.addMenuItem(item2);
			}
		};
		// 滑动菜单器加入listView
		listView.setMenuCreator(creator);
		// 滑动菜单器条目点击器
		listView.setOnMenuItemClickListener(new SlideMenuListView.OnMenuItemClickListener() {
					@Override
					public void onMenuItemClick(int position, SlideMenu menu, int index) {
						// Index 0 is the only item that create adds, the delete button. Any other
						// index is ignored.
						switch (index) {
						case 0:
							deleteMsgAt(position);
							break;
						}
					}
				});
	}

	/**
	 * 更新未登录状态
	 * */
	@SuppressWarnings("deprecation")
	private void updateNotLoginState() {
		// UserManager.hasMobile stands in for "logged in" here. Without a mobile number the
		// not-logged-in panel covers the list.
		if (!UserManager.hasMobile()) { // 如果mobile为空
			setNotLoginVisible(true);
			if (emptyImage != null) {
				emptyImage.setVisibility(View.VISIBLE);
			}
		} else {
			setNotLoginVisible(false);
		}
	}
	
	/**
	 * 重新登录后的操作
	 * **/
	public void reloadAfterLogin() {
		LogManager.info("MsgListFragment",
				"loadDataForReLogin() 重新登录后重新查询消息数据……");
		this.removeFooter();
		if (listView != null)
			this.listView.smoothScrollToPosition(0);
		if (adapter != null)
			adapter.clear();
		if (!UserManager.hasMobile()) {
			setNotLoginVisible(true);
		} else {
			setNotLoginVisible(false);
			showProgress();
			// Page 1 is offset 0 and 50 rows. The result arrives as what 0x01 and replaces the
			// adapter contents.
			fetchPage(1, 0, 50);
		}
	}

	// idle is cleared on the caller's thread before the worker starts, so scroll-triggered loads
	// and deletions are refused until handleListResult sets it back. The worker writes pageIndex
	// and totalPages directly, then posts the rows to dataHandler so the views are only touched on
	// the handler's thread.
	private void fetchPage(final int page, final int start, final int limit) {
		idle = false;
		new Thread() {
			public void run() {
				ThreadUtil.setBackgroundThreadPriority();
				pageIndex = page;
				// Page size 50 here must match the limit arithmetic used by the callers of
				// fetchPage and the 50 passed in loadMore.
				totalPages = DBManager.getAllMsgPageCount(50,
						UserManager.getUserInfo().home_id,
						UserManager.getUserInfo().mobile);
				List<ShareMsg> ms = DBManager.getAllMsg(start, limit,
						UserManager.getUserInfo().home_id,
						UserManager.getUserInfo().mobile);
				Message m = new Message();
				m.what = 0x01;
				m.obj = ms;
				dataHandler.sendMessage(m);
			};
		}.start();
	}

	public void refreshAdapter() {
		if (adapter != null)
			adapter.refresh();
	}

	/**
	 * 删除消息
	 * 
	 * @param posi 消息位置
	 * **/
	private void deleteMsgAt(int posi) {
		if (!this.idle) {
			LogManager.error("MsgListFragment", "delMsg() 正在加载消息中，不能进行删除消息操作");
		} else if (posi >= adapter.getCount()) {
			LogManager.error("MsgListFragment", "delMsg() 序号大于消息列表长度");
		} else {
			handleDelMsg(adapter.getMessage(posi));
		}
	}

	/**
	 * delMsg 删除消息，根据消息的ID删除
	 * **/
	private void deleteMsgById(String _id) {
		if (TextUtils.isEmpty(_id)) {
			LogManager.error("MsgListFragment", "delMsg() 要删除的消息的_id为空，_id=" + _id);
		} else if (!this.idle) {
			LogManager.error("MsgListFragment", "delMsg() 正在加载消息中，不能进行删除消息操作");
		} else if (adapter.hasMessages()) {
			ShareMsg msg = null;
			for (int i = 0; i < adapter.messages.size(); i++) {
				ShareMsg m = adapter.messages.get(i);
				if (m != null && !TextUtils.isEmpty(m._id) && _id.equals(m._id)) {
					msg = m;
					break;
				}
			}
			if (msg == null) {
				LogManager.error("MsgListFragment", "delMsg() 根据ID删除消息，获取的消息为空");
			} else {
				handleDelMsg(msg);
			}
		}
	}

	/**
	 * 处理删除消息
	 * 
	 * @param msg 消息
	 * **/
	private void handleDelMsg(ShareMsg msg) {
		if (msg == null) {
			LogManager.error("MsgListFragment", "handleDelMsg() 传入的删除消息为空");
		} else {
			showProgress();
			// 删除消息
			DBManager.delShareMsg(msg);
			totalPages = DBManager
					.getAllMsgPageCount(50, UserManager
							.getUserInfo().home_id,
							UserManager.getUserInfo().mobile);
			pageIndex = MsgBiz.clampToMax(pageIndex, totalPages);
			// A pageIndex of 0 would give limit 0 and load nothing, so at least page 1 is always
			// reloaded.
			if (pageIndex == 0) {
				pageIndex = 1;
			}
			int limit = 50;
			limit = pageIndex * limit;
			fetchPage(pageIndex, 0, limit);
		}
	}

	/**
	 * 删除消息结果的处理
	 * 
	 * @param _msgId 消息ID
	 * @param _ret 错误码
	 * @param _msg 错误信息
	 * **/
	private void onDelMsgResult(String _msgId, int _ret, String _msg) {
		 hideProgress();
		 if (TextUtils.isEmpty(_msg)) {
			// 首先根据返回码生默认的错误信息
			_msg = ErrorCodes.getMessage(_ret, "确认非智能设备异常");
		}
		Toast.makeText(context, _msg, Toast.LENGTH_SHORT).show();
		this.deleteMsgById(_msgId);
		AppNotification.cancelNotification(
				AppRuntime.getInstance().context, 123);
		PushDispatcher.broadcast("brametra.refresh.msg");
	}

	/**
	 * 加载更多数据
	 * 
	 * @param _refresh
	 *            true-清空当前消息列表，重新填充新的消息列表数据
	 * */
	private void loadMore(boolean _refresh) {
		AccountInfo user = UserManager.getUserInfo();
		idle = false;
		totalPages = DBManager.getAllMsgPageCount(50, user.home_id, user.mobile);
		int nextPage = pageIndex + 1;

		// 消息上限：最多加载10页
		if (nextPage > Math.min(totalPages, 10) && totalPages != 0) {
			idle = true;
		} else {
			this.pageIndex = nextPage;
			this.showProgress();
			// The reply is handled by handleFirstPage (what 0x00), which clears the list first
			// when arg1 is 1 and then appends the rows.
			MsgBiz.queryMsgPage(dataHandler, pageIndex, 50, _refresh);
		}
	}

	/**
	 * 收到分享消息之后的后续操作
	 * **/
	public void refreshByBroadcast() {
		LogManager
				.info("MsgListFragment",
						"refreshByBroadcast() 根据收到的广播[BC_REFRESH_MSG]重新查询消息数据……");
		// 如果当前没有任何一页的显示则直接定位到第一页显示
		if (this.pageIndex == 0) {
			this.pageIndex = 1;
		} else {
			this.totalPages = DBManager.getAllMsgPageCount(50,
					UserManager.getUserInfo().home_id,
					UserManager.getUserInfo().mobile);
			// True only when there are more than 10 pages. For example, 14 is lowered to 10 so the
			// footer logic sees the same cap as loadMore.
			if (this.totalPages > Math.min(this.totalPages, 10)) {
				this.totalPages = Math.min(this.totalPages, 10);
			}
		}
		showProgress();
		int page = pageIndex;
		int limit = 50;
		// This is the same single query as in handleDelMsg: page 2 reloads the first 100 rows
		// from offset 0.
		limit = page * limit;
		fetchPage(page, 0, limit);
	}

	/**
	 * 处理加载列表数据返回后的数据填充操作
	 * 
	 * @param _message
	 *            携带消息数据集合的消息
	 * **/
	private void handleListResult(Message _message) {
		this.idle = true;
		hideProgress();
		if (adapter != null) {
			@SuppressWarnings("unchecked")
			List<ShareMsg> ms = (List<ShareMsg>) _message.obj;
			adapter.setMessages(ms);
			if (!adapter.hasMessages()) {
				this.showEmptyView();
				this.removeFooter();
			} else if(this.emptyViewLayout != null){
				this.emptyViewLayout.setVisibility(View.GONE);
			}
			if (!UserManager.hasMobile()) {
				this.setNotLoginVisible(true);
			} else {
				this.setNotLoginVisible(false);
			}
			this.updateFooter();
		}
	}

	/**
	 * 展现列表条目操作菜单
	 * **/
	private void showItemMenu(Message _msg) {
		int lastPos = contextMenu.getCurrent();
		int curPos = _msg.arg1;
		int status = _msg.arg2;
		if (lastPos == curPos) {
			contextMenu.dismiss();
		} else {
			View view = (View) _msg.obj;
			if (status == 1) {
				int[] drawables = { R.drawable.ic_del, 0, 0, 0, 0 };
				String[] titles = new String[] { "删除" };
				int[] oparationTypes = { 6, 0, 0, 0, 0 };
				contextMenu.show(curPos, drawables, titles, oparationTypes,
						view, 38, 35);
			} else if (status == 2) {
				int[] drawables = { R.drawable.ic_share2, 0, 0, 0 };
				String[] titles = new String[] { "分享" };
				int[] oparationTypes = { 2, 0, 0, 0, 0 };
				contextMenu.show(curPos, drawables, titles, oparationTypes,
						view, 55, 35);
			} else {
				int[] drawables = { R.drawable.ic_share2, R.drawable.fav_chl, 0,
						0, 0 };
				String[] titles = new String[] { "分享", "喜爱" };
				int[] oparationTypes = { 2, 3, 0, 0, 0 };
				contextMenu.show(curPos, drawables, titles, oparationTypes,
						view, 130, 35);
			}
		}
	}

	/**
	 * 添加非智能设备的处理
	 * **/
	private void onConfirmDumbDevice(Message _msg) {
		DumbDevice d = null;
		if (_msg.obj instanceof DumbDevice) {
			d = (DumbDevice) _msg.obj;
		}
		if (d == null) {
			LogManager.error("MsgListFragment",
					"confirm_dumbdev_succ() 确认非智能设备成功返回的设备为空");
		} else {
			Toast.makeText(this.context, "添加新设备成功", Toast.LENGTH_LONG).show();
			this.hideProgress();
			Message m = this.dataHandler.obtainMessage(1055, d);
			dataHandler.sendMessage(m);
		}
	}

	/**
	 * 处理分页加载
	 * 
	 * @param _msg 携带查询到的消息集合的消息
	 * 
	 * **/
	private void handleFirstPage(Message _msg) {
		this.idle = true;
		if (adapter != null) {
			boolean clear = _msg.arg1 == 1;
			if (clear) {
				adapter.clear();
			}
			List<ShareMsg> ms = (List<ShareMsg>) _msg.obj;
			if (ms.size() > 0) {
				adapter.addMessages(ms);
			}
			// 修改背景
			this.updateEmptyView();
		}
		if (!UserManager.hasMobile()) {
			this.setNotLoginVisible(true);
		} else {
			this.setNotLoginVisible(false);
		}
		this.updateFooter();
		this.hideProgress();
	}

	/**
	 * 更新Listview底部显示
	 * **/
	public void updateFooter() {
		if (this.listView == null) {
			LogManager.error("MsgListFragment",
					"updateListViewFooter() 设置页脚，列表为空");
		} else {
			try {
				// 最多加载10页
				if (pageIndex >= 10) {
					if (footerState == 1) {
						this.listView.removeFooterView(this.loadMoreFooter);
					}
					if (footerState != 2) {
						footerState = 2;
						this.listView.addFooterView(this.maxPageFooter);
					}
				} else if (pageIndex == totalPages) {
					if (footerState == 1) {
						footerState = 0;
						this.listView.removeFooterView(this.loadMoreFooter);
					} else if (footerState == 2) {
						footerState = 0;
						this.listView.removeFooterView(this.maxPageFooter);
					}
				} else {
					if (footerState == 0) {
						footerState = 1;
						this.listView.addFooterView(this.loadMoreFooter);
					} else if (footerState == 2) {
						footerState = 1;
						listView.removeFooterView(this.maxPageFooter);
						listView.addFooterView(this.loadMoreFooter);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogManager.errorWithException("MsgListFragment", e);
			}
		}
	}

	// Detaches whichever footer footerState says is attached and resets the state to 0. A state of
	// 0 does nothing.
	private void removeFooter() {
		try {
			if (this.footerState == 1) {
				footerState = 0;
				this.listView.removeFooterView(this.loadMoreFooter);
			} else if (footerState == 2) {
				this.footerState = 0;
				this.listView.removeFooterView(this.maxPageFooter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 列表滑动到底部时加载更多
	 * **/
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				AppRuntime.ready = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				AppRuntime.ready = false;
				checkLoadMore(view);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				AppRuntime.ready = true;
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		private void checkLoadMore(AbsListView view) {
			// getCount includes footer rows, so this is true when the footer, or the last message
			// if there is no footer, is fully scrolled into view.
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				if (adapter.messages == null) {
					LogManager.error("MsgListFragment",
							"scrollMsgListHandle() 滑动消息列表，列表中数据集合为空");
				} else if (idle) {
					loadMore(false);
				}
			}
		}
	};

	/**
	 * 加载圈
	 * **/
	private void showProgress() {
		ViewUtil.setVisibilityIfChanged(progressLayout, View.VISIBLE);
	}

	private void hideProgress() {
		ViewUtil.setVisibilityIfChanged(progressLayout, View.GONE);
	}

	/**
	 * 设置未登录状态
	 * **/
	private void setNotLoginVisible(boolean _visible) {
		if (notLoginLayout != null) {
			if (_visible) {
				notLoginLayout.setVisibility(View.VISIBLE);
			} else {
				notLoginLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 更新“空”，即若数据集合为空则显示空View面板
	 * **/
	@SuppressWarnings("deprecation")
	private void updateEmptyView() {
		if (adapter.messages == null || adapter.messages.size() == 0) {
			this.showEmptyView();
			this.removeFooter();
		} else {
			if(this.notLoginLayout != null){
				this.notLoginLayout.setVisibility(View.GONE);
			}
		}
	}

	private void showEmptyView() {
		if (this.emptyViewLayout != null)
			this.emptyViewLayout.setVisibility(View.VISIBLE);
		if (this.emptyImage != null)
			this.emptyImage.setVisibility(View.VISIBLE);
	}

	/**
	 * handler -UI主线程消息处理
	 * **/
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what > 0) {
				int pos = msg.arg1;
				if (adapter == null || pos >= adapter.getCount()) {
					LogManager
							.error("MsgListFragment",
									"handleMessage() 传递的消息位置大于消息列表个数pos="
											+ pos + ", size="
											+ adapter.getCount());
				} else {
					ShareMsg m = adapter.getMessage(pos);
					if (msg.what == 0x04 || msg.what == 0x05) {
						pendingDialog.dismiss();
						contextMenu.dismiss();
					} else if (msg.what == 0x06) {
						deleteMsgById(adapter.getMessage(pos)._id);
						pendingDialog.dismiss();
						contextMenu.dismiss();
					}
				}
			}
		}
	};

	/**
	 * handler -消息处理
	 * **/
	@SuppressLint("HandlerLeak")
	private Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1050) {
				MsgListFragment.this.hideProgress();
				String err = (String) msg.obj;
				if (!TextUtils.isEmpty(err)) {
					Toast.makeText(MsgListFragment.this.context, err,
							Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 1064) {
				MsgListFragment.this.hideProgress();
				ShareMsg m = (ShareMsg) msg.obj;
				handleDelMsg(m);
				// After deleting the invitation message this closes the current activity and
				// starts ReLoginActivity with the stored mobile and password to load the new
				// home's data.
				MsgListFragment.this.getActivity().finish();
				ReLoginActivity.start(MsgListFragment.this.context,
						"加入新家庭成功！", "正在获取家庭信息，请稍后...", UserManager.getUserInfo().mobile,
						UserManager.getUserInfo().password);
			} else if (msg.what == 1051) {
				MsgListFragment.this.hideProgress();
				ShareMsg m = (ShareMsg) msg.obj;
				handleDelMsg(m);
			}
			// -----------消息数据加载相关----------------------------------
			else if (msg.what == 0x00) {
				handleFirstPage(msg);
			} else if (msg.what == 0x01) {
				handleListResult(msg);
			} else if (msg.what == 0x03) { // 异常了
				MsgListFragment.this.hideProgress();
				MsgListFragment.this.idle = true;
			}
			// -----------删除消息相关----------------------------------
			else if (msg.what == 0x04 || msg.what == 0x05) {
				String errorMessage = (String) msg.obj;
				if (!TextUtils.isEmpty(errorMessage)) {
					Toast.makeText(MsgListFragment.this.context, errorMessage,
							Toast.LENGTH_SHORT).show();
				}
				MsgListFragment.this.hideProgress();
			} else if (msg.what == 1003) {
				MsgListFragment.this.showProgress();
			}
			// -----------特殊显示控制操作------------------------------
			else if (msg.what == 0xC8) { // 展现消息条目菜单
				showItemMenu(msg);
			}
			// -----------刷新消息列表相关------------------------------
			else if (msg.what == 1001) {
				ShareMsg m = (ShareMsg) msg.obj;
				handleDelMsg(m);
			}
			// -----------提示消息相关------------------------------
			else if (msg.what == 1007
					|| msg.what == 1008) {
				String err = (String) msg.obj;
				if (!TextUtils.isEmpty(err)) {
					Toast.makeText(MsgListFragment.this.context, err,
							Toast.LENGTH_SHORT).show();
				}
			}
			// -----------设备管理相关------------------------------
			else if (msg.what == 1055) {
				// 添加设备成功后的刷新消息，此处不做处理
			} else if (msg.what == 1057) {
				MsgListFragment.this.onConfirmDumbDevice(msg);
			} else if (msg.what == 1058) {
				// The delete reply carries the id and result code in the Bundle. An empty text
				// makes onDelMsgResult build the message from the code.
				Bundle b = msg.getData();
				String msgId = b.getString("_id");
				int ret = b.getInt("ret");
				MsgListFragment.this.onDelMsgResult(msgId, ret, "");
			} else if (msg.what == 1059) {
				String errorMessage = (String) msg.obj;
				if (!TextUtils.isEmpty(errorMessage)) {
					Toast.makeText(MsgListFragment.this.context, errorMessage,
							Toast.LENGTH_SHORT).show();
				}
				MsgListFragment.this.hideProgress();
			} else if (msg.what == 1060) {
				Bundle b = msg.getData();
				String msgId = b.getString("_id");
				int ret = b.getInt("ret");
				String errorMessage = (String) msg.obj;
				MsgListFragment.this.onDelMsgResult(msgId, ret, errorMessage);
			} else if (msg.what == 1002) {
				if (adapter != null) {
					adapter.refresh();
				}
			} else if (msg.what == 1061) { // 确认健康数据成功
				LogManager.info("MsgListFragment",
						"health 确认健康数据成功……" + DateUtils.currentTimeTruncatedMillis());
				MsgListFragment.this.hideProgress();
				String errorMessage = (String) msg.obj;
				if (!TextUtils.isEmpty(errorMessage)) {
					Toast.makeText(MsgListFragment.this.context, errorMessage,
							Toast.LENGTH_SHORT).show();
				}
				// The health message id arrives as an int in arg1 and is turned into a String to
				// match ShareMsg._id in deleteMsgById.
				int msgId = msg.arg1;
				MsgListFragment.this.deleteMsgById(String.valueOf(msgId));
				// 发广播通知刷新健康数据
				Intent h = new Intent();
				h.setAction("notice_health_data_refresh");
				AppRuntime.getInstance().context.sendBroadcast(h);
			} else if (msg.what == 1062) { // 确认健康数据失败
				LogManager.info("MsgListFragment",
						"health 确认健康数据失败……" + DateUtils.currentTimeTruncatedMillis());
				MsgListFragment.this.hideProgress();
				String errorMessage = (String) msg.obj;
				if (!TextUtils.isEmpty(errorMessage)) {
					Toast.makeText(MsgListFragment.this.context, errorMessage,
							Toast.LENGTH_SHORT).show();
				}
				int msgId = msg.arg1;
				MsgListFragment.this.deleteMsgById(String.valueOf(msgId));
			} else if (msg.what == 1063) {
				if (adapter.hasMessages()) {
					int msgId = msg.arg1;
					MsgListFragment.this.deleteMsgById(String.valueOf(msgId));
					int notificationId = msg.arg2;
					// A notification id of 0 means there is no notification to cancel.
					if (notificationId != 0) {
						AppNotification.cancelNotification(
								MsgListFragment.this.context, notificationId);
					}
				}
			}
		}
	};

	// ==================================监听=======================================

	// 登录后广播接收器-focus**
	private class LoginBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Reloads only when AppRuntime.serviceFlag is set; other login broadcasts are logged and
		 * ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// 用户登录成功后进行渲染
			String bcAction = intent.getAction();
			if (bcAction.equals(ServiceActions.BC_LOGIN)) {
				// 重新加载数据
				LogManager.debug("MsgListFragment", "onReceive() 消息界面，收到登录广播，是否切换帐号="
						+ AppRuntime.serviceFlag);
				if (AppRuntime.serviceFlag) {
					MsgListFragment.this.reloadAfterLogin();
				}
			}
		}
	}

	/** 中控设备变动广播 */
	private class CenterDevChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 判断是否为中控设备变动广播
			String action = intent.getAction();
			// The registered filter holds only this action, so this check just confirms it before
			// refreshing the adapter.
			if (action.equals("center_dev_change_bc")) {
				LogManager.debug("MsgListFragment", "onReceive() 收到主机设备变动广播="
						+ action);
				if (adapter != null) {
					adapter.refresh();
				}
			}
		}
	}

	/**
	 * 注册登录广播接收器
	 * **/
	private void registerLoginReceiver() {
		loginReceiver = new LoginBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ServiceActions.BC_LOGIN);
		// Only senders holding BROADCAST_PERMISSION reach this receiver. It is registered on the
		// fragment's context, so unregisterLoginReceiver must use that same context.
		this.context.registerReceiver(loginReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
	}

	/**
	 * 取消注册登录广播接收器
	 * **/
	private void unregisterLoginReceiver() {
		if (loginReceiver != null) {
			context.unregisterReceiver(loginReceiver);
			loginReceiver = null;
		}
	}

	/** 注册中控设备变动广播接收器-focus** */
	private void registerCenterDevReceiver() {
		// The receiver instance is reused if it already exists. Registration uses runtime.context,
		// and unregisterCenterDevReceiver unregisters from that same context.
		if (centerDevReceiver == null) {
			centerDevReceiver = new CenterDevChangeReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("center_dev_change_bc");
		runtime.context.registerReceiver(centerDevReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
	}

	/** 取消注册中控设备变动广播接收器-focus** */
	private void unregisterCenterDevReceiver() {
		if (centerDevReceiver != null) {
			runtime.context.unregisterReceiver(centerDevReceiver);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterLoginReceiver();
		unregisterCenterDevReceiver();
		if (overdueTimer != null) {
			overdueTimer.cancel();
			overdueTimer = null;
		}
	}
}
