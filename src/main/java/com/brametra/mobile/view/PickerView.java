/*
 * Draws a vertical wheel of strings and lets the user drag or fling it to pick one. The selected
 * item is drawn at offset, with its neighbours stacked above and below by getItemOffset, and each
 * item shrinks and fades with its distance from centerY. Drags and flings from
 * ScrollGestureHandler reach applyScroll through scrollCallback and move offset. On lift, or when
 * a scroller run ends, getCandidateItemIndex picks the item nearest the centre, and setSelectItem
 * stores it and resets offset to centerY. Every size used for drawing and scrolling is computed in
 * onSizeChanged from the height and the ratio fields.
 */
package com.brametra.mobile.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.cy_life.mobile.baidu.R;

import java.util.ArrayList;
import java.util.List;

public class PickerView extends View 
{
	private float maxScaleRatio;	//最大文字大小倍数
	private float textScaleRatio;	//文字间距离的倍数
	private List<String> items;	//数据集
	private int selectedIndex;		//position
	private float height;
	private float centerX;
	private float centerY;
	private float itemHeight;
	private float offset;
	private Paint paint;
	private float indicatorRadius;
	private float itemSpacing;
	private OnItemSelectedListener selectedListener;
	private float maxTextSize;
	private float textSizeDelta;
	private ScrollGestureHandler touchHandler;
	private float itemHeightRatio;	//每一项的高度倍数
	private float spacingRatio;		//项之间间距的倍数
	private float indicatorRatio;	//选中框高度的倍数
	/**
	 * alphaRange is 155, so alpha runs from 255 at the centre down to 100 for items one itemHeight
	 * or more away.
	 */
	private final int maxAlpha = 0xFF;
	private final int alphaRange = 0xFF - 0x64;

	public PickerView(Context context) 
	{
		this(context, null);
	}

	public PickerView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public PickerView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		itemHeightRatio = 0.2f;
		spacingRatio = 0.2f;
		indicatorRatio = 0f;
		maxScaleRatio = 0.5f;
		textScaleRatio = 0.25f;
		selectedIndex = 0;
		offset = 0.0f;

		// The callback has to exist before initPaint runs, because initPaint hands it to the
		// ScrollGestureHandler.
		scrollCallback = new ScrollCallback() 
		{
			@Override
			public void onScrolled(float distance) 
			{
				// A true result means the first or last item has reached the centre, so any
				// running fling is stopped there.
				if(applyScroll(distance)) 
				{
					touchHandler.stopScroll();
				}
				invalidate();
			}

			@Override
			public void onScrollFinished() 
			{
				int newSelectItemIndex = getCandidateItemIndex();
				setSelectItem(newSelectItemIndex);
			}
		};

		initPaint(context);
		initAttributes(context, attrs);
	}

	/**
	 * Initialize the paint object
	 */
	private void initPaint(Context context) 
	{
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setTextAlign(Paint.Align.CENTER);

		touchHandler = new ScrollGestureHandler(context, scrollCallback);

		items = new ArrayList<String>();
		// Placeholder items "00" to "08" until setDatas supplies real data; centre alignment above
		// lets drawItem pass centerX as the text x.
		for(int loop = 0; loop < 9; loop ++)
		{
			items.add("0" + loop);
		}
	}

	/**
	 * Initialize the view properties
	 */
	private void initAttributes(Context context, AttributeSet attrs) 
	{
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PickerView);
		// Only attributes set in XML are visited, so the rest keep the constructor defaults;
		// indexes 0 to 4 each feed one ratio.
		for(int loop = 0; loop < typedArray.getIndexCount(); loop++) 
		{
			int index = typedArray.getIndex(loop);
			switch(index) 
			{
				case 0:
				{
					itemHeightRatio = typedArray.getFloat(index, itemHeightRatio);
				}
				break;
				
				case 1:
				{
					spacingRatio = typedArray.getFloat(index, spacingRatio);
				}
				break;
				
				case 2:
				{
					maxScaleRatio = typedArray.getFloat(index, maxScaleRatio);
				}
				break;
				
				case 3:
				{
					textScaleRatio = typedArray.getFloat(index, textScaleRatio);
				}
				break;
				
				case 4:
				{
					indicatorRatio = typedArray.getFloat(index, indicatorRatio);
				}
				break;
			}
		}
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		int top = this.getPaddingTop();
		centerX = (0 + (w - getPaddingRight())) / 2;
		centerY = (top + h) / 2;
		height = h - top;
		// Example with h 400 and no top padding: centerY 200, itemHeight and itemSpacing 80,
		// minTextSize 20, maxTextSize 40 and textSizeDelta 20; indicatorRatio 0 gives radius 0, so
		// no circle is drawn.
		itemHeight = height * itemHeightRatio;
		itemSpacing = height * spacingRatio;
		indicatorRadius = height * indicatorRatio / 2;
		float minTextSize = itemSpacing * textScaleRatio;
		maxTextSize = itemHeight * maxScaleRatio;

		textSizeDelta = maxTextSize - minTextSize;

		// Resetting offset puts the selected item back at the centre for the new size.
		offset = centerY;
	}
	
	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		switch(event.getAction()) 
		{
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				// Snaps to the nearest item as soon as the finger lifts, before the handler below
				// sees the lift.
				int newItemSelectIndex = getCandidateItemIndex();
				this.setSelectItem(newItemSelectIndex);
			}
			break;

			case MotionEvent.ACTION_MOVE:
			{
				if(getParent() != null) 
				{
					// Keeps scrolling parents from taking over the gesture once the finger moves.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		}
		
		return touchHandler.handleTouch(event);
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		if(items.isEmpty()) 
		{
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(com.brametra.sdk.R.color.theme_black));
		// The selected item is drawn first, then items outward in each direction until drawItem
		// reports one beyond the half height.
		drawItem(canvas, selectedIndex);

		for(int loop = selectedIndex - 1; loop >= 0; loop--) 
		{
			if(!drawItem(canvas, loop)) 
			{
				break;
			}
		}
		
		for(int loop = selectedIndex + 1; loop < items.size(); loop++) 
		{
			if(!drawItem(canvas, loop)) 
			{
				break;
			}
		}

		if(indicatorRadius > 0f) 
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(getResources().getColor(com.brametra.sdk.R.color.theme_main_blue));
			paint.setStrokeWidth(2.0f);
			
			canvas.drawCircle(centerX, centerY, indicatorRadius, paint);
		}
	}

	private boolean applyScroll(float distance) 
	{
		// offset moves before the bounds test, so the step that reaches an end is still applied.
		offset += distance;
		if(items.isEmpty()) 
		{
			return true;
		}

		float topItemOffset = getItemOffset(0);
		float bottomItemOffset = getItemOffset(items.size() - 1);
		boolean isNeedStop = false;
		
		if(topItemOffset >= centerY || 
		   bottomItemOffset <= centerY) 
			isNeedStop = true;
				
		return isNeedStop;
	}

	private float getItemOffset(int itemIndex) 
	{
		if(itemIndex < 0 || itemIndex >= items.size()) 
		{
			throw new RuntimeException("The itemIndex[" + itemIndex + "] over data length");
		}
		
		float offsetY = 0;
		int offsetIndex = itemIndex - selectedIndex;
		if(offsetIndex == 0) 
		{
			offsetY = offset;
		} 
		else if(offsetIndex < 0) 
		{
			// Example with itemHeight 80, itemSpacing 80, offset 200 and selectedIndex 3: item 2
			// sits at 120 and item 1 at 40, item 5 at 360; the first step is half an item plus
			// half a gap, each later step one gap.
			offsetY = offset - (itemHeight + itemSpacing) / 2 - (Math.abs(offsetIndex) - 1) * (itemSpacing);
		} 
		else if(offsetIndex > 0) 
		{
			offsetY = offset + (itemHeight + itemSpacing) / 2 + (offsetIndex - 1) * (itemSpacing);
		}

		return offsetY;
	}

	private boolean drawItem(Canvas canvas, int itemIndex) 
	{
		float itemOffsetY = getItemOffset(itemIndex);
		float distance = Math.abs(itemOffsetY - centerY);
		float contentHeight = height / 2;

		// Returns false only for an item beyond the half height on its own side of the centre,
		// which ends the matching onDraw loop.
		if(distance > contentHeight && ((itemOffsetY < centerY && itemIndex < selectedIndex) || (itemOffsetY > centerY && itemIndex > selectedIndex))) 
		{
			return false;
		}
		
		// Example: an item 40 pixels from the centre with itemHeight 80 gives 0.5, text size 40 -
		// 20 * 0.5 = 30 and alpha (int)(255 - 77.5) = 177.
		float precent = Math.min(1f, distance / itemHeight);
		float calculatedTextSize = maxTextSize - textSizeDelta * precent;
		int alpha = (int) (maxAlpha - precent * alphaRange);

		paint.setAlpha(alpha);
		paint.setTextSize(calculatedTextSize);

		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// ascent is negative, so subtracting half of descent plus ascent centres the glyphs
		// vertically on itemOffsetY.
		float baseline = itemOffsetY - (fontMetrics.descent + fontMetrics.ascent) / 2;

		canvas.drawText(items.get(itemIndex), centerX, baseline, paint);

		return true;
	}

	private int getCandidateItemIndex() 
	{
		int itemIndex = selectedIndex;
		if(items.isEmpty()) 
		{
			return itemIndex;
		}
		float itemOffset = centerY;
		float minDist = Math.abs(getItemOffset(selectedIndex) - itemOffset);
		
		// Walks outward while each item is closer to centerY than the best so far and stops at the
		// first that is not; ties keep the earlier index. Example: offset 110 puts item 3 at 110,
		// item 4 at 190 and item 5 at 270 against centerY 200, so item 4 wins.
		for(int loop = selectedIndex - 1; loop >= 0; loop--) 
		{
			float deviation = getItemOffset(loop) - itemOffset;
			float absDev = Math.abs(deviation);
			if(minDist > absDev) 
			{
				minDist = absDev;
				itemIndex = loop;
			} 
			else 
			{
				break;
			}
		}
		
		for(int loop = selectedIndex + 1; loop < items.size(); loop++) 
		{
			float deviation = getItemOffset(loop) - itemOffset;
			float absDev = Math.abs(deviation);
			if(minDist > absDev) 
			{
				minDist = absDev;
				itemIndex = loop;
			} 
			else 
			{
				break;
			}
		}

		return itemIndex;
	}

	public void setSelectItem(int position) 
	{
		// An out-of-range value, such as -1 from a missing text, is not stored and skips the
		// offset reset, the listener and the redraw.
		if(position >= 0 && position < items.size())
		{
			this.selectedIndex = position;
			// The selected item is always drawn at offset, so this puts the new choice at the
			// centre.
			offset = centerY;
			if(selectedListener != null) 
			{
				// Fires on every in-range call, including one that repeats the current index.
				selectedListener.onItemSelected(selectedIndex, items.get(selectedIndex));
			}
			
			invalidate();
		}
	}

	public void setSelectItem(String text) 
	{
		setSelectItem(items.indexOf(text));
	}

	public String getSelectData() 
	{
		// Throws IndexOutOfBoundsException when there are no items.
		return items.get(selectedIndex);
	}

	public int getSelectIndex() 
	{
		return this.selectedIndex;
	}

	public void setDatas(List<String> data) 
	{
		// Read before clearing; an index past the end (e.g. after empty data) keeps nothing. If
		// that text is absent from the new data, selectedIndex keeps its number while in range,
		// else moves to the last item.
		String oldSelected = selectedIndex < items.size() ? items.get(selectedIndex) : null;
		
		// The elements are copied into items; offset is not reset and the listener is not called.
		items.clear();
		items.addAll(data);

		int index = items.indexOf(oldSelected);
		if(index != -1) 
		{
			selectedIndex = index;
		}
		else if(selectedIndex >= items.size()) 
		{
			selectedIndex = Math.max(0, items.size() - 1);
		}
		
		invalidate();
	}

	public int getSelectCount() 
	{
		return items.size();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) 
	{
		if(state instanceof Bundle) 
		{
			Bundle status = (Bundle) state;
			Parcelable parcelable = status.getParcelable("instance_status");
			
			super.onRestoreInstanceState(parcelable);
			
			// Only the index is restored; Bundle.getInt gives 0 when the key is absent.
			selectedIndex = status.getInt("select_position_item");
		} 
		else 
		{
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
	}

	@Override
	protected Parcelable onSaveInstanceState() 
	{
		Bundle status = new Bundle();
		// The parent state is wrapped under its own key so onRestoreInstanceState can hand it back
		// to super.
		status.putParcelable("instance_status", super.onSaveInstanceState());
		status.putInt("select_position_item", selectedIndex);
		
		return status;
	}

	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
	}

	public interface OnItemSelectedListener 
	{
		void onItemSelected(int position, String text);
	}

	public void setOnSelectedListener(OnItemSelectedListener listener) 
	{
		this.selectedListener = listener;
	}

	private ScrollCallback scrollCallback;

	private interface ScrollCallback 
	{
		void onScrolled(float distance);

		void onScrollFinished();
	}

	/**
	 * Turns touch events into scroll distances for the callback: drags are passed on per move, and
	 * flings run a Scroller stepped by Handler messages, what 0 for a fling and what 1 for a
	 * settle that ends in onScrollFinished.
	 */
	private static class ScrollGestureHandler 
	{
		private Scroller scroller;
		private GestureDetector gestureDetector;
		private ScrollCallback callback;
		private float lastY;
		private int lastScrollY;

		private ScrollGestureHandler(Context context, ScrollCallback callback) 
		{
			gestureDetector = new GestureDetector(context, gestureListener);
			gestureDetector.setIsLongpressEnabled(false);
			this.callback = callback;
			this.scroller = new Scroller(context);
		}

		private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() 
		{
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
			{
				// The fling starts from y 0 with no vertical bound, so lastScrollY is reset to
				// measure the first step from there and applyScroll decides where it stops.
				lastScrollY = 0;
				scroller.fling(0, lastScrollY, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
				scheduleMessage(0);
				
				return true;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
			{
				return true;
			}
		};

		public boolean handleTouch(MotionEvent event) 
		{
			switch(event.getAction()) 
			{
				case MotionEvent.ACTION_DOWN:
				{
					lastY = event.getY();
					stopScroll();
				}
				break;

				case MotionEvent.ACTION_MOVE:
				{
					Log.v("PickerView", "onTouchEvent -- ACTION_MOVE");
					float distance = event.getY() - lastY;
					callback.onScrolled(distance);
					lastY = event.getY();
				}
				break;
			}
			
			// On a lift the detector returns true after onFling, and scheduleMessage then replaces
			// the queued what 0 with what 1, so that fling is stepped as a settle.
			if(gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) 
			{
				startSettle();
			}

			return true;
		}

		private void stopScroll() 
		{
			scroller.forceFinished(true);
		}

		private void notifyScrollFinished() 
		{
			callback.onScrollFinished();
		}

		private void startSettle() 
		{
			scheduleMessage(1);
		}

		/**
		 * Bound to the main looper, so callbacks and the invalidate they trigger run on the UI
		 * thread.
		 */
		private Handler scrollHandler = new Handler(Looper.getMainLooper()) 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				// When the scroller is already finished, such as after applyScroll stopped it, the
				// message does nothing.
				if(scroller.computeScrollOffset()) 
				{
					int currY = scroller.getCurrY();
					// The callback expects a relative distance, so only the change since the last
					// message is passed.
					int delta = currY - lastScrollY;
					lastScrollY = currY;
					
					if(delta != 0) 
					{
						callback.onScrolled(delta);
					}
					
					// Within one pixel of the end the run is finished at once instead of waiting
					// out the scroller's remaining time.
					if(Math.abs(currY - scroller.getFinalY()) < 1) 
					{
						scroller.getFinalY();
						scroller.forceFinished(true);
					}
					
					if(!scroller.isFinished()) 
					{
						// Requeued without delay, so stepping continues as fast as the message
						// queue turns over.
						scrollHandler.sendEmptyMessage(msg.what);
					} 
					else if(msg.what == 0) 
					{
						scheduleMessage(1);
					} 
					else 
					{
						notifyScrollFinished();
					}
				}
			}
		};

		private void scheduleMessage(int what) 
		{
			// Clearing both kinds first leaves at most one step message queued.
			cancelMessages();
			scrollHandler.sendEmptyMessage(what);
		}

		private void cancelMessages() 
		{
			scrollHandler.removeMessages(0);
			scrollHandler.removeMessages(1);
		}
	}
}
