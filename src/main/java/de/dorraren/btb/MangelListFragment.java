/*
 * Shows the Mangel items of one TB list in a single-choice ListView and reports the activated
 * item's guid to the hosting activity. The list is loaded from the project folder and TB guid of
 * the instance state; the adapter draws rows as MangelListItemView and routes each row's delete
 * icon through a confirmation dialog back to deleteItem. Adding, duplicating and deleting update
 * mActivatedPosition, save the list and notify the host again. The activated item's guid goes into
 * the saved state, so onViewCreated can restore the selection after recreation.
 */
package de.dorraren.btb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import de.dorraren.btb.TBMangelListe.TBMangelItem;
import de.dorraren.btb.helper.DateHelper;

import java.util.List;

public class MangelListFragment extends ListFragment 
{
	/**
	 * The hosting activity must implement this; onAttach throws otherwise.
	 */
	public interface Callbacks 
	{
		void onItemSelected(TBMangelListe liste, String id, boolean userSelected);
	}
	private static Callbacks sDummyCallbacks = new Callbacks() { public void onItemSelected(TBMangelListe liste, String id, boolean userSelected){} };

	private TBMangelListe	tbMangelListe;
	private MangelListAdapter listAdapter;

	private Callbacks		mCallbacks = sDummyCallbacks;
	/**
	 * Index into tbMangelListe.ITEMS, or ListView.INVALID_POSITION when no row is activated.
	 */
	private int				mActivatedPosition = ListView.INVALID_POSITION;
	/**
	 * Set by the two-pane host; when true, setActivateOnItemClick and deletions notify the host
	 * with userSelected false.
	 */
	private boolean			mIsActivateOnItemClick = false;

	private BTBInstanceState	mInstanceState = new BTBInstanceState();
	
	
	public MangelListFragment() { }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mInstanceState.Init();
		
		if (savedInstanceState != null)
		{
			mInstanceState.fromBundle(savedInstanceState);
		}
		else
		{
			mInstanceState.fromIntent(getActivity().getIntent());
		}
		// Loading in onCreate makes the list ready before onViewCreated restores the selection and
		// before the host's onCreate reads getTBDate.
		initData();
	}
	
	public String getTBDate()
	{
		String ret = "";
		if (tbMangelListe != null)
		{
			TBDetails tbDetails = tbMangelListe.getTBDetails();
			ret = DateHelper.DateToString(getActivity(), tbDetails.getTBDate());
		}
		return ret;
	}
	
	private void initData()
	{
		tbMangelListe = null;
		listAdapter = null;

		// The adapter is built on ITEMS itself, so after addNewTBMangelItem a notifyDataSetChanged
		// is enough to show the new row.
		tbMangelListe = new TBMangelListe(mInstanceState.getFolderProjekt(), mInstanceState.getTBGuid());
		tbMangelListe.Load();
		
		listAdapter = new MangelListAdapter(this,
				android.R.layout.simple_list_item_activated_1,
				tbMangelListe.ITEMS);

		setListAdapter(listAdapter);
	}
	
	/**
	 * Rebuilds the list and adapter by calling initData again; the activated position is not
	 * updated here.
	 */
	public void reloadData()
	{
		initData();
	}
	
	private static class MangelListAdapter extends ArrayAdapter<TBMangelItem> 
              implements OnClickListener, DialogInterface.OnClickListener
	{
		private MangelListFragment   mListFragment;
		/**
		 * Row index waiting for the dialog answer, or -1 when no deletion is pending.
		 */
		private int					 mDeleteItemIndex;
		
		public MangelListAdapter(MangelListFragment fragment, int textViewResourceId, List<TBMangelItem> objects) 
		{
			super(fragment.getActivity(), textViewResourceId, objects);
			mListFragment = fragment;
			mDeleteItemIndex = -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A recycled view is cast to MangelListItemView, which holds because every row is
			// created here. The row position is stored as the delete icon's tag, so the shared
			// click handler knows which item to delete.
			TBMangelItem mangel = this.getItem(position);
			MangelListItemView view = null;
			if (convertView != null)
				view = (MangelListItemView) convertView;
			else
				view = new MangelListItemView(getContext()); 
			
			ImageView iv = (ImageView)view.findViewById(R.id.listItem_mangel_image_delete);
			iv.setTag(position);
			iv.setOnClickListener(this);
			
			view.SetMangelItem(mangel);
			return view;
		}

        //delete button clicked: ask for confirmation
        @Override
        public void onClick(View view)
        {
            // The tag is the position set in getView; the item's Bezeichnung replaces #bez# in the
            // confirmation text.
            mDeleteItemIndex = (Integer)view.getTag();

			TBMangelItem mangel = mListFragment.tbMangelListe.ITEMS.get(mDeleteItemIndex);
	    	String msgText = mListFragment.getResources().getString(R.string.listitem_mangel_delete_msgbox_message);
	    	msgText = msgText.replace("#bez#", mangel.getBezeichnung());

            AlertDialog.Builder msgboxThisFragment = new AlertDialog.Builder(mListFragment.getActivity());
            msgboxThisFragment.setTitle(R.string.listitem_mangel_delete_msgbox_title);
            // The adapter handles both dialog buttons itself in onClick(DialogInterface, int).
            msgboxThisFragment.setPositiveButton(R.string.listitem_mangel_delete_msgbox_OK, this);
            msgboxThisFragment.setNegativeButton(R.string.listitem_mangel_delete_msgbox_Cancel, this);
            msgboxThisFragment.setMessage(msgText);
            msgboxThisFragment.show();
        }

	    //callback from dialog
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
           	// Any button, including cancel, clears the pending index; only the positive button
           	// deletes.
           	if (mDeleteItemIndex >= 0)
           	{
            	int mangelIndex = mDeleteItemIndex;
           		mDeleteItemIndex = -1; //handle the dialog result only once
            	if (which == DialogInterface.BUTTON_POSITIVE) 
                    mListFragment.deleteItem(mangelIndex);
            }
        }
	}
	
	private void deleteItem(int index)
	{
		// When the activated item is also the last one, activation moves to the future last item.
		// For example, deleting index 4 of 5 activates 3; deleting the only item gives
		// INVALID_POSITION. Deleting an item above the activated one moves activation up with it.
		// After the removal the refire updates or hides the detail pane.
		if (index==mActivatedPosition 
		    &&
		    index >= tbMangelListe.ITEMS.size()-1)
		{
			//select the entry that becomes the last one
            int newActivItem = tbMangelListe.ITEMS.size() - 2;
            if (newActivItem < 0)
            	setActivatedPosition(ListView.INVALID_POSITION);
            else
        		setActivatedPosition(newActivItem);
		}
		else if (index < mActivatedPosition)
			setActivatedPosition(mActivatedPosition - 1);
		
		// The activated position is adjusted first, while ITEMS still has its old size. The item
		// is then deleted from the list and removed from the adapter, the host is notified in
		// two-pane mode, and the list is saved.
		TBMangelListe.TBMangelItem item = listAdapter.getItem(index);
		tbMangelListe.DeleteTBMangelItem(item);
		listAdapter.remove(item);
		activateOnItemClick();
		Save();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		ListView listView = getListView();
		if (listView != null)
		{
			listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_item_divider_color)));
			listView.setDividerHeight(1);
			
			//custom selector instead of the default highlighting
			listView.setSelector(R.drawable.listfragment_selector);
			
			// Single choice mode keeps at most one row checked, so setItemChecked moves the
			// highlight.
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		
        // Restores the selection from the saved item id. With no id, the first item is chosen if
        // any exist. An unknown id leaves ListView.INVALID_POSITION.
        int selectionIndex = ListView.INVALID_POSITION;
		String activItemId = mInstanceState.getItemID();
        if (activItemId != null && activItemId.length() > 0)
        {
    		if (tbMangelListe.ITEM_MAP.containsKey(activItemId))
    		{
    			TBMangelItem item = tbMangelListe.ITEM_MAP.get(activItemId);
    			if (item != null)
    				selectionIndex = tbMangelListe.ITEMS.indexOf(item);
    		}
        }
        else if (tbMangelListe != null && 
        		 tbMangelListe.ITEMS.size() > 0)
        	selectionIndex = 0;
        
        // For example, a saved id found at index 2 activates row 2; a list with no saved id and
        // three items activates row 0.
        setActivatedPosition(selectionIndex);
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		// Fails early when the host cannot receive selections.
		if (!(activity instanceof Callbacks)) 
		{
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) 
	{
		super.onListItemClick(listView, view, position, id);
		// The row is activated before notifying, because fireOnItemSelected reads the guid at
		// mActivatedPosition.
		setActivatedPosition(position);
		fireOnItemSelected(true);
	}
	
    private void fireOnItemSelected(boolean userSelected)
    {
    	// The host receives an empty id when no row is activated and reads that as no selection.
    	if (mCallbacks != sDummyCallbacks)
    	{
        	String id = "";

        	if (mActivatedPosition != ListView.INVALID_POSITION)
            	id = tbMangelListe.ITEMS.get(mActivatedPosition).getGuid();
			mCallbacks.onItemSelected(tbMangelListe, id, userSelected);
    	}
    }
    
    public void Save()
    {
    	if (tbMangelListe != null) tbMangelListe.Save();
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// The activated item's id goes along, so onViewCreated activates it again after recreation.
		if (mActivatedPosition != ListView.INVALID_POSITION)
			mInstanceState.setItemID(tbMangelListe.ITEMS.get(mActivatedPosition).getGuid());
		mInstanceState.toBundle(outState);
	}

	public void setActivateOnItemClick(boolean activateOnItemClick) 
	{
		mIsActivateOnItemClick = activateOnItemClick;
		// The host is notified at once, so the current activation is shown without a click.
		activateOnItemClick();
	}
	
	private void activateOnItemClick()
	{
		if (mIsActivateOnItemClick)
			fireOnItemSelected(false);
	}

	private void setActivatedPosition(int position) 
	{
		// INVALID_POSITION unchecks the row activated before; any other position checks that row.
		if (position == ListView.INVALID_POSITION)
			getListView().setItemChecked(mActivatedPosition, false);
		else
			getListView().setItemChecked(position, true);
		mActivatedPosition = position;
	}

	public void dupMangel()
	{
    	// Duplicate does nothing when no row is activated.
    	if (mActivatedPosition >= 0 &&
    		tbMangelListe != null)
    	{
			TBMangelItem existingItem = tbMangelListe.ITEMS.get(mActivatedPosition);
			addMangel(existingItem);
    	}
	}
	
	public void addMangel()
	{
		addMangel(null);
	}
	
	private void addMangel(TBMangelItem dupExisting)
	{
		if (tbMangelListe != null)
		{
			TBMangelItem item = tbMangelListe.addNewTBMangelItem(ListView.INVALID_POSITION);
			// A null result means no item was added, and nothing else happens.
			if (item != null)
			{
				if (dupExisting != null)
					item.setEqualTo(dupExisting);
				
				listAdapter.notifyDataSetChanged();
				// The new item is activated at whatever index the list gave it, saved, and
				// reported as a user selection, so a single-pane host opens its detail activity.
				setActivatedPosition(tbMangelListe.ITEMS.indexOf(item));
				Save();
				fireOnItemSelected(true);
			}
		}
	}
	
	public void notifyChanges()
	{
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
	}
}
