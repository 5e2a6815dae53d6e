package mivavo.lib.awabeapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the maker's cross-promotion screen (mivavo.lib.awabeapp.AwabeAppActivity, which
 * is not available): the menu's "more apps" row opens it, and it only says so.
 */
public class AwabeAppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText("More apps from the maker: not available in this build.");
		setContentView(text);
	}
}
