/*
 * Draws a fraction-style label: the current number, a slash-like stroke, and the total number
 * below and to the right, in white by default. setNumber stores both numbers, resizes the layout
 * params to fit their digits and requests a redraw. onDraw then paints a doubled diagonal line and
 * the two strings. Every size comes from a unit that is half of 12sp, so text is two units tall
 * and the view is four units high.
 */
package com.fenrimex.cmf.cordova.plugins.jypicture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

@SuppressLint("WrongCall")
public class JYNumberView extends View{

	private Paint paint;
	private int unit = 0;
	public JYNumberView(Context context) {
		super(context);
		init();
	}

	public JYNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public JYNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init(){
		//size : 12sp
		unit = (int)(getRawSize(TypedValue.COMPLEX_UNIT_SP, 12) / 2);
        paint = new Paint();
        paint.setTextSize(unit*2);
        paint.setColor(Color.WHITE);        
	}
	
	private float getRawSize (int  unit,float  size)  {
	    return  TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Without positive explicit layout sizes, it measures room for two digit widths and two
		// text rows plus padding, with 2 and 1 extra pixels.
		if(lp==null || lp.width <=0 || lp.height<=0)
		{	
			int w = (getPaddingLeft() + unit*2 + getPaddingRight()) + 2;
			int h = (getPaddingTop() + unit*4 + getPaddingBottom()) + 1;
			setMeasuredDimension(w, h);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}					
	}
	
	//num1 为当前获取的编号, num2 为总编号
	private int num1 = -1;
	private int num2 = -1;
	
	public void setNumber(int num1, int num2){
		this.num1 = num1;
		this.num2 = num2;
		
		refreshSize();
		
		invalidate();
	}
	
	public int getNum1(){
		return num1;
	}
	
	public int getNum2(){
		return num2;
	}
	
	public void setColor(int color){
		paint.setColor(color);
		invalidate();
	}
	
	private void refreshSize(){
		String s1 = String.valueOf(num1);
		String s2 = String.valueOf(num2);
		// Width allows one unit per digit of both numbers. For example, 3 and 12 with unit 18 and
		// no padding give 18*3+2 = 56.
		int w = (getPaddingLeft() + unit*(s1.length() + s2.length()) + getPaddingRight()) + 2;
		int h = (getPaddingTop() + unit*4 + getPaddingBottom()) + 1;
		ViewGroup.LayoutParams lp = getLayoutParams();
		if(lp == null){
			lp = new ViewGroup.LayoutParams(w, h);
		}else{
			lp.width = w;
			lp.height = h;
		}
		setLayoutParams(lp);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Both numbers start at -1, so nothing is drawn until setNumber supplies non-negative
		// values.
		if(num1 < 0 || num2 < 0) return;
		
		drawLine(canvas);
		drawText(canvas, 1);
		drawText(canvas, 2);
	}
	
	private void drawLine(Canvas canvas){
		String s1 = String.valueOf(num1);
		// The stroke runs from the lower left, just past num1's last digit, up to the upper right.
		int startX = (s1.length() - 1)*unit + unit/3;
		int startY = 4*unit*2/3;
		int stopX = startX + 4*unit/3;
		int stopY = 4*unit/3;
		canvas.drawLine(startX, startY, stopX, stopY, paint);
		// A second line one pixel lower thickens the stroke.
		startY++;
		stopY++;
		canvas.drawLine(startX, startY, stopX, stopY, paint);
	}
	
	private void drawText(Canvas canvas, int type){
		String s1 = String.valueOf(num1);
		String s2 = String.valueOf(num2);
		String text = "0";
		int startX = 0;
		int startY = 0;
		if(type == 1){
			text = s1;
			startX = 0;
			startY = 2*unit;
		}else if( type == 2){
			text = s2;
			// The total starts right after num1's digits and sits on the second row, at a baseline
			// of 4 units. num1 sits on the first row, at 2 units.
			startX = unit*s1.length();
			startY = 4*unit;
		}
		// Both baselines are moved 3 pixels up.
		startY -= 3;
		canvas.drawText(text, startX, startY, paint);
	}
}
