package kr.co.lantavio.mbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives the app as a user would: launch, pick a menu item, wait; and lays out the device's disk. */
class AppDriver {
	static final File DISK = new File(System.getProperty("mbox.disk"), "disk1");

	static BaseActivity launch() {
		// a new process: no singleton left over from an earlier test's application
		WebDavManager.instance = null;
		((WebDiskApp) RuntimeEnvironment.getApplication()).setMenuTag(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().visible().get();
		idle();
		return activity;
	}

	static void pick(BaseActivity activity, int position) {
		ListView menu = (ListView) activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		shadowOf(menu).performItemClick(position);
		idle();
	}

	static ListView contentList(BaseActivity activity) {
		return (ListView) activity.findViewById(R.id.content_area).findViewById(R.id.listv);
	}

	/** The row view at a position: laid out, or as the list would show it when scrolled to. */
	static View row(ListView list, int position) {
		idle();
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		return child != null ? child : list.getAdapter().getView(position, null, list);
	}

	/** A long press on a row, as the list hands it on. */
	static boolean longPress(ListView list, int position) {
		return list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, list.getItemIdAtPosition(position));
	}

	/** The back key, pressed and released. */
	static void back(BaseActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** The titles of a list's rows, in order. */
	static String titles(ListView list) {
		return titles(list, R.id.row_title);
	}

	/** The texts of one view of each of a list's rows, in order. */
	static String titles(ListView list, int textId) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			if (i > 0) names.append(",");
			names.append(((TextView) row(list, i).findViewById(textId)).getText());
		}
		return names.toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Empties the device's disk1, then writes each named file (with its folders). */
	static void disk(String... files) throws IOException {
		deleteTree(DISK);
		DISK.mkdirs();
		for (String name : files) {
			File file = new File(DISK, name);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), ("content of " + name).getBytes());
		}
	}

	static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) deleteTree(child);
		file.delete();
	}
}
