package other.extras.toolbar;

import android.view.View;

import com.awabe.englishvocab3000.R;

import mivavo.lib.materialdesign.menu.MaterialMenuDrawable;

/**
 * Opens and closes the side menu R.id.menu, turning the toolbar icon into an arrow while it is
 * open. changeStatus(getState()) toggles it.
 */
public class BaseActivityHelper {
    private View menu;
    private MaterialMenuIconToolbar materialMenu;

    public void init(View decorView, MaterialMenuIconToolbar materialMenu) {
        this.menu = decorView.findViewById(R.id.menu);
        this.materialMenu = materialMenu;
    }

    /**
     * Whether the side menu is open.
     */
    public boolean getState() {
        return menu.getVisibility() == View.VISIBLE;
    }

    /**
     * Closes the menu when isOpen, opens it otherwise. Call on the main thread.
     */
    public void changeStatus(boolean isOpen) {
        if (isOpen) {
            menu.setVisibility(View.GONE);
            materialMenu.setState(MaterialMenuDrawable.IconState.BURGER);
        } else {
            menu.setVisibility(View.VISIBLE);
            materialMenu.setState(MaterialMenuDrawable.IconState.ARROW);
        }
    }
}
