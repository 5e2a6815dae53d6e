package mivavo.lib.base;

/**
 * A BaseActivity for the screen with the action bar, which also takes the maker's app list once
 * it has downloaded.
 */
public class BaseActionBarActivity extends BaseActivity {

	/**
	 * Plain stand-in: the maker's app list feeds only its cross-promotion screen, which is
	 * advertising, so nothing is read from it here.
	 */
	protected void getAppList() {
	}
}
