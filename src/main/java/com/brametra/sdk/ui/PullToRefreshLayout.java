/*
 * A vertical pull-to-refresh container with exactly three children: a header, a content view and a
 * footer. The header sits above the content and the footer below it, and all three move together.
 * Touch interception decides whether a gesture is a vertical drag. onTouchEvent scales the finger
 * movement by dragRatio, adds it to pullOffset, shifts the views and advances the State. On
 * release, a RELEASE state fires the RefreshListener, and a ViewFlinger animates the views either
 * to the hold position or back to zero. pullOffset mirrors contentView's top edge and is resynced
 * from it whenever a fling stops. After the caller reports a result, a reset is posted 1000 ms
 * later.
 */
package com.brametra.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 支持下拉刷新/上拉加载的布局.使用说明：
 * <ol>
 * <li>继承PullToRefreshLayout,并添加3个子View(分别用来作为header,content和footer)</li>
 * <li>通过{@link #setPullDownEnabled(boolean)}和{@link #setPullUpEnabled(boolean)}
 * 设置下拉刷新和上拉加载当前是否可用</li>
 * <li>通过{@link #setOnRefreshListener(RefreshListener)}设置刷新监听器</li>
 * <li>刷新/加载完成后,通过{@link #setRefreshFinished(RefreshResult)}或
 * {@link #setLoadMoreFinished(RefreshResult)}更新视图状态</li>
 * <li>通过{@link #setStateUpdater(StateUpdater)}设置显示状态更新器,更新header和footer显示视图</li>
 * <li>如果对{@link StateUpdater}的默认实现{@link RefreshStateUpdater}不满意,
 * 可以继承{@link PullToRefreshLayout}并重写{@link #onFinishInflate()}方法,
 * 通过{@link #setStateUpdater(StateUpdater)}指定自定义的{@link StateUpdater}</li>
 * </ol>
 *
 * @see RefreshStateUpdater RefreshStateUpdater
 */
public class PullToRefreshLayout extends ViewGroup {

	private ViewFlinger scroller;

	private View headerView;
	private View contentView;
	private View footerView;

	private State state = State.INIT;

	private ScrollListener scrollListener;
	private RefreshListener refreshListener;

	/**
	 * A value of -1 means unset. The first layout replaces it with the header's measured height,
	 * unless setReleaseToRefreshDistance ran first.
	 */
	private float refreshDistance = -1;
	private float loadDistance = -1;
	/**
	 * Positive while pulled down, with the header showing; negative while pulled up, with the
	 * footer showing.
	 */
	private float pullOffset;
	/**
	 * With the default of 0.3, a 100 px finger move shifts the views by 30 px.
	 */
	private float dragRatio = 0.3f;

	private float lastY;
	private float downX;
	private float downY;
	private boolean verticalDrag;
	private int touchSlop;
	private boolean dragging;

	private StateUpdater stateUpdater;
	private boolean layoutInitialized;
	private boolean pullDownEnabled = true;
	private boolean pullUpEnabled = true;
	private boolean releaseRefreshInstantly;
	private boolean releaseLoadInstantly;
	/**
	 * True between ACTION_DOWN and UP/CANCEL. While it is set, the finished callbacks do not
	 * schedule the delayed reset.
	 */
	private boolean touching;
	/**
	 * Kept as a field so ACTION_DOWN can cancel a pending reset with removeCallbacks on
	 * contentView.
	 */
	private Runnable resetRunnable = new Runnable() {

		@Override
		public void run() {
			resetPosition();
		}
	};

	public enum RefreshResult {SUCCESS, FAILED}

	public enum State {
		INIT,
		PULL_TO_REFRESH,
		RELEASE_TO_REFRESH,
		REFRESHING,
		REFRESH_SUCCESS,
		REFRESH_FAILED,
		PULL_TO_LOAD,
		RELEASE_TO_LOAD,
		LOADING,
		LOAD_SUCCESS,
		LOAD_FAILED
	}

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	/**
	 * 初始化
	 *
	 * @param context 传入的Context
	 */
	private void initView(Context context) {
		// In the layout editor, touch slop and the default updater are skipped.
		if (!isInEditMode()) {
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			setStateUpdater(new RefreshStateUpdater());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured with the parent's specs so onLayout can read the header and footer
		// heights.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int pos = 0;
		// The first pass captures the children and sets up the flinger. Later passes lay out from
		// contentView's current top, so a relayout keeps the current pull. For example, with pos
		// 120 the header spans from 120 minus its height up to 120, the content spans 120 to 120
		// plus the height, and the footer sits just below.
		if (!layoutInitialized) {
			layoutInitialized = true;
			// 获取三个子View
			if (getChildCount() != 3) {
				throw new IllegalStateException("PullToRefreshLayout should have 3 child views.");
			}
			headerView = getChildAt(0);
			contentView = getChildAt(1);
			footerView = getChildAt(2);
			float measuredHeight = headerView.getMeasuredHeight();
			// 初始化refreshHeight和loadHeight
			if (refreshDistance == -1) {
				refreshDistance = measuredHeight;
			}
			if (loadDistance == -1) {
				loadDistance = footerView.getMeasuredHeight();
			}
			scroller = new ViewFlinger(new View[]{headerView, contentView, footerView});
			scroller.setOnScrollListener(new ViewFlinger.ScrollListener() {

				@Override
				public void onScrollStart(View[] views) {
				}

				@Override
				public void onScroll(View[] views, int dx, int dy) {
					pullOffset += dy;
					if (scrollListener != null) {
						// The old position is rebuilt as pullOffset minus dy, because dy has
						// already been added.
						scrollListener.onScrolled((int) (pullOffset - dy), (int) pullOffset);
					}
				}

				@Override
				public void onStop(View[] views) {
					// Resyncs pullOffset from the real top when an animation is stopped early, so
					// the next drag starts from where the views actually are.
					pullOffset = contentView.getTop();
				}

				@Override
				public void onFinish(View[] views) {
					pullOffset = contentView.getTop();
				}
			});
			if (stateUpdater != null) {
				stateUpdater.init(headerView, footerView);
			}
		} else {
			pos = contentView.getTop();
		}
		headerView.layout(0, pos - headerView.getMeasuredHeight(),
				headerView.getMeasuredWidth(), pos);
		contentView.layout(0, pos,
				contentView.getMeasuredWidth(), pos + getHeight());
		footerView.layout(0, pos + getHeight(),
				footerView.getMeasuredWidth(), pos + getHeight()
						+ footerView.getMeasuredHeight());
	}

	/**
	 * 移动視圖下拉/上拉的视图
	 */
	private void moveViews() {
		// pullOffset is truncated to whole pixels, and all three views are offset by the same
		// delta. For example, pullOffset 30.7 with a top of 0 gives a delta of 30. Because oldPos
		// is 0 and the delta is positive, the header is relaid out.
		int newPos = (int) pullOffset;
		int oldPos = contentView.getTop();
		if (newPos == oldPos) {
			return;
		}
		int delta = newPos - oldPos;
		headerView.offsetTopAndBottom(delta);
		contentView.offsetTopAndBottom(delta);
		footerView.offsetTopAndBottom(delta);
		// 如果offset为0，那么需要重新requestLayout偏移后的位置
		if (oldPos == 0) {
			if (delta > 0) {
				headerView.requestLayout();
			} else {
				footerView.requestLayout();
			}
		}
		if (scrollListener != null) {
			scrollListener.onScrolled(oldPos, newPos);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean isAccept = false;
		// 判断手势的意图
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touching = true;
				// Each new touch resets the gesture tracking and halts any running animation, so
				// the finger takes over from the current position.
				downX = ev.getX();
				downY = ev.getY();
				lastY = downY;
				verticalDrag = true;
				dragging = false;
				// 取消尝试回到默认位置的动作
				contentView.removeCallbacks(resetRunnable);
				stopScroll();
				break;

			case MotionEvent.ACTION_MOVE:
				// Once the views are offset, any move counts as a drag.
				if (pullOffset != 0) {
					dragging = true;
				} else if (!dragging) {
					float dx = Math.abs(ev.getX() - downX);
					float dy = Math.abs(ev.getY() - downY);
					// Direction is decided only once the finger passes the touch slop. For
					// example, dx 20 and dy 10 give a ratio of 0.5, which is treated as horizontal
					// and not intercepted.
					if (dx >= touchSlop || dy >= touchSlop) {
						// 如果绝对值的比大于1，表示为垂直拖动（下拉或者上拉）
						if (dy / dx < 1) {
							verticalDrag = false;
						}
						dragging = true;
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touching = false;
				onRelease();
				break;
		}
		// While offset, every event is intercepted. At rest, the drag must be vertical, and for
		// StateChecker content the direction's canPull check must also pass.
		if (pullOffset != 0) {
			isAccept = true;
		} else {
			isAccept = dragging
					&& verticalDrag;
			if (contentView instanceof StateChecker) {
				if (ev.getY() - downY > 0) {// 下拉
					isAccept = canPullDown() && isAccept;
				} else {// 上拉
					isAccept = canPullUp() && isAccept;
				}
			}
		}
		if (isAccept) {
			// Keeps ancestors from stealing the gesture once this view has claimed it.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return isAccept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE: {
				float delta = (event.getY() - lastY) * dragRatio;
				if (delta == 0) {
					break;
				}
				if (pullOffset == 0) {
					// 拦截过来的delta有可能不允许滑动，这里做再次判断，防止拦截点和view的canPull*方法返回的状态的不一致
					if (delta > 0 && !canPullDown()) {
						delta = 0;
					}
					if (delta < 0 && !canPullUp()) {
						delta = 0;
					}
				} else if (pullOffset < 0) {
					// Crossing from a pulled-up position past zero stops exactly at zero when
					// pulling down is not allowed. For example, pullOffset -10 with a delta of 25
					// becomes a delta of 10.
					if (delta > 0 && pullOffset + delta > 0) {
						if (!canPullDown()) {
							// 设置offset的偏移量，不允许继续下拉
							delta = -pullOffset;
						}
					}
				} else { // offset > 0
					if (delta < 0 && pullOffset + delta < 0 && !canPullUp()) {
						delta = -pullOffset;
					}
				}
				if (delta == 0) {
					break;
				}
				// 判断是否超过拖动的最大值
				if (pullOffset + delta > getMeasuredHeight()) {
					delta = getMeasuredHeight() - pullOffset;
				}
				// 判断是否超过拖动的最大值
				else if (pullOffset + delta < -getMeasuredHeight()) {
					delta = -getMeasuredHeight() - pullOffset;
				}
				if (delta != 0) {
					// lastY advances only when a move is applied.
					lastY = event.getY();
					pullOffset += delta;
					moveViews();
					// 判断是否切换状态
					// 下拉
					if (pullOffset > 0) {
						// 判断下拉刷新的状态
						if (pullOffset < refreshDistance && state != State.PULL_TO_REFRESH
								&& state != State.REFRESHING) {
							setState(State.PULL_TO_REFRESH);
						}
						if (pullOffset >= refreshDistance && state != State.RELEASE_TO_REFRESH
								&& state != State.REFRESHING) {
							setState(State.RELEASE_TO_REFRESH);
						}
					} else if (pullOffset < 0) {
						// 上拉
						// 判断上拉加载的状态
						if (-pullOffset < loadDistance && state != State.PULL_TO_LOAD
								&& state != State.LOADING) {
							setState(State.PULL_TO_LOAD);
						}
						if (-pullOffset >= loadDistance && state != State.RELEASE_TO_LOAD
								&& state != State.LOADING) {
							setState(State.RELEASE_TO_LOAD);
						}

					}
				}
			}
			break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touching = false;
				onRelease();
				break;
		}
		return true;
	}

	/**
	 * 手指松开屏幕
	 */
	private void onRelease() {
		// 根据当前的状态判断是否触发接口回调
		if (state == State.RELEASE_TO_REFRESH) {
			// 设置状态
			if (releaseRefreshInstantly) {
				setState(State.INIT);
			} else {
				setState(State.REFRESHING);
			}
			// 刷新操作
			if (refreshListener != null) {
				refreshListener.onRefresh();
			}
		} else if (state == State.RELEASE_TO_LOAD) {
			// 设置状态
			if (releaseLoadInstantly) {
				setState(State.INIT);
			} else {
				setState(State.LOADING);
			}
			// 加载操作
			if (refreshListener != null) {
				refreshListener.onLoadMore();
			}
		}
		// 刷新操作完成后，没有更新状态，则隐藏header和footer
		int pos = contentView.getTop();
		// Holds at refreshDistance only if the release happened beyond it. For example, with
		// distance 100, a top of 150 settles at 100, while a top of 80 springs back to 0.
		if (state == State.REFRESHING && pos > refreshDistance) {
			scrollToRefresh();
		} else if (state == State.LOADING && pos < -loadDistance) {
			scrollToLoad();
		} else {
			resetPosition();
		}
	}

	/**
	 * 是否允许下拉
	 *
	 * @return true表示允许下拉
	 */
	private boolean canPullDown() {
		// Pulling down is blocked while LOADING. For StateChecker content, its isValid must also
		// return true.
		if (contentView instanceof StateChecker) {
			return ((StateChecker) contentView).isValid() && pullDownEnabled
					&& state != State.LOADING;
		} else {
			return pullDownEnabled && state != State.LOADING;
		}
	}

	/**
	 * 是否允许上拉
	 *
	 * @return true表示允许上拉
	 */
	private boolean canPullUp() {
		// Pulling up is blocked while REFRESHING. For StateChecker content, its isDismissible must
		// also return true.
		if (contentView instanceof StateChecker) {
			return ((StateChecker) contentView).isDismissible() && pullUpEnabled
					&& state != State.REFRESHING;
		} else {
			return pullUpEnabled && state != State.REFRESHING;
		}
	}

	/**
	 * 回滚到初始位置
	 */
	private void resetPosition() {
		int pos = contentView.getTop();
		// Asks the flinger to move the views by -pos, bringing the top back to 0.
		scroller.startScroll(0, -pos, Math.abs(pos));
	}

	/**
	 * 回滚到正向刷新位置
	 */
	private void scrollToRefresh() {
		// For example, a top of 150 and a refreshDistance of 100 give a delta of 50, so the views
		// move by -50.
		int delta = (int) (contentView.getTop() - refreshDistance);
		scroller.startScroll(0, -delta, Math.abs(delta));
	}

	/**
	 * 回滚到加载位置
	 */
	private void scrollToLoad() {
		// For example, a top of -150 and a loadDistance of 100 give a delta of -50, so the views
		// move by +50 to -100.
		int delta = (int) (contentView.getTop() + loadDistance);
		scroller.startScroll(0, -delta, Math.abs(delta));
	}

	/**
	 * 停止动画
	 */
	private void stopScroll() {
		scroller.stop();
	}

	/**
	 * 设置状态
	 *
	 * @param newState 新的状态
	 */
	private void setState(State newState) {
		State oldState = state;
		state = newState;
		// Every state change is passed to the updater with both the old and the new state.
		if (stateUpdater != null) {
			stateUpdater.onStateChanged(oldState, newState);
		}
	}

	/**
	 * 设置头部视图释放加载的距离,默认为刷新视图的高度，必须为正数
	 *
	 * @param distance 刷新距离，必须为正数
	 */
	public void setReleaseToRefreshDistance(float distance) {
		if (distance <= 0) {
			throw new IllegalArgumentException("Release to refresh distance must be positive.");
		}
		// Setting this before the first layout keeps it, because onLayout only fills the -1
		// default.
		refreshDistance = distance;
	}

	/**
	 * 设置底部视图释放加载的距离,默认为加载视图的高度，必须为正数
	 *
	 * @param distance 加载距离，必须为正数
	 */
	public void setReleaseToLoadDistance(float distance) {
		if (distance <= 0) {
			throw new IllegalArgumentException("Release to load distance must be positive.");
		}
		loadDistance = distance;
	}

	/**
	 * 设置滑动距离与手指移动距离的比
	 *
	 * @param radio 滑动距离与手指移动距离的比
	 */
	public void setDraggingMoveRadio(float radio) {
		dragRatio = radio;
	}

	/**
	 * 设置偏移变化监听器
	 *
	 * @param listener 监听器
	 */
	public void setOnScrollChangedListener(ScrollListener listener) {
		scrollListener = listener;
	}

	/**
	 * 设置刷新监听器
	 *
	 * @param listener 监听器
	 */
	public void setOnRefreshListener(RefreshListener listener) {
		refreshListener = listener;
	}

	/**
	 * 设置状态更新器
	 *
	 * @param stateUpdater 状态更新器
	 */
	public void setStateUpdater(StateUpdater stateUpdater) {
		this.stateUpdater = stateUpdater;
		// Before the first layout there are no header or footer yet, so onLayout calls init later
		// instead.
		if (layoutInitialized) {
			this.stateUpdater.init(headerView, footerView);
		}
	}

	/**
	 * 获取默认的刷新视图更新器
	 *
	 * @return 如果当前的更新器就是默认的更新器，那么返回之，否则返回null
	 */
	public RefreshStateUpdater getDefaultStateUpdater() {
		return stateUpdater instanceof RefreshStateUpdater ? (RefreshStateUpdater) stateUpdater
				: null;
	}

	/**
	 * 是否允许下拉刷新
	 *
	 * @param enable 如果true，允许下拉刷新，否则不允许
	 */
	public void setPullDownEnabled(boolean enable) {
		pullDownEnabled = enable;
	}

	/**
	 * 是否允许上拉加载
	 *
	 * @param enable 如果true，允许上拉加载，否则不允许
	 */
	public void setPullUpEnabled(boolean enable) {
		pullUpEnabled = enable;
	}

	/**
	 * 是否立即释放触发刷新
	 *
	 * @param instantly 如果true，将不再保持释放状态，而是立即回弹
	 */
	public void setReleasePullRefreshInstantly(boolean instantly) {
		releaseRefreshInstantly = instantly;
	}

	/**
	 * 是否立即释放触发加载更多
	 *
	 * @param instantly 如果true，将不再保持释放状态，而是立即回弹
	 */
	public void setReleaseLoadMoreInstantly(boolean instantly) {
		releaseLoadInstantly = instantly;
	}

	/**
	 * 当刷新结束后调用此方法告知结果
	 *
	 * @param result 刷新结果
	 */
	public void setRefreshFinished(RefreshResult result) {
		// Ignored unless a refresh is in progress. If the finger is still down, no reset is
		// posted, and the next release springs back because the state is no longer REFRESHING.
		if (state == State.REFRESHING) {
			switch (result) {
				case SUCCESS:
					setState(State.REFRESH_SUCCESS);
					break;
				case FAILED:
					setState(State.REFRESH_FAILED);
					break;
			}
			if (!touching) {
				contentView.postDelayed(resetRunnable, 1000);
			}
		}
	}

	/**
	 * 当加载更多结束后调用此方法告知结果
	 *
	 * @param result 加载结果
	 */
	public void setLoadMoreFinished(RefreshResult result) {
		// Mirrors setRefreshFinished for the footer. It only acts while LOADING.
		if (state == State.LOADING) {
			switch (result) {
				case SUCCESS:
					setState(State.LOAD_SUCCESS);
					break;
				case FAILED:
					setState(State.LOAD_FAILED);
					break;
			}
			if (!touching) {
				contentView.postDelayed(resetRunnable, 1000);
			}
		}
	}

	/**
	 * 刷新接口
	 *
	 */
	public interface RefreshListener {
		/**
		 * 刷新操作时回调
		 */
		void onRefresh();

		/**
		 * 加载操作时回调
		 */
		void onLoadMore();
	}

	/**
	 * 偏移变化监听器.
	 *
	 * @see PullToRefreshLayout#setOnScrollChangedListener(ScrollListener)
	 */
	public interface ScrollListener {
		/**
		 * 当视图的位置发生变化时回调
		 *
		 * @param oldPos 变化前的位置
		 * @param newPos 变化后的位置
		 */
		void onScrolled(int oldPos, int newPos);
	}

	/**
	 * 状态更新器,用于更新header和footer视图,方便样式定制
	 *
	 * @see PullToRefreshLayout#setStateUpdater(StateUpdater)
	 * @see PullToRefreshLayout#onFinishInflate()
	 */
	public interface StateUpdater {
		/**
		 * 刷新/加载状态改变
		 *
		 * @param oldState 原状态
		 * @param newState 新状态
		 */
		void onStateChanged(State oldState, State newState);

		/**
		 * 初始化
		 *
		 * @param header header视图
		 * @param footer footer视图
		 */
		void init(View header, View footer);
	}
}
