package mivavo.lib.materialdesign.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the maker's material menu icon (mivavo.lib.materialdesign.menu, after
 * com.balysv:material-menu, neither available): a plain, unanimated drawing of three bars or an
 * arrow in one colour, on a 24 dp square.
 */
public class MaterialMenuDrawable extends Drawable {

	public enum Stroke {
		THIN(2);

		final int dp;

		Stroke(int dp) {
			this.dp = dp;
		}
	}

	public enum IconState {
		BURGER, ARROW
	}

	// the lines of each state, x1 y1 x2 y2 in dp of the 24 dp square
	private static final float[] BURGER_LINES = {3, 6, 21, 6, 3, 12, 21, 12, 3, 18, 21, 18};
	private static final float[] ARROW_LINES = {4, 12, 20, 12, 4, 12, 11, 5, 4, 12, 11, 19};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int size;
	private IconState iconState = IconState.BURGER;

	public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
		float density = context.getResources().getDisplayMetrics().density;
		size = (int) (24 * density);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setStrokeWidth(stroke.dp * density);
	}

	public IconState getIconState() {
		return iconState;
	}

	public void setIconState(IconState iconState) {
		this.iconState = iconState;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		float[] lines = iconState == IconState.ARROW ? ARROW_LINES : BURGER_LINES;
		Rect bounds = getBounds();
		float scaleX = bounds.width() / 24f, scaleY = bounds.height() / 24f;
		float[] points = new float[lines.length];
		for (int i = 0; i < lines.length; i += 2) {
			points[i] = bounds.left + lines[i] * scaleX;
			points[i + 1] = bounds.top + lines[i + 1] * scaleY;
		}
		canvas.drawLines(points, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return size;
	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
