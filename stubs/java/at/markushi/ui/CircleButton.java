package at.markushi.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for at.markushi:circlebutton's CircleButton (not served by any registry): an ImageView
 * that fills a circle in the colour given to setColor(int) behind its image.
 */
public class CircleButton extends ImageView {

	// no circle until setColor is called
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	{
		circlePaint.setColor(Color.TRANSPARENT);
	}

	public CircleButton(Context context) {
		super(context);
	}

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setColor(int color) {
		circlePaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, circlePaint);
		super.onDraw(canvas);
	}
}
