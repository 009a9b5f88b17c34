/*
 * Draws a checkbox bitmap at the left edge with a text label after it, and toggles the checked
 * state on each click. onMeasure sizes the view to its content and ignores the parent's specs. It
 * also sets the paint's text size and colour and fills textBounds, and onDraw relies on all of
 * these, so drawing needs a prior measure.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cy_life.mobile.baidu.R;

public class MyCheckBox extends View {
    private Bitmap checkedBitmap, uncheckedBitmap;
    private boolean checked;
    private Paint paint;
    private int boxSize, spacing;
    private int textColor;
    private float textSize;
    private String text;
    private Rect textBounds;
    private int measuredWidth,measuredHeight;
    public MyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.MyCheckBox);
        int n = ta.getIndexCount();
        for(int i = 0;i<n;i++){
            int attr = ta.getIndex(i);
            // Indices follow the MyCheckBox styleable order: 0 checked bitmap, 1 unchecked bitmap,
            // 2 box size, 3 text, 4 text size, 5 text colour, 6 spacing. The defaults here apply
            // only to attributes that are present; an absent box size, text size or spacing stays
            // 0.
            switch (attr){
                case 0:
                    checkedBitmap = BitmapFactory.decodeResource(context.getResources(),ta.getResourceId(attr,0));
                    break;
                case 1:
                    uncheckedBitmap = BitmapFactory.decodeResource(context.getResources(),ta.getResourceId(attr,0));
                    break;
                case 2:
                    boxSize = ta.getDimensionPixelSize(attr,30);
                    break;
                case 3:
                    text = ta.getString(attr);
                    break;
                case 4:
                    textSize = ta.getDimension(attr,8.0f);
                    break;
                case 5:
                    textColor = ta.getColor(attr, Color.BLACK);
                    break;
                case 6:
                    spacing = ta.getDimensionPixelSize(attr,10);
                    break;
                default:
                    break;
            }
        }
        ta.recycle();
        paint = new Paint();
        textBounds = new Rect();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!checked);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        // Needs text from attribute 3, since text.length() throws on null.
        paint.getTextBounds(text,0,text.length(),textBounds);
        measuredWidth = boxSize + spacing + textBounds.width();
        // For example, a 30 px box, 10 px spacing and text 60 by 20 px give a 100 by 30 view.
        measuredHeight = Math.max(boxSize,textBounds.height());
        setMeasuredDimension(measuredWidth,measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int boxTop = (measuredHeight - boxSize)/2;
        if(checked){
            canvas.drawBitmap(checkedBitmap,null,new Rect(0,boxTop,0+boxSize,boxTop + boxSize),paint);
        }else{
            canvas.drawBitmap(uncheckedBitmap,null,new Rect(0,boxTop,0+boxSize,boxTop + boxSize),paint);
        }
        int textLeft = boxSize + spacing;
        // Places the baseline so the text box is centred, then raises it by half the descent. With
        // height 30, text height 20 and descent 4 it is 30 - 5 - 2 = 23.
        int textTop = (int) (this.measuredHeight - (measuredHeight - textBounds.height())/2 -  paint.descent()/2.0f);
        canvas.drawText(text,textLeft,textTop,paint);
    }

    public void setChecked(boolean checked){
        this.checked = checked;
        invalidate();
    }
}
