/*
 * Drives the app's setup screens under Robolectric and checks each change twice: in the widgets,
 * and on the device as read back over the CGI API with CGIHelper. screen opens one setup screen
 * from a fresh launch and stores the SetupActivity in the field setup, so it must run before any
 * step or leaveBeforeTheReply that reads that field. Device replies arrive through AsyncTasks.
 * Most steps poll for them with AppDriver.waitUntil, while some replace the AsyncTask executor to
 * run the tasks at once or to hold them until the screen is gone. What the app keeps locally is
 * checked in WebDiskApp's SharedPreferences.
 */
package kr.co.lantavio.mbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * Null until screen runs; afterwards the current SetupActivity, which the tests use to press
	 * back, find fragments and reach the application's preferences.
	 */
	SetupActivity setup;

	/** From the start: the Setup menu item, then one of the setup screens. */
	View screen(int position) throws Exception {
		BaseActivity activity = AppDriver.launch();
		// Position 5 of the start screen is taken as the Setup item, and the next lines fail
		// unless that pick asked to start SetupActivity.
		AppDriver.pick(activity, 5);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the intent of a started activity, so the test builds
		// SetupActivity itself from that same intent and makes it visible.
		setup = Robolectric.buildActivity(SetupActivity.class, intent).setup().visible().get();
		AppDriver.idle();
		ListView menu = (ListView) setup.findViewById(android.R.id.list);
		// Pins the list order, so the position given to screen maps as 0 Account, 1 System, 2
		// Wired, 3 Wireless, 4 Wi-Fi.
		assertEquals("Account,System,Wired,Wireless,Wi-Fi", AppDriver.titles(menu, R.id.title));
		shadowOf(menu).performItemClick(position);
		AppDriver.idle();
		Fragment shown = setup.getSupportFragmentManager().findFragmentById(R.id.setup_menu);
		// The list itself carries the tag setup_menu, so any other tag in the container proves the
		// click replaced it with a setup screen.
		assertFalse("setup_menu".equals(shown.getTag()));
		return shown.getView();
	}

	/**
	 * No parameters are sent; cgiHelperAnswersOnlyErrorCodeZero shows that a wrong password or an
	 * unknown category or command gives null here instead of a map.
	 */
	static Map<String, Object> device(String category, String command) {
		return CGIHelper.httpGet(WebDiskApp.DEVICE, category, command, null);
	}

	static AlertDialog dialog() {
		// Returns the newest dialog shown anywhere, so tests call it again after each step rather
		// than keep a reference that a later dialog would make stale.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void accountIsShownChangedKeptAndReset() throws Exception {
		View view = screen(0);
		EditText id = (EditText) view.findViewById(R.id.user_id);
		EditText pw = (EditText) view.findViewById(R.id.user_pw);
		assertEquals("admin", id.getText().toString());
		// Both fields stay disabled until Change is pressed, and the id shows the stored default
		// admin.
		assertFalse(id.isEnabled());
		view.findViewById(R.id.changeButton).performClick();
		assertTrue(id.isEnabled() && pw.isEnabled());
		id.setText("guest");
		pw.setText("secret");
		// Leaving the screen is what saves: after back the list fragment is in the container
		// again, and the preferences hold the typed id and password.
		setup.onBackPressed();
		AppDriver.idle();
		assertEquals("setup_menu", setup.getSupportFragmentManager().findFragmentById(R.id.setup_menu).getTag());
		SharedPreferences prefs = ((WebDiskApp) setup.getApplication()).getPrefs();
		assertEquals("guest", prefs.getString("user_id", null));
		assertEquals("secret", prefs.getString("user_pw", null));

		shadowOf((ListView) setup.findViewById(android.R.id.list)).performItemClick(0);
		AppDriver.idle();
		view = setup.getSupportFragmentManager().findFragmentById(R.id.setup_menu).getView();
		assertEquals("guest", ((EditText) view.findViewById(R.id.user_id)).getText().toString());
		// Default puts admin back; the check reads the password field, so the password is reset
		// too, not only the id.
		view.findViewById(R.id.defaultButton).performClick();
		assertEquals("admin", ((EditText) view.findViewById(R.id.user_pw)).getText().toString());
		setup.onBackPressed();
		AppDriver.idle();
		// The first back saved the defaults, and this second back, with the list shown, finishes
		// the activity.
		setup.onBackPressed();
		assertTrue(setup.isFinishing());
		assertEquals("admin", prefs.getString("user_pw", null));
	}

	@Test
	public void systemShowsTheDeviceAndChangesItsNameAndPassword() throws Exception {
		View view = screen(1);
		ListView list = (ListView) view.findViewById(R.id.list);
		// Rows fill in only after the device replies, so the test waits for text in row 0 before
		// reading rows 1 and 2.
		AppDriver.waitUntil(() -> ((TextView) AppDriver.row(list, 0).findViewById(R.id.content)).getText().length() > 0);
		TextView password = (TextView) AppDriver.row(list, 1).findViewById(R.id.content);
		assertEquals("admin", password.getText().toString());
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		// Row 2 shows the device's date and time: a four-digit year, month and day after slashes,
		// two spaces, then hour:minute, with no fixed width for the other numbers.
		assertTrue(((TextView) AppDriver.row(list, 2).findViewById(R.id.content)).getText().toString().matches("\\d{4}/\\d+/\\d+  \\d+:\\d+"));

		// Row 0 opens an edit dialog for the device name. After OK the edit dialog is replaced by
		// one without an edit field that carries the reboot message, and the name is on the device
		// even though that question is declined.
		list.performItemClick(AppDriver.row(list, 0), 0, 0);
		((EditText) dialog().findViewById(R.id.edit)).setText("Living Room");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitUntil(() -> dialog().findViewById(R.id.edit) == null);
		assertEquals(setup.getString(R.string.reboot_message), shadowOf(dialog()).getMessage());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("Living Room", device("system", "getDeviceInfo").get("deviceName"));

		// Row 1 changes the admin password, and the test waits until both the preferences and the
		// row show the new value.
		list.performItemClick(AppDriver.row(list, 1), 1, 0);
		((EditText) dialog().findViewById(R.id.edit)).setText("n3w pass");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SharedPreferences prefs = ((WebDiskApp) setup.getApplication()).getPrefs();
		AppDriver.waitUntil(() -> "n3w pass".equals(prefs.getString("user_pw", null))
				&& "n3w pass".equals(((TextView) AppDriver.row(list, 1).findViewById(R.id.content)).getText().toString()));
		// The old password now fails and the new one works, which proves the device itself changed
		// and not only the app.
		CGIHelper.setUserPassword("admin");
		assertNull(device("system", "getDeviceInfo"));
		CGIHelper.setUserPassword("n3w pass");
		assertNotNull(device("system", "getDeviceInfo"));
		java.util.List<org.apache.http.NameValuePair> back = new java.util.ArrayList<org.apache.http.NameValuePair>();
		back.add(new org.apache.http.message.BasicNameValuePair("pwd", "admin"));
		// Sent with the new password still set in CGIHelper, so it is authorised; afterwards the
		// device holds admin while the app still stores n3w pass.
		CGIHelper.httpGet(WebDiskApp.DEVICE, "system", "setAdminPwd", back);

		// the device refuses a change asked with the old password: the stored one stays
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		list.performItemClick(AppDriver.row(list, 1), 1, 0);
		((EditText) dialog().findViewById(R.id.edit)).setText("mine");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals("n3w pass", prefs.getString("user_pw", null));
		// Brings CGIHelper back to the password the device now holds, for the checks in later
		// steps.
		CGIHelper.setUserPassword("admin");

		// the reply to a rename comes after the screen was left
		java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
		// Tasks are only collected here, never run, so the rename request stays pending while the
		// screen is left.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		list.performItemClick(AppDriver.row(list, 0), 0, 0);
		// OK with the name unchanged starts exactly one request, the one leaveBeforeTheReply
		// expects to hold.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		leaveBeforeTheReply(held);
	}

	/** Leaves the screen, then lets the one request that it started run. */
	void leaveBeforeTheReply(java.util.List<Runnable> held) throws Exception {
		AppDriver.idle();
		Fragment screen = setup.getSupportFragmentManager().findFragmentById(R.id.setup_menu);
		setup.onBackPressed();
		AppDriver.waitUntil(() -> screen.getActivity() == null);
		assertEquals(1, held.size());
		held.get(0).run();
		AppDriver.idle();
	}

	@Test
	public void wiredShowsFiltersAndSavesTheWanSettings() throws Exception {
		View view = screen(2);
		android.widget.Spinner type = (android.widget.Spinner) view.findViewById(R.id.address_type);
		EditText ip = (EditText) view.findViewById(R.id.ip_addr);
		// The address arrives with the device's reply, so its text is awaited before the mode is
		// checked.
		AppDriver.waitUntil(() -> ip.getText().length() > 0);
		// Position 1 is the mode that disables the address fields; selecting it later saves
		// wanProtocol dhcp. Save stays hidden until something changes.
		assertEquals(1, type.getSelectedItemPosition());
		assertFalse(ip.isEnabled());
		Button save = (Button) view.findViewById(R.id.save);
		assertEquals(View.GONE, save.getVisibility());

		// Position 0 enables the fields and shows Save, and saving in this mode stores wanProtocol
		// static.
		type.setSelection(0);
		AppDriver.idle();
		assertTrue(ip.isEnabled());
		assertEquals(View.VISIBLE, save.getVisibility());

		// the IPv4 filter: a dotted prefix passes; a part over 255, a fifth part or a letter does not
		ip.setText("192.168.");
		assertEquals("192.168.", ip.getText().toString());
		ip.append("1.25");
		ip.append("6");
		ip.append("x");
		ip.append(".7");
		// Trace of the filter: 192.168. plus 1.25 gives 192.168.1.25. Appending 6 would make the
		// last part 256, over 255; x is not a digit; .7 would start a fifth part. All three are
		// refused, so the text stays 192.168.1.25.
		assertEquals("192.168.1.25", ip.getText().toString());

		int[] fields = { R.id.ip_netmask, R.id.ip_gateway, R.id.ip_dns1, R.id.ip_dns2 };
		String[] values = { "255.255.255.0", "192.168.1.1", "8.8.8.8", "8.8.4.4" };
		// Both arrays are in the same order, so netmask, gateway and the two DNS fields each get
		// the value at the same index.
		for (int i = 0; i < fields.length; i++) ((EditText) view.findViewById(fields[i])).setText(values[i]);
		save.performClick();
		AppDriver.waitUntil(() -> dialog() != null && dialog().isShowing());
		assertEquals(setup.getString(R.string.reboot_message), shadowOf(dialog()).getMessage());
		// Positive here, unlike the System test; the device already holds the static settings that
		// the next lines read.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Map<String, Object> wan = device("system", "getDeviceInfo");
		assertEquals("static", wan.get("wanProtocol"));
		assertEquals("192.168.1.25", wan.get("wanIpAddress"));
		assertEquals("8.8.4.4", wan.get("secDns"));

		// opened again in static mode: an address edit shows Save
		setup.onBackPressed();
		shadowOf((ListView) setup.findViewById(android.R.id.list)).performItemClick(2);
		AppDriver.idle();
		View again = setup.getSupportFragmentManager().findFragmentById(R.id.setup_menu).getView();
		EditText ip2 = (EditText) again.findViewById(R.id.ip_addr);
		// Waits for the reopened screen to load the static mode: the address enabled and showing
		// the saved value.
		AppDriver.waitUntil(() -> ip2.isEnabled() && ip2.getText().toString().equals("192.168.1.25"));
		Button save2 = (Button) again.findViewById(R.id.save);
		assertEquals(View.GONE, save2.getVisibility());
		ip2.setText("192.168.1.26");
		// A freshly loaded screen hides Save, and a single edit to the address shows it.
		assertEquals(View.VISIBLE, save2.getVisibility());

		// DHCP saved, and the screen left before the reply
		((android.widget.Spinner) again.findViewById(R.id.address_type)).setSelection(1);
		AppDriver.idle();
		assertFalse(ip2.isEnabled());
		java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
		// Holds the DHCP save so leaveBeforeTheReply can run it after the screen is gone; the
		// device still ends with wanProtocol dhcp.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		save2.performClick();
		leaveBeforeTheReply(held);
		assertEquals("dhcp", device("system", "getDeviceInfo").get("wanProtocol"));
	}

	static int image(View row, int id) {
		android.graphics.drawable.Drawable drawable = ((android.widget.ImageView) row.findViewById(id)).getDrawable();
		// Gives the resource id the drawable was made from, or 0 when the view shows nothing, so
		// rows can be compared by icon resource.
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void wirelessSavesSecurityAndJoinsAndForgetsAccessPoints() throws Exception {
		View view = screen(3);
		android.widget.CheckBox secret = (android.widget.CheckBox) view.findViewById(R.id.secretCheck);
		EditText password = (EditText) view.findViewById(R.id.secretPasswd);
		AppDriver.waitUntil(() -> !password.isEnabled());
		secret.performClick();
		// The password field is usable only while the security box is checked.
		assertTrue(password.isEnabled());
		password.setText("wifipass1");
		view.findViewById(R.id.save).performClick();
		AppDriver.waitUntil(() -> dialog() != null && dialog().isShowing());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declining the dialog after Save does not undo it: the device already holds WPA2PSK with
		// the typed password.
		assertEquals("WPA2PSK", device("wifi", "getWifiInfo").get("authType"));
		assertEquals("wifipass1", device("wifi", "getWifiInfo").get("pwd"));

		android.widget.CheckBox bridge = (android.widget.CheckBox) view.findViewById(R.id.bridgeCheck);
		ListView aps = (ListView) view.findViewById(R.id.apList);
		bridge.performClick();
		// Checking the bridge box leads to a scan; the test waits until the adapter is set and
		// lists five access points.
		AppDriver.waitUntil(() -> aps.getAdapter() != null && aps.getCount() == 5);
		int[] signals = { R.drawable.wifi_100, R.drawable.wifi_75, R.drawable.wifi_50, R.drawable.wifi_25, R.drawable.wifi_0 };
		// Rows are expected in falling signal order, from wifi_100 down to wifi_0.
		for (int i = 0; i < 5; i++) assertEquals(signals[i], image(AppDriver.row(aps, i), R.id.signal_image));
		assertEquals("HomeNet", ((TextView) AppDriver.row(aps, 0).findViewById(R.id.ssid)).getText().toString());
		assertEquals(R.drawable.lock_icon, image(AppDriver.row(aps, 0), R.id.lock));
		assertEquals(0, image(AppDriver.row(aps, 3), R.id.lock));
		assertEquals(R.drawable.link_icon, image(AppDriver.row(aps, 0), R.id.saved));
		// Row 0, HomeNet, is secured and saved (lock and link icons), row 3 is open (no lock) and
		// row 1 is not saved.
		assertEquals(0, image(AppDriver.row(aps, 1), R.id.saved));

		// open, saved, then secured (the password asked, Cancel first)
		boolean cancelled = false;
		// Each index is long-pressed to show the row's cover with its connection button. Index 1
		// appears twice, so the visit that cancels the password prompt is followed by one that
		// joins.
		for (int i : new int[] { 3, 0, 1, 1 }) {
			AppDriver.longPress(aps, i);
			assertEquals(View.VISIBLE, AppDriver.row(aps, i).findViewById(R.id.cover).getVisibility());
			AppDriver.row(aps, i).findViewById(R.id.connection).performClick();
			AppDriver.idle();
			// The latest dialog may be one left from an earlier step, so only a dialog with an
			// edit field counts as the password prompt.
			if (dialog().findViewById(R.id.edit) != null) {
				if (!cancelled) {
					dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
					cancelled = true;
					continue;
				}
				((EditText) dialog().findViewById(R.id.edit)).setText("office pw");
				dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			String ssid = ((TextView) AppDriver.row(aps, i).findViewById(R.id.ssid)).getText().toString();
			// A join counts as done once the device's client SSID equals the row's SSID.
			AppDriver.waitUntil(() -> ssid.equals(device("wifi", "getApClientInfo").get("ssid")));
		}
		Map<String, Object> client = device("wifi", "getApClientInfo");
		assertEquals("office pw", client.get("pwd"));
		// The last join was the secured row 1, so the device holds the password typed for it.
		assertEquals("below", client.get("extCh"));

		// a saved row's view reused for an unsaved row keeps no forget action
		View recycled = aps.getAdapter().getView(1, aps.getAdapter().getView(0, null, aps), aps);
		assertFalse(recycled.findViewById(R.id.link).hasOnClickListeners());

		// forget the saved one: a new scan lists it unsaved
		AppDriver.longPress(aps, 0);
		AppDriver.row(aps, 0).findViewById(R.id.link).performClick();
		// Forgetting row 0 triggers a fresh five-row scan where row 0 has no saved icon. Row 1,
		// joined in the loop, now shows as saved.
		AppDriver.waitUntil(() -> aps.getAdapter() != null && aps.getCount() == 5 && image(AppDriver.row(aps, 0), R.id.saved) == 0);
		assertEquals(R.drawable.link_icon, image(AppDriver.row(aps, 1), R.id.saved));

		bridge.performClick();
		AppDriver.waitUntil(() -> ((Double) device("wifi", "getApClientInfo").get("apcliEnable")) == 0);
		// Unchecking the bridge turns the device's client off and removes the list's adapter.
		assertNull(aps.getAdapter());
	}

	@Test
	public void cgiHelperAnswersOnlyErrorCodeZero() {
		CGIHelper.setUserPassword("admin");
		assertNotNull(device("system", "getDateTime"));
		assertNull(device("system", "formatDisk"));
		assertNull(device("nosuch", "getDateTime"));
	}
}
