package com.brametra.mobile.ui.health;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cy_life.mobile.baidu.R;
import com.brametra.sdk.device2.BloodPressureRecord;
import org.app.date.DateUtils;

import java.util.List;

/**
 * 血压历史数据展示的自定义view
 */
@SuppressLint("DrawAllocation")
public class HealthGraphView extends View {

	/**
	 * 用户血压的存储的集合
	 */
	private List<BloodPressureRecord> pressureList;

	/**
	 * 绘制画布的画笔
	 */
	private Paint paint = new Paint();
	/**
	 * 绘制柱状图单双（舒张压和收缩压）的颜色
	 */
	private int barColor;
	/**
	 * 柱子背景区域的颜色
	 */
	private int gridColor = Color.LTGRAY;
	/**
	 * 具体的血压的数据显示颜色
	 */
	private int valueTextColor;

	/**
	 * 刻度的最小的血压值
	 */
	private int scaleMin;

	/**
	 * 刻度的最大的血压值
	 */
	private int scaleMax;

	/**
	 * 绘制图像的高度
	 */
	private int graphHeight;
	/**
	 * 底线左端的位置
	 */
	private int leftMargin;
	/**
	 * 绘制图像的宽度
	 */
	private int graphWidth;
	/**
	 * 底线右端的位置
	 */
	private int rightEdge;
	/**
	 * 绘制图像上边的下的距离
	 */
	private int topMargin;
	/**
	 * 底线的纵坐标
	 */
	private int bottomY;
	/**
	 * 柱子宽度的一半
	 */
	private int barHalfWidth;
	/**
	 * 每一列的宽度
	 */
	private int columnWidth;

	/**
	 * 初始化的相关的数据
	 * @param context 上下文对象
	 */
	public HealthGraphView(Context context) {
		// This constructor reads no attributes. gridColor stays LTGRAY, while barColor and
		// valueTextColor take the same GRAY default as the attribute constructors.
		super(context);
		barColor = Color.GRAY;
		valueTextColor = Color.GRAY;
	}

	/**
	 * 构造方法
	 *
	 * @param context 上下文
	 * @param attrs   类型
	 */
	public HealthGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Indexes 0, 1 and 2 follow the attribute order of R.styleable.HealthHistogram: bar color,
		// grid color, value text color.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HealthHistogram);
		barColor = typedArray.getColor(0, Color.GRAY);
		gridColor = typedArray.getColor(1, Color.GRAY);
		valueTextColor = typedArray.getColor(2, Color.GRAY);
		// 回收
		typedArray.recycle();
	}

	public HealthGraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HealthHistogram, defStyle, 0);
		barColor = typedArray.getColor(0, Color.GRAY);
		gridColor = typedArray.getColor(1, Color.GRAY);
		valueTextColor = typedArray.getColor(2, Color.GRAY);
		// 回收
		typedArray.recycle();
	}

	/**
	 * 设置图的数据
	 *
	 * @param pressureList 血压数据集合
	 */
	public void setPressureData(List<BloodPressureRecord> pressureList) {
		// With no data the scale is fixed at 60 to 150. Otherwise the scale starts at 0.8 times
		// the lowest value among the shown records and spans at least 80, reaching the highest
		// shown value. Lowest 75 and highest 130 give 60 to 140.
		int length = 7;
		this.pressureList = pressureList;
		scaleMax = 150;
		scaleMin = 60;
		if (this.pressureList != null && this.pressureList.size() > 0) {
			int size = this.pressureList.size();
			length = (size > 7) ? 7 : size;
			// 获取显示范围内的最小值和最大值
			int min = Integer.MAX_VALUE;
			int max = 0;
			for (int k = 0; k < length; k++) {
				BloodPressureRecord r = this.pressureList.get(k);
				min = Math.min(min, Math.min(r.diastolic_pressure, r.systolic_pressure));
				max = Math.max(max, Math.max(r.diastolic_pressure, r.systolic_pressure));
			}
			// 判断，最小血压值
			scaleMin = (int) (min * 0.8);
			scaleMax = Math.max(scaleMin + 80, max);
		}
		this.setBackgroundColor(Color.WHITE);
		// 重新绘图
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// The width splits into seven columns and the remainder is dropped. A width of 1080 px
		// gives columnWidth 154, graphWidth 1078, height 540, topMargin 54, bottomY 486 and
		// barHalfWidth 15. The height spec is ignored.
		columnWidth = widthSize / 7;
		// 绘制图像宽带，绘图区域
		graphWidth = columnWidth * 7;
		// 开始绘制的点
		leftMargin = columnWidth / 4;
		// 最终绘制的点
		rightEdge = graphWidth - columnWidth / 4;

		// 绘制高度为宽度的一半
		graphHeight = widthSize * 1 / 2;
		topMargin = graphHeight * 1 / 10;
		bottomY = graphHeight * 9 / 10;
		// 设置每一个柱子的半宽
		barHalfWidth = columnWidth / 10;
		setMeasuredDimension(graphWidth, graphHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setTextAlign(Paint.Align.CENTER);

		paint.setTypeface(null);
		paint.setAntiAlias(true);
		// 底线颜色
		paint.setColor(Color.LTGRAY);
		paint.setStrokeWidth(1);
        // 绘制底部线
		canvas.drawLine(leftMargin, bottomY, rightEdge, bottomY, paint);
		// 绘制柱子背景区域
		paint.setColor(gridColor);
		// All seven background bars are drawn even when there are fewer records.
		for (int i = 0; i < 7; i++) {
			canvas.drawRoundRect(
					new RectF(columnWidth / 2 + i * columnWidth - barHalfWidth, topMargin,
							columnWidth / 2 + i * columnWidth + barHalfWidth, bottomY),
					columnWidth / 8, columnWidth / 8, paint);
		}

		if (pressureList == null || pressureList.size() == 0) return;

		// scaleWidth is at least 80 and never zero, since pressureList is non-null only after
		// setPressureData has set both bounds.
		paint.setTextSize(columnWidth / 4);
		paint.setTextAlign(Paint.Align.CENTER);
		// 刻度范围
		int scaleWidth = scaleMax - scaleMin;
		// 用于绘制血压的数据
		int size = pressureList.size();
		size = size > 7 ? 7 : size;
		// Column i shows list index size-1-i, so the list's last shown record is leftmost and
		// index 0 is rightmost.
		for (int i = 0, j = size - 1; i < size && j >= 0; j--, i++) {
			// Integer math with a 60 to 140 scale, topMargin 54 and bottomY 486: systolic 120
			// gives sysY 54 + 432 × 20 / 80 = 162, and diastolic 80 gives diaY 486 − 108 = 378.
			// Only systolic above scaleMax and diastolic below scaleMin are clamped.
			BloodPressureRecord record = pressureList.get(j);
			// 绘制收缩压，画条柱形，比例换算
			paint.setColor(barColor);
			// 收缩压对应的柱子顶部
			int sysY =
					topMargin + (bottomY - topMargin) * (scaleMax - record.systolic_pressure) / scaleWidth;
			// 越界情况
			if (record.systolic_pressure > scaleMax) sysY = topMargin;
			// 舒张压对应的柱子底部
			int diaY =
					bottomY - (bottomY - topMargin) * (record.diastolic_pressure - scaleMin) / scaleWidth;
			// 越界情况
			if (record.diastolic_pressure < scaleMin) diaY = bottomY;
			// 绘制血压区间柱子
			canvas.drawRoundRect(new RectF(
					columnWidth / 2 + i * columnWidth - barHalfWidth, sysY,
					columnWidth / 2 + i * columnWidth + barHalfWidth, diaY),
					columnWidth / 8, columnWidth / 8, paint);
			// 绘制血压值
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setColor(valueTextColor);
			// 血压数据
			canvas.drawText(record.systolic_pressure + "", columnWidth / 2
					+ i * columnWidth + barHalfWidth, sysY + columnWidth / 20, paint);
			canvas.drawText(record.diastolic_pressure + "", columnWidth / 2
					+ i * columnWidth + barHalfWidth, diaY + columnWidth / 10, paint);
			// The shared paint was left LEFT-aligned by the value text, so it is reset before the
			// centered date label.
			paint.setTextAlign(Paint.Align.CENTER);
			// 血压测量时间
			canvas.drawText(DateUtils.formatDayLabel(DateUtils.parseDate(record.time, 1)), columnWidth / 2 + i * columnWidth , bottomY + columnWidth / 3, paint);
		}

	}
}
