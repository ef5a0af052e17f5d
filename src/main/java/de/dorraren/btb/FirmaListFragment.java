package de.dorraren.btb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import de.dorraren.btb.helper.DateHelper;

import java.util.List;

/**
 * A list fragment representing a list of Firmenliste. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link FirmaDetailFragment}.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class FirmaListFragment extends ListFragment implements FirmaAddFragment.Callbacks
{
	/**
	 * Never null. The dummy stands in while detached, and fireOnItemSelected compares against it
	 * to skip notifying.
	 */
	private				Callbacks 				mCallbacks = sDummyCallbacks;
	private 			int						mActivatedPosition = ListView.INVALID_POSITION;
	private				BTBInstanceState 		mInstanceState	= new BTBInstanceState();
	private				boolean					mIsactivateOnItemClick = false;

	private FirmenListAdapter listAdapter;
	private TBFirmenListe tbFirmenListe;

	/**
	 * A callback interface that all activities containing this fragment must implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks
	{

		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(TBFirmenListe tbFirmenListe, String id, boolean forceDetails);

	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks	sDummyCallbacks = new Callbacks()
	{
		@Override
		public void onItemSelected(TBFirmenListe liste, String id, boolean forceDetails)
		{
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
	 */
	public FirmaListFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			mInstanceState.fromBundle(savedInstanceState);
		} else {
			// On first creation the fragment reads the same intent as its host activity.
			mInstanceState.fromIntent(getActivity().getIntent());
		}
		initData();
	}

	/**
	 * Replaces both list and adapter. The adapter is built on tbFirmenListe.ITEMS, so later
	 * changes to ITEMS show after notifyDataSetChanged.
	 */
	private void initData()
	{
		tbFirmenListe = null;
		listAdapter = null;

		tbFirmenListe = new TBFirmenListe(mInstanceState.getFolderProjekt(), mInstanceState.getTBGuid());
		tbFirmenListe.load();

		listAdapter = new FirmenListAdapter(this, android.R.layout.simple_list_item_activated_1, tbFirmenListe.ITEMS);
		setListAdapter(listAdapter);
	}

	public void reloadData()
	{
		initData();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		ListView list = getListView();
		if(list != null) {
			list.setDivider(new ColorDrawable(getResources().getColor(R.color.list_item_divider_color)));
			list.setDividerHeight(1);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setSelector(R.drawable.listfragment_selector);
		}
		// Restores the selection from the saved item ID. If the ID is empty or unknown, row 0 is
		// activated. Nothing is activated for an empty list.
		if(tbFirmenListe != null && tbFirmenListe.ITEMS.size() > 0) {
			int rowIndex = 0;
			String itemID = mInstanceState.getItemID();

			if (itemID != null && itemID.length() > 0) {
				TBFirmenListe.TBFirmaItem item = tbFirmenListe.ITEM_MAP.get(itemID);
				if(item != null) {
					rowIndex = tbFirmenListe.ITEMS.indexOf(item);
				}
			}
			setActivatedPosition(rowIndex);
		}
	}

	public String getTBDate()
	{
		String tbDatum = "";

		if(tbFirmenListe != null) {
			TBDetails tbDetails = tbFirmenListe.getTBDetails();
			tbDatum = DateHelper.DateToString(getActivity(), tbDetails.getTBDate());
		}
		return tbDatum;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		Activity activity = null;
		
		if(context instanceof Activity)
		{
			activity = (Activity)context;
		}

		// Activities containing this fragment must implement its callbacks.
		if (activity != null)
		{
			// The host must implement Callbacks, or attaching throws.
			if(!(activity instanceof Callbacks)) throw new IllegalStateException("Activity must implement fragment's callbacks."); 

			mCallbacks = (Callbacks) activity;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the fragment is attached to one) that an item has been selected.
		setActivatedPosition(position);
		fireOnItemSelected(true);
	}

	private void fireOnItemSelected(boolean forceDetails)
	{
		// Notify the active callbacks interface (the activity, if the fragment is attached to one) that an item has been selected.
		if(mCallbacks != sDummyCallbacks)
		{
			// With no activated row an empty ID is sent, which the activity treats as "hide the
			// detail".
			String itemID = "";
			if (mActivatedPosition != ListView.INVALID_POSITION)
			{
				itemID = tbFirmenListe.ITEMS.get(mActivatedPosition).getId();
			}
			mCallbacks.onItemSelected(tbFirmenListe, itemID, forceDetails);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item ID is saved rather than the position, because positions shift on insert and
		// delete. onViewCreated maps it back.
		if (mActivatedPosition != ListView.INVALID_POSITION)
		{
			// Serialize and persist the activated item position.
			TBFirmenListe.TBFirmaItem item = tbFirmenListe.ITEMS.get(mActivatedPosition);
			if(item != null) {
				mInstanceState.setItemID(item.getId());
			}
		}
		if(tbFirmenListe != null) {
			mInstanceState.toBundle(outState);
		}
	}

	private void deleteItem(int position)
	{
		// When the activated row is also the last row, selection moves to the row before it,
		// computed before removal as size - 2. For example, deleting row 4 of 5 activates row 3,
		// and deleting the only row clears the selection. After the removal the selection
		// (otherwise the row that moved up) is reported.
		if(position == mActivatedPosition)
		{
			if (position >= tbFirmenListe.ITEMS.size() - 1)
			{
				int newPosition = tbFirmenListe.ITEMS.size() - 2;
				if (newPosition < 0)
				{
					setActivatedPosition(ListView.INVALID_POSITION);
				}
				else
				{
					setActivatedPosition(newPosition);
				}
			}
		}
		TBFirmenListe.TBFirmaItem item = listAdapter.getItem(position);
		tbFirmenListe.deleteTBFirmaItem(item);
		listAdapter.notifyDataSetChanged();
		activateOnItemClick();

		// Each delete is written to storage at once.
		save();
	}

	private void setActivatedPosition(int position)
	{
		// Unchecks the previously activated row, so this must run before mActivatedPosition is
		// overwritten.
		if (position == ListView.INVALID_POSITION)
		{
			getListView().setItemChecked(mActivatedPosition, false);
		}
		else
		{
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	/**
	 * Legt fest, ob bei einer Selektierung automatisch das "onItemSelected" erfolgen soll.
	 * Default ist, dass ein "ItemSelected" nur manuell ausgeführt wird.
	 * @param activateOnItemClick true, wenn die Auswahl automatisch gemeldet werden soll
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick)
	{
		mIsactivateOnItemClick = activateOnItemClick;
		activateOnItemClick();
	}

	/**
	 * Reports with forceDetails false, so single-pane mode never opens a detail activity from
	 * here. Only setActivateOnItemClick(true) enables it.
	 */
	private void activateOnItemClick()
	{
		// Muss das Detail Fenster geöffnet werden ?
		if (mIsactivateOnItemClick)
		{

			fireOnItemSelected(false);
		}
	}

	public void save()
	{
		if(tbFirmenListe != null) {
			tbFirmenListe.save();
		}
	}

	public void	notifyChanges()
	{
		if(listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void addProjektFirmen(List<AvaFirmenListe.AvaFirmaItem> avaFirmaItems)
	{
		if(tbFirmenListe != null) {

			// New firms go right after the activated row, or at the end when none is active. For
			// example, with row 2 active they are inserted at 3.
			int insertAt = mActivatedPosition;
			if(insertAt != ListView.INVALID_POSITION) {
				insertAt++;
			} else {
				insertAt = tbFirmenListe.ITEMS.size();
			}
			TBFirmenListe.TBFirmaItem insertedItem = tbFirmenListe.addNewFirma(avaFirmaItems, insertAt);

			listAdapter.notifyDataSetChanged();

			// The new item is scrolled to, activated, reported and saved. Nothing happens when
			// addNewFirma returns null.
			if(insertedItem != null) {
				int position = tbFirmenListe.ITEMS.indexOf(insertedItem);
				if (position >= 0) {
					getListView().smoothScrollToPosition(position);
					setActivatedPosition(position);
				}
				activateOnItemClick();
				save();
			}
		}
	}

	/**
	 * Handles both the row's delete icon and the confirm dialog's buttons. mDeleteItemIndex
	 * carries the row from icon tap to dialog answer, and -1 means none is pending.
	 */
	private static class FirmenListAdapter extends ArrayAdapter<TBFirmenListe.TBFirmaItem> implements View.OnClickListener, DialogInterface.OnClickListener
	{
		private FirmaListFragment mListFragment;
		private int mDeleteItemIndex;

		public FirmenListAdapter(FirmaListFragment listFragment, int resourceId, List<TBFirmenListe.TBFirmaItem> items)
		{
			super(listFragment.getActivity(), resourceId, items);

			mListFragment = listFragment;
			mDeleteItemIndex = -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TBFirmenListe.TBFirmaItem item = getItem(position);
			FirmaListItemView view;

			if(convertView != null) {
				view = (FirmaListItemView)convertView;
			} else {
				view = new FirmaListItemView(getContext());
			}

			ImageView imageView = (ImageView)view.findViewById(R.id.listItem_firma_image_delete);
			// The tag is reset on every call because recycled views move between rows.
			imageView.setTag(Integer.valueOf(position));

			imageView.setOnClickListener(this);

			view.setFirmaItem(item);
			return view;
		}

		@Override
		public void onClick(DialogInterface dialog, int button)
		{
			if(mDeleteItemIndex >= 0)
			{
				int index = mDeleteItemIndex;
				// Cleared before acting, so a second button callback for the same dialog does
				// nothing. The row is activated whichever button was pressed.
				mDeleteItemIndex = -1;
				mListFragment.setActivatedPosition(index);

				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
						mListFragment.deleteItem(index);
						break;
				}
			}
		}

		@Override
		public void onClick(View v)
		{
			int index;

			Integer anIndex = (Integer)v.getTag();
			index = anIndex.intValue();
			mDeleteItemIndex = index;
			if(index >= 0)
			{
				TBFirmenListe.TBFirmaItem delItem = mListFragment.tbFirmenListe.ITEMS.get(index);

				String msgText = mListFragment.getResources().getString(R.string.listitem_firma_delete_msgbox_message);
				// "#bez#" in the message is replaced by the firm's short name.
				msgText = msgText.replace("#bez#", delItem.getKurzBez());


				AlertDialog.Builder builder = new AlertDialog.Builder(mListFragment.getActivity());

				builder.setTitle(R.string.listitem_firma_delete_msgbox_title);
				builder.setPositiveButton(R.string.listitem_firma_delete_msgbox_OK, this);
				builder.setNegativeButton(R.string.listitem_firma_delete_msgbox_Cancel, this);
				builder.setMessage(msgText);
				builder.show();

			}
		}
	}
}
