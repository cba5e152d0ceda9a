/*
 * Puts a menu frame beside a content area, and makes every later setContentView fill only the
 * content area, so a chosen screen never covers the menu. The action bar's home button shows or
 * hides the menu frame. On a fresh start the menu fragment is added with the item the application
 * remembered already selected.
 */
package kr.co.lantavio.mbox;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The launcher: the main menu (MenuListFragment) beside a content area. setContentView of a
 * chosen screen fills only the content area; toggle() shows or hides the menu.
 */
public class BaseActivity extends SherlockFragmentActivity {

	private View mMenuFrame;
	private ViewGroup mContentArea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The super call is needed here: this class's own setContentView inflates into
		// mContentArea, which is only looked up on the next lines.
		super.setContentView(R.layout.base_layout);
		mMenuFrame = findViewById(R.id.menu_frame);
		mContentArea = (ViewGroup) findViewById(R.id.content_area);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// After recreation the fragment manager brings back the menu fragment itself, so it is
		// added only on a fresh start.
		if (savedInstanceState == null) {
			MenuListFragment menu = new MenuListFragment();
			MenuListFragment.MenuListItem last = ((WebDiskApp) getApplication()).getMenuTag();
			if (last != null) {
				menu.selectMenu(last);
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, menu).commit();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// The old children are removed so that each call shows one screen instead of stacking it
		// on the previous one.
		mContentArea.removeAllViews();
		getLayoutInflater().inflate(layoutResID, mContentArea, true);
	}

	public void toggle() {
		mMenuFrame.setVisibility(mMenuFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
