/*
 * Checks the launcher's menu and what each choice leads to. Picking Local shows a folder list and
 * hides the menu, the home button brings the menu back, and the next start restores the last
 * choice. Setup instead starts SetupActivity each time it is picked and is never restored.
 * Unmounted storage gives an empty phone list, and a music browser rebuilt from saved state has
 * its adapter again.
 */
package kr.co.lantavio.mbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * Each test starts with no remembered menu choice and with external storage mounted.
	 */
	@Before
	public void setUp() {
		((WebDiskApp) RuntimeEnvironment.getApplication()).setMenuTag(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void startShowsMenuAndPickingAnItemShowsItsScreen() throws Exception {
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getActionBar().isShowing());

		View menuFrame = activity.findViewById(R.id.menu_frame);
		ListView menu = (ListView) menuFrame.findViewById(android.R.id.list);
		// The menu has seven rows, in this order.
		assertEquals(7, menu.getAdapter().getCount());
		assertEquals("Movie,Image,Music,Document,Folder,Setup,Local", AppDriver.titles(menu));

		// Row 6 is Local.
		shadowOf(menu).performItemClick(6);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, menuFrame.getVisibility());
		ListView folders = (ListView) activity.findViewById(R.id.content_area).findViewById(R.id.listv);
		assertNotNull(folders);
		assertEquals("MBox - Local", activity.getActionBar().getTitle().toString());

		// After a pick the menu is hidden, so home shows it again, and the next pick hides it.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, menuFrame.getVisibility());
		shadowOf(menu).performItemClick(6);
		assertEquals(View.GONE, menuFrame.getVisibility());

		// the next start restores the last selection
		BaseActivity again = Robolectric.buildActivity(BaseActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("MBox - Local", again.getActionBar().getTitle().toString());
		assertNotNull(again.findViewById(R.id.content_area).findViewById(R.id.listv));
		// The restored start shows Local's list with the menu hidden.
		assertEquals(View.GONE, again.findViewById(R.id.menu_frame).getVisibility());
	}

	@Test
	public void setupOpensEachTimeItIsPicked() {
		BaseActivity activity = AppDriver.launch();
		for (int i = 0; i < 2; i++) {
			// Setup is picked twice, and each pick starts SetupActivity again.
			AppDriver.pick(activity, 5);
			assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// the next start shows the menu, not Setup
		Robolectric.buildActivity(BaseActivity.class).setup();
		AppDriver.idle();
		// A later start starts no activity, so Setup was not remembered.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void withoutStorageThePhoneListIsEmpty() {
		BaseActivity activity = AppDriver.launch();
		// Storage is unmounted after launch, just before the phone list is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AppDriver.pick(activity, 6);
		assertEquals(0, AppDriver.contentList(activity).getCount());
		// With an empty list, back finishes the activity.
		AppDriver.back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aMediaListComesBackAfterTheProcessIsRestored() {
		ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
		AppDriver.pick(controller.get(), 2);
		Bundle state = new Bundle();
		// Saved state is passed to the new activity, so the fragments come back from it instead of
		// being added fresh.
		controller.saveInstanceState(state);
		BaseActivity restored = Robolectric.buildActivity(BaseActivity.class).setup(state).get();
		shadowOf(Looper.getMainLooper()).idle();
		BrowserFragment music = (BrowserFragment) restored.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// A non-null adapter shows that the restored browser rebuilt its list.
		assertNotNull(music.adapter);
	}
}
