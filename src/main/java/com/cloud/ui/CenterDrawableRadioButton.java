/*
 * Draws a numeric badge beside a radio button that has a left compound drawable, and centers that
 * drawable together with the label. onDraw shifts the canvas so the drawable, the padding and the
 * text sit centered (less 20 pixels). It then paints the badge from the string given to setNum,
 * and last lets RadioButton draw its own content into the shifted canvas. num is rewritten while
 * drawing, so a stored count over 99 reads back as "99+".
 */
package com.cloud.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.yw.clouddisk.R;

public class CenterDrawableRadioButton extends RadioButton {
	/**
	 * Badge text: null or empty draws no badge, a value ending in "+" counts as 999, and any other
	 * value must parse as an int.
	 */
	private String num;

	public CenterDrawableRadioButton(Context context) {
		super(context);
	}

	public CenterDrawableRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenterDrawableRadioButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable[] drawables = getCompoundDrawables();
		BitmapFactory.decodeResource(getResources(), R.drawable.axpx);
		if (drawables != null) {
			if (drawables[0] != null) {
				Paint myPaint = getPaint(); // 用该方法获取画笔，然后来设置画笔的一些属性
				myPaint.setColor(Color.RED);

				float textWidth = getPaint().measureText(getText().toString());
				float drawableWidth = drawables[0].getIntrinsicWidth();
				float bodyWidth = textWidth + drawableWidth
						+ getCompoundDrawablePadding();
				// Centers drawable, padding and text as one block, then moves 20 more to the left;
				// e.g. a width of 200 and a body of 100 give a shift of 30, not 50.
				canvas.translate((getWidth() - bodyWidth) / 2 - 20, 0);

				FontMetrics fm = myPaint.getFontMetrics();
				float textHeight = fm.descent - fm.ascent;
				if (!TextUtils.isEmpty(num)) {
					if (num.endsWith("+")) {
						// Turns "99+" back into a number, so a badge capped on an earlier draw
						// stays capped on the next one.
						num = "999";
					}
					int count = Integer.parseInt(num);
					Paint p1 = new Paint();
					float Xmove, r;
					int padding = 6;
					p1.setColor(Color.WHITE);
					p1.setTextSize(20);
					if (count > 99)
						num = "99+";
					// One-digit counts are sized as if they were "99", so the circle is no
					// narrower than a two-digit pill; zero and negative counts take the
					// rounded-rect branch below.
					if (count > 0 && count <= 9) {
						r = padding + p1.measureText("99") / 2;
						Xmove = p1.measureText("99");
					} else {
						r = padding + p1.measureText(num) / 2;
						Xmove = p1.measureText(num);
					}
					FontMetrics fn = p1.getFontMetrics();
					// 计算文字高度
					float fontHeight = fn.descent - fn.ascent;
					float y = (getHeight() - textHeight) / 2;

					if (count > 0 && count <= 9) {
						float bgX = bodyWidth + r;
						// The circle's center sits r to the right of the end of the text, at the
						// top edge of the vertically centered text band.
						canvas.drawCircle(bgX, (getHeight() - textHeight) / 2,
								r, myPaint);// 画圆
					} else {
						myPaint.setStyle(Style.FILL);
						myPaint.setColor(Color.RED);

						myPaint.setAntiAlias(true); // 设置画笔锯齿效果
						RectF oval2 = new RectF(); // 设置个新的长方形
						oval2.left = bodyWidth;
						oval2.top = y + r / 2 - (fontHeight);
						// The pill is twice the text width for counts up to 99, and one and a half
						// times the width of "99+" above that.
						if (count <= 99)
							oval2.right = bodyWidth + Xmove * 2;
						else
							oval2.right = bodyWidth + Xmove * 2 - Xmove
									/ 2;
						
						oval2.bottom = oval2.top + fontHeight + 12
								- 2;
						canvas.drawRoundRect(oval2, 15, 15, myPaint); // 第二个参数是x半径，第三个参数是y半径
					}

					// Single digits start width("99")/2 right of bodyWidth, two digits start
					// Xmove/2 in so they sit mid-pill, and "99+" starts padding in.
					if (count > 0 && count <= 9) {
						canvas.drawText(num, bodyWidth + r - padding,
								y + r / 2, p1);
					} else if (count > 9 && count <= 99) {
						canvas.drawText(num, bodyWidth + Xmove / 2,
								y + r / 2, p1);
					} else {
						canvas.drawText(num, bodyWidth + padding,
								y + r / 2, p1);
					}
				}

			}
		}
		super.onDraw(canvas);

	}

}
