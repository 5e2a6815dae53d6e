package other.extras.toolbar;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

import mivavo.lib.materialdesign.menu.MaterialMenuDrawable;

/**
 * Stand-in for the maker's toolbar menu icon (other.extras.toolbar, after com.balysv:material-menu,
 * neither available): puts a MaterialMenuDrawable as the navigation icon of the activity's
 * Toolbar found by getToolbarViewId(), and sets its state.
 */
public abstract class MaterialMenuIconToolbar {

	private final MaterialMenuDrawable drawable;

	public MaterialMenuIconToolbar(Activity activity, int color, MaterialMenuDrawable.Stroke stroke) {
		drawable = new MaterialMenuDrawable(activity, color, stroke);
		Toolbar toolbar = (Toolbar) activity.findViewById(getToolbarViewId());
		toolbar.setNavigationIcon(drawable);
	}

	public abstract int getToolbarViewId();

	/** The icon is not animated on touch here, so this changes nothing. */
	public void setNeverDrawTouch(boolean neverDrawTouch) {
	}

	public void setState(MaterialMenuDrawable.IconState state) {
		drawable.setIconState(state);
	}
}
