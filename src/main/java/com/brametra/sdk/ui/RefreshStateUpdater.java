/*
 * Default StateUpdater that drives the header and footer widgets. init builds the arrow-flip and
 * spinner animations, fills any prompt text still null from string resources, and finds the icon
 * and text children by id. onStateChanged then switches visibility, animations and text for each
 * State. A text set through setPullText before init survives, because init only fills null fields.
 */
package com.brametra.sdk.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.brametra.sdk.R;

/**
 * 默认的刷新状态更新器，如果能满足样式就直接使用，否则可通过{@link PullToRefreshLayout#getDefaultStateUpdater()}
 * 将其获取并设置提示文字.
 *
 * @see PullToRefreshLayout
 */
public class RefreshStateUpdater implements PullToRefreshLayout.StateUpdater {

	private View pullIcon;
	private TextView stateText;
	private View refreshingIcon;
	private View stateIcon;

	/**
	 * One instance is shared by both the header arrow and the footer arrow.
	 */
	private RotateAnimation pullArrowAnimation;
	private RotateAnimation rotateAnimation;

	private String pullText;
	private String releaseText;
	private String refreshingText;
	private String refreshSucceedText;
	private String refreshFailText;

	private View loadPullIcon;
	private TextView loadStateText;
	private View loadingIcon;
	private View loadStateIcon;

	private String pullUpText;
	private String releaseLoadText;
	private String loadingText;
	private String loadSucceedText;
	private String loadFailText;

	@Override
	public void init(View header, View footer) {
		Context context = header.getContext();

		// Flips 180 degrees about the center in 100 ms. Fill-after keeps the arrow flipped until
		// the animation is cleared.
		pullArrowAnimation = new RotateAnimation(0, 180,
			RotateAnimation.RELATIVE_TO_SELF, 0.5f,
			RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		pullArrowAnimation.setRepeatCount(0);
		pullArrowAnimation.setDuration(100);
		pullArrowAnimation.setFillAfter(true);

		// Spins endlessly, one turn every 1500 ms, until clearAnimation stops it.
		rotateAnimation = new RotateAnimation(0, 360,
			RotateAnimation.RELATIVE_TO_SELF, 0.5f,
			RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(1500);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);

		LinearInterpolator linearInterpolator = new LinearInterpolator();
		pullArrowAnimation.setInterpolator(linearInterpolator);
		rotateAnimation.setInterpolator(linearInterpolator);

		// Only null texts take resource defaults, so values set beforehand are kept.
		if (pullText == null) {
			pullText = context.getResources().getString(R.string.pull_to_refresh);
		}
		if (releaseText == null) {
			releaseText = context.getResources().getString(R.string.release_to_refresh);
		}
		if (refreshingText == null) {
			refreshingText = context.getResources().getString(R.string.refreshing);
		}
		if (refreshSucceedText == null) {
			refreshSucceedText = context.getResources().getString(R.string.refresh_succeed);
		}
		if (refreshFailText == null) {
			refreshFailText = context.getResources().getString(R.string.refresh_fail);
		}

		if (pullUpText == null) {
			pullUpText = context.getResources().getString(R.string.pullup_to_load);
		}
		if (releaseLoadText == null) {
			releaseLoadText = context.getResources().getString(R.string.release_to_load);
		}
		if (loadingText == null) {
			loadingText = context.getResources().getString(R.string.loading);
		}
		if (loadSucceedText == null) {
			loadSucceedText = context.getResources().getString(R.string.load_succeed);
		}
		if (loadFailText == null) {
			loadFailText = context.getResources().getString(R.string.load_fail);
		}

		// The header must contain these ids. Its text starts as the pull prompt.
		pullIcon = header.findViewById(R.id.pull_icon);
		stateText = (TextView) header.findViewById(R.id.state_tv);
		stateText.setText(pullText);
		refreshingIcon = header.findViewById(R.id.refreshing_icon);
		stateIcon = header.findViewById(R.id.state_iv);

		// The footer must contain these ids. Its text is first set when a load state arrives.
		loadPullIcon = footer.findViewById(R.id.pullup_icon);
		loadStateText = (TextView) footer.findViewById(R.id.loadstate_tv);
		loadingIcon = footer.findViewById(R.id.loading_icon);
		loadStateIcon = footer.findViewById(R.id.loadstate_iv);
	}

	@Override
	public void onStateChanged(PullToRefreshLayout.State oldState, PullToRefreshLayout.State newState) {
		// 下拉刷新需要设置刷新框的图片
		switch (newState) {
			case PULL_TO_REFRESH:
				stateIcon.setVisibility(View.GONE);
				stateText.setText(pullText);
				// Clearing the animation returns a flipped arrow to its original direction.
				pullIcon.clearAnimation();
				pullIcon.setVisibility(View.VISIBLE);
				break;
			case RELEASE_TO_REFRESH:
				stateText.setText(releaseText);
				// The flip plays only when coming straight from the pull state.
				if (oldState == PullToRefreshLayout.State.PULL_TO_REFRESH) {
					pullIcon.startAnimation(pullArrowAnimation);
				}
				break;
			case REFRESHING:
				pullIcon.clearAnimation();
				refreshingIcon.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the arrow's space in the layout.
				pullIcon.setVisibility(View.INVISIBLE);
				refreshingIcon.startAnimation(rotateAnimation);
				stateText.setText(refreshingText);
				break;
			case REFRESH_SUCCESS:
				// Stops the endless spin before showing the result icon.
				refreshingIcon.clearAnimation();
				refreshingIcon.setVisibility(View.GONE);
				stateIcon.setVisibility(View.VISIBLE);
				stateText.setText(refreshSucceedText);
				stateIcon.setBackgroundResource(R.drawable.icon_pull_to_refresh_data_load_succeed);
				break;
			case REFRESH_FAILED:
				refreshingIcon.clearAnimation();
				refreshingIcon.setVisibility(View.GONE);
				stateIcon.setVisibility(View.VISIBLE);
				stateText.setText(refreshFailText);
				stateIcon.setBackgroundResource(R.drawable.icon_pull_to_refresh_data_load_failed);
				break;
			case PULL_TO_LOAD:
				loadStateIcon.setVisibility(View.GONE);
				loadStateText.setText(pullUpText);
				loadPullIcon.clearAnimation();
				loadPullIcon.setVisibility(View.VISIBLE);
				break;
			case RELEASE_TO_LOAD:
				loadStateText.setText(releaseLoadText);
				if (oldState == PullToRefreshLayout.State.PULL_TO_LOAD) {
					loadPullIcon.startAnimation(pullArrowAnimation);
				}
				break;
			case LOADING:
				loadPullIcon.clearAnimation();
				loadingIcon.setVisibility(View.VISIBLE);
				loadPullIcon.setVisibility(View.INVISIBLE);
				loadingIcon.startAnimation(rotateAnimation);
				loadStateText.setText(loadingText);
				break;
			case LOAD_SUCCESS:
				loadingIcon.clearAnimation();
				loadingIcon.setVisibility(View.GONE);
				loadStateIcon.setVisibility(View.VISIBLE);
				loadStateText.setText(loadSucceedText);
				loadStateIcon.setBackgroundResource(R.drawable.icon_pull_to_refresh_data_load_succeed);
				break;
			case LOAD_FAILED:
				loadingIcon.clearAnimation();
				loadingIcon.setVisibility(View.GONE);
				loadStateIcon.setVisibility(View.VISIBLE);
				loadStateText.setText(loadFailText);
				loadStateIcon.setBackgroundResource(R.drawable.icon_pull_to_refresh_data_load_failed);
				break;
		}
	}

	/**
	 * After init, the new text appears on the next PULL_TO_REFRESH change.
	 */
	public void setPullText(String pullText) {
		this.pullText = pullText;
	}
}
