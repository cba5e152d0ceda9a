/*
 * Runs the side menu and switches the main content for the chosen entry. onAttach loads the tag
 * and title string arrays, and onActivityCreated builds one row per enum constant from them. A row
 * click maps its position to a MenuListItem and calls selectMenu. selectMenu records the item in
 * WebDiskApp, sets the action bar title, then reuses or creates the matching content fragment and
 * swaps it into content_frame, except Setup, which starts SetupActivity. A selection made before
 * the fragment is added is stored and replayed by onAttach.
 */
package kr.co.lantavio.mbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

public class MenuListFragment extends ListFragment {

	/**
	 * Each constant's id indexes both string arrays and equals the row position, because
	 * onActivityCreated adds rows in this same order.
	 */
	public enum MenuListItem
	{
		ITEM_MOVIE(0),
		ITEM_IMAGE(1),
		ITEM_MUSIC(2),
		ITEM_DOCUMENT(3),
		ITEM_FOLDER(4),
		ITEM_SETUP(5),
		ITEM_LOCAL(6);
		
		private int mId;
		
		MenuListItem(int id) {
			mId=id;
		}
		
		public int getValue() {
			return mId;
		}
	};
	
	/**
	 * The most recently requested item; onAttach replays it when a selection was deferred.
	 */
	private MenuListItem mPreItem;
	/**
	 * The item whose content is currently shown; selectMenu compares against it to detect a repeat
	 * selection.
	 */
	private MenuListItem mItem;
	
	/**
	 * Set by selectMenu when it runs before the fragment is added, and cleared by onAttach once it
	 * replays mPreItem.
	 */
	private boolean mSelectMenuAfterAdded;
	private String[] mMenuTagTable;
	private String[] mMenuTitleTable;
	
	public MenuListFragment() {
		mSelectMenuAfterAdded=false;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps mItem and the loaded tables when the activity is recreated.
        setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.list, null);
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Positions past the last constant are ignored, so with seven constants only rows 0 to 6
		// select anything.
		if(position<MenuListItem.values().length) {
			selectMenu(MenuListItem.values()[position]);
		}
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

    	// The tables are already filled here because onAttach runs before onActivityCreated; for
    	// example ITEM_MUSIC has value 2, so row 2 shows mMenuTitleTable[2] with the music icon.
    	SampleAdapter adapter = new SampleAdapter(getActivity());
        adapter.add(new SampleItem(mMenuTitleTable[MenuListItem.ITEM_MOVIE.getValue()], R.drawable.video));
        adapter.add(new SampleItem(mMenuTitleTable[MenuListItem.ITEM_IMAGE.getValue()], R.drawable.photo));
        adapter.add(new SampleItem(mMenuTitleTable[MenuListItem.ITEM_MUSIC.getValue()], R.drawable.music));
        adapter.add(new SampleItem(mMenuTitleTable[MenuListItem.ITEM_DOCUMENT.getValue()], R.drawable.text));
        adapter.add(new SampleItem(mMenuTitleTable[MenuListItem.ITEM_FOLDER.getValue()], R.drawable.folder));
        adapter.add(new SampleItem(mMenuTitleTable[MenuListItem.ITEM_SETUP.getValue()], R.drawable.setting));
        adapter.add(new SampleItem(mMenuTitleTable[MenuListItem.ITEM_LOCAL.getValue()], R.drawable.local));

        setListAdapter(adapter);
    }
    
    
    
    @Override
	public void onAttach(Activity activity) {
		// Both arrays are indexed by getValue(), so each must have at least seven entries.
		mMenuTagTable=getActivity().getResources().getStringArray(R.array.main_menu_tag_list);
		mMenuTitleTable=getActivity().getResources().getStringArray(R.array.main_menu_name_list);
		
		super.onAttach(activity);
		
		// A selection requested before attachment is applied now
		if(mSelectMenuAfterAdded) {
			mSelectMenuAfterAdded=false;
			selectMenu(mPreItem);
		}
	}

	public void selectMenu(MenuListItem item) {
		BaseActivity act = (BaseActivity) getActivity();
		
		// Choosing nothing, or the item already shown, only calls toggle and leaves the content
		// unchanged.
		if(item==null || item.equals(mItem)) {
			act.toggle();
			return;
		}
		
		// The previous item is kept so the Setup branch can restore it.
		MenuListItem shown = mItem;
		mPreItem = item;
		// Before the fragment is added, only the request is saved and the rest waits for onAttach.
		if(isAdded()) {
			mItem=mPreItem;
		} else {
			mSelectMenuAfterAdded = true;
			return;
		}
		
   	 	WebDiskApp app=(WebDiskApp)(getActivity().getApplication());
    	app.setMenuTag(mItem);
    	// The tag names the content fragment in the fragment manager, so returning to an item
    	// reuses its fragment instead of building a new one.
    	String tag=mMenuTagTable[mItem.getValue()];
    	
    	ActionBar navigation_bar=act.getSupportActionBar();
    	navigation_bar.setDisplayShowTitleEnabled(true);
    	// Setup leaves the current title in place because it opens another activity rather than
    	// changing this content.
    	if(!mItem.equals(MenuListItem.ITEM_SETUP)) {
    		navigation_bar.setTitle("MBox - " +mMenuTitleTable[mItem.getValue()]);
    	}

   	 	act.toggle();
   	 	navigation_bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
   	 	
   	 	Fragment fragment=act.getSupportFragmentManager().findFragmentByTag(tag);
   	 	// No fragment with this tag exists yet, so one is built for the item; the folder entries
   	 	// first init their navigator with the application.
   	 	if(fragment==null) {
    	 	switch(mItem)
    	 	{
    	 	case ITEM_MOVIE:
    	 		fragment=new BrowserFragment(BrowserFragment.Filter.BROWSER_MOVIE);
    	 		break;
    	 	case ITEM_IMAGE:
    	 		fragment=new BrowserFragment(BrowserFragment.Filter.BROWSER_IMAGE);
    	 		break;
    	 	case ITEM_MUSIC:
    	 		fragment=new BrowserFragment(BrowserFragment.Filter.BROWSER_MUSIC);
    	 		break;
    	 	case ITEM_DOCUMENT:
    	 		fragment=new BrowserFragment(BrowserFragment.Filter.BROWSER_DOCUMENT);
    	 		break;
    	 	case ITEM_FOLDER:
    	 		WebdavNavigateFolder navi=new WebdavNavigateFolder();
    	 		navi.init(getActivity().getApplication());
    	 		fragment=new FolderFragment(navi);
    	 		break;
    	 	case ITEM_SETUP:
    	 		// Setup opens as its own screen, so the item shown here stays the current one.
    	 		mItem=shown;
    	 		app.setMenuTag(shown);
    	 		Intent intent=new Intent(getActivity(), SetupActivity.class);
    	 		startActivity(intent);
    	 		return;
    	 	case ITEM_LOCAL:
    	 		LocalNavigateFolder local_navi=new LocalNavigateFolder();
	 			local_navi.init(getActivity().getApplication());
	 			fragment=new FolderFragment(local_navi);
	 			break;
    	 	}
   	 	}
    	
    	if(fragment!=null) {
    		// The content_frame layout is set before the replace so its container exists when the
    		// transaction runs.
    		act.setContentView(R.layout.content_frame);
    		act.getSupportFragmentManager()
    	    	.beginTransaction()
    	    	.replace(R.id.content_frame, fragment, tag)
    	    	.commit();
    	}
	}
    
    private class SampleItem {
        public String tag;
        public int iconRes;
        public SampleItem(String tag, int iconRes) {
                this.tag = tag; 
                this.iconRes = iconRes;
        }
    }

    public class SampleAdapter extends ArrayAdapter<SampleItem> {

        public SampleAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
                }
                ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
                icon.setImageResource(getItem(position).iconRes);
                TextView title = (TextView) convertView.findViewById(R.id.row_title);
                title.setText(getItem(position).tag);

                return convertView;
        }

    }
}
