/*
 * Builds its rows from the setup_menu_list string array and shows them as a list. A tap turns the
 * row's position into a screen fragment. That screen is added in the setup_menu container, on top
 * of the menu, under the row's name as its tag.
 */
package kr.co.lantavio.mbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The setup menu of SetupActivity (tag "setup_menu"). A tap adds the chosen screen over the menu,
 * in the menu's own container, under the screen's name as its tag.
 */
public class SetupMenuFragment extends ListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(getActivity());
		frame.addView(inflater.inflate(R.layout.list, frame, false));
		return frame;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ArrayList<SetupItem> items = new ArrayList<SetupItem>();
		for (String name : getResources().getStringArray(R.array.setup_menu_list)) {
			// Only the name comes from the array; every row gets 0 and an empty string for its
			// other two fields.
			items.add(new SetupItem(0, name, ""));
		}
		setListAdapter(new SetupAdapter(getActivity(), R.layout.setup_item, items));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Fragment screen;
		// Positions follow the array's order; position 4 and any later position all open
		// WifiListFragment.
		switch (position) {
		case 0: screen = new SetupAccountFragment(); break;
		case 1: screen = new SetupSystemFragment(); break;
		case 2: screen = new SetupWiredFragment(); break;
		case 3: screen = new SetupWirelessFragment(); break;
		default: screen = new WifiListFragment(); break;
		}
		// add rather than replace keeps the menu alive under the screen, with the slide-in
		// animation on entry and the slide-out one on removal.
		getFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_right)
			.add(R.id.setup_menu, screen, ((SetupItem) l.getItemAtPosition(position)).name)
			.commit();
	}
}
