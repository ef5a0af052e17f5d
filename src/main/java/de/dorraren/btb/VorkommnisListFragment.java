package de.dorraren.btb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import de.dorraren.btb.TBVorkommnisListe.TBVorkommnisItem;
import de.dorraren.btb.helper.DateHelper;

import java.util.List;

/**
 * Shows the Vorkommnis items of one TB as a single-choice list. The hosting activity must
 * implement Callbacks, and it is told about every selection change.
 */
public class VorkommnisListFragment extends ListFragment {
	/** Die aktuelle Instanz der abstrakten Liste **/
	private TBVorkommnisListe tbVorkommnisListe;
	private VorkommnisListAdapter listAdapter;
	
	/**
	 * Starts as the no-op dummy so that events before onAttach or after onDetach go nowhere.
	 * fireOnItemSelected compares against sDummyCallbacks by identity to skip them.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	/**
	 * INVALID_POSITION (-1) means nothing is selected. Otherwise this indexes
	 * tbVorkommnisListe.ITEMS.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private boolean mIsActivateOnItemClick = false;
	
	private BTBInstanceState mInstanceState = new BTBInstanceState();
	

	/**
	 * Ein Callback-Interface, das von Activities zu implementieren ist,
	 * in denen dieses Fragment eingebettet werden soll.
	 * Das Interface stellt Notifikationen über zustandsveränderungen
	 * für das jeweilige Fragment bereit.
	 */
	public interface Callbacks {
		/**
		 * Wird aufgerufen, wenn ein Vorkommissitem selektiert ist.
		 * @param liste 	Die aktuelle Vorkommnisliste
		 * @param itemId	Der Identifier des selektierten Elements
		 * @param setDetailContent	Gibt an, ob auch der Inhalt angezeigt werden soll
	     */
		public void onItemSelected(TBVorkommnisListe liste, String itemId, boolean setDetailContent);
	}
	
	/**
	 * Das Dummy Callback Objekt, wenn keine Activity an das Fragment gebunden ist.
	 * Es hat eine leere Routine für onItemSelected() und si muss für den Fall keine besondere Behandlung erfolgen,
	 * dass die Activity noch kein Interface bereitstellt.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		
		public void onItemSelected(TBVorkommnisListe liste, String itemId, boolean setDetailContent) {
		}
	};

	public VorkommnisListFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Init comes first, then the saved bundle (recreation) takes precedence over the launching
		// intent.
		mInstanceState.Init();
	
		if (savedInstanceState != null)
			mInstanceState.fromBundle(savedInstanceState);
		else
			mInstanceState.fromIntent(getActivity().getIntent());
		
		// Runs before the view exists, so onViewCreated can already rely on tbVorkommnisListe
		// being non-null.
		initData();
	}
	
	/***
	 * Initialisiert die Kontexdaten für das BT 
	 */
	private void initData() {
		tbVorkommnisListe = null;
		listAdapter = null;
		
		tbVorkommnisListe = new TBVorkommnisListe(mInstanceState.getFolderProjekt(), mInstanceState.getTBGuid());
		tbVorkommnisListe.load();
		
		// ArrayAdapter keeps the passed list itself rather than a copy. ITEMS and the adapter
		// share one list, which is why addVorkommnis only needs notifyDataSetChanged.
		listAdapter = new VorkommnisListAdapter(this, android.R.layout.simple_list_item_activated_1, tbVorkommnisListe.ITEMS);
		setListAdapter(listAdapter);
	}

	/***
	 * Lädt alle Daten für das Fragment neu
	 */
	public void reloadData() {
		initData();
	}
	
	/***
	 * Liefert das Datum des TB zurück
	 * @return Das Datum des TB, als String 
	 */
	public String getTBDate() {
		// Returns an empty string when no list has been loaded.
		String DateAsString = "";
		
		if (tbVorkommnisListe != null) {
			TBDetails tbd = tbVorkommnisListe.getTBDetails();
			DateAsString = DateHelper.DateToString(getActivity(), tbd.getTBDate());
		}
		
		return DateAsString;
	}
	
	/***
	 *  Löscht den TBVorkommnisItem an der Position
	 * @param position Die Position des zu löschenden Items
	 */
	private void deleteItem(int position) {
		// Behandlung für den Fall, dass das selektierte Element gelöscht werden soll 
		if(position == mActivatedPosition) {
			// Wenn das Element aus der Liste gelöscht werden soll, dass sich an der letzten Stelle befindet,
			// muss die Selektion entsprechend auf den vorherigen Eintrag gelegt werden.
			if(position >= (tbVorkommnisListe.ITEMS.size() - 1)) {
				// The check runs before removal, so size still counts the deleted item. With 5
				// items, deleting index 4 selects index 3. With 1 item the result is -1 and the
				// selection is cleared.
				int newIndex = tbVorkommnisListe.ITEMS.size() - 2;
				if(newIndex < 0)
					setActivatedPosition(ListView.INVALID_POSITION);
				else
					setActivatedPosition(newIndex);
			}
		}
		// An item above the selected one is deleted: the selection moves up with its item.
		else if(position < mActivatedPosition)
			setActivatedPosition(mActivatedPosition - 1);
				
		// Item aus der Liste und aus dem Adapter entfernen
		TBVorkommnisItem theItem = listAdapter.getItem(position);
		// The item was fetched by position before anything is removed. It is then dropped from the
		// list and the adapter, and the result is saved. A selected item that is not last keeps
		// its index, which afterwards refers to the following item.
		tbVorkommnisListe.deleteTBVorkommnisItem(theItem);
		listAdapter.remove(theItem);
		// Jetzt noch das OnItemClick ausführen, sonst ist die Anzeige nicht korrekt
		activateOnItemClick();
		save();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ListView listView = this.getListView();
		if(listView != null) {
			// getListView() only works once the view exists, hence this setup here and not in
			// onCreate.
			listView.setDivider(new ColorDrawable(this.getResources().getColor(R.color.list_item_divider_color)));
			listView.setDividerHeight(1);
			listView.setSelector(R.drawable.listfragment_selector);
			// Single choice mode is required for setItemChecked to highlight a row.
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		
		String itemID = mInstanceState.getItemID();
		// Stays INVALID_POSITION (no selection) for an empty list or an unknown ID. indexOf also
		// yields -1 if the item is not in ITEMS.
		int itemPosition = ListView.INVALID_POSITION;
		
		// Der erste Eintrag soll per default ausgewählt sein, wenn keiner Spezifiziert ist
		if(itemID == null || itemID.length() <= 0) {
			if(tbVorkommnisListe != null) {
				if(tbVorkommnisListe.ITEMS.size() > 0)
					itemPosition = 0;
			}
			
		} else {
			// Position des Elements mit der ID ermitteln
			if(tbVorkommnisListe.ITEM_MAP.containsKey(itemID)) {
				TBVorkommnisItem theItem = tbVorkommnisListe.ITEM_MAP.get(itemID);
				if(theItem != null)
					itemPosition = tbVorkommnisListe.ITEMS.indexOf(theItem);
			}
		}
		
		// No callback fires here. The host learns of this selection once
		// setActivateOnItemClick(true) is called.
		setActivatedPosition(itemPosition);
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activities, die dieses Fragment einbetten muß auch
		// über die Schnittstelle Callbacks verfügen
		if (!(activity instanceof Callbacks)) {
			// Fails fast so that the cast below cannot throw later.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		// Detached activities must no longer receive selection events.
		super.onDetach();

		// Den Status auf dem Dummy Objekt wiederherstellen
		mCallbacks = sDummyCallbacks;
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// The position must be stored first, because fireOnItemSelected reads mActivatedPosition.
		setActivatedPosition(position);
		fireOnItemSelected(true);
	}

	/***
	 * Ruft den Eventhandler zur Selektion eines Elements auf.
	 * Die Routine ruft das onItemSelected()-Event mit den daten des aktuell ausgewählten Items auf
	 * @param setDetailContent Gibt an, ob auch der Inhalt angezeigt werden soll
	 */
	private void fireOnItemSelected(boolean setDetailContent) {
		if(mCallbacks != sDummyCallbacks) {
			String currentVbItemGUID = "";
			
			// With no selection, the host receives an empty string as item ID.
			if(mActivatedPosition != ListView.INVALID_POSITION) 
				currentVbItemGUID = tbVorkommnisListe.ITEMS.get(mActivatedPosition).getGuid(); 
			
			mCallbacks.onItemSelected(tbVorkommnisListe, currentVbItemGUID, setDetailContent);
		}
	}
	
	/***
	 * Speichert die Vorkommnisliste zuzüglich der Details, die in der Datenstruktur dieser Fragment-Instanz
	 * vorhanden sind.
	 */
	public void save() {
		if(tbVorkommnisListe != null)
			tbVorkommnisListe.save();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The selected item's ID goes along, so onViewCreated selects it again after recreation.
		if(mActivatedPosition != ListView.INVALID_POSITION)
			mInstanceState.setItemID(tbVorkommnisListe.ITEMS.get(mActivatedPosition).getGuid());
		// Written here and read back by fromBundle in onCreate.
		mInstanceState.toBundle(outState);
	}

	/**
	 * Schaltet die Aktivierung bei ClickEvents ein bzw. aus
	 * Wenn Aktiviert, wird das Selektionselement auch kenntlich gemacht.
	 * @param activate Gibt an, ob das Feature aktiviert werden soll
	 */
	public void setActivateOnItemClick(boolean activate) {
		// wenn true, wird die Selektion des Elements aktiviert.
		mIsActivateOnItemClick = activate;
		// Enabling immediately reports the current selection, without requesting detail content.
		activateOnItemClick();
	}
	
	/***
	 * Implementiert das Ausführen des Selektions-Events.
	 */
	private void activateOnItemClick() {
		if (mIsActivateOnItemClick)
			fireOnItemSelected(false);
	}
	
	/***
	 * Setzt das Element als Selektiert
	 * @param position Die Position des zu selektierenden Elements
	 */
	private void setActivatedPosition(int position) {
		// Clears the check of the previous row. mActivatedPosition is overwritten only afterwards,
		// so it still holds the old index.
		if(position == ListView.INVALID_POSITION) 
			getListView().setItemChecked(mActivatedPosition, false);
		else
			getListView().setItemChecked(position, true);
				
		mActivatedPosition = position;
	}
	
	/***
	 * Fügt der Liste ein neues Vorkommnis hinzu, selektiert es,
	 * speichert die Liste und meldet die Selektion.
	 */
	public void addVorkommnis() {
		if(tbVorkommnisListe != null) {
			// Neues Item der Liste hinzufügen
			TBVorkommnisItem theNewItem = tbVorkommnisListe.addNewTBVorkommnisItem(-1);
			if(theNewItem != null) {
				// The new item is already in the shared ITEMS list, so a refresh is enough.
				listAdapter.notifyDataSetChanged();
				// Das Element in der Liste selektieren
				setActivatedPosition(tbVorkommnisListe.ITEMS.indexOf(theNewItem));
				// Speichern
				save();
				// Und natürlich das OnItemSelect-Event ausführen
				fireOnItemSelected(true);
			}
		}
	}

	/***
	 * Ruft den notifyDataSetChanged()-Event des Adapters auf, so dass die Liste nun neu gezeichnet wird
	 */
	public void notifyChanges() {
		// Guards calls made before onCreate has created the adapter.
		if(listAdapter != null)
			listAdapter.notifyDataSetChanged();
	}
	
	/***
	 * Implementiert den Listenapapter für die Anzeige der Vorkommnisliste
	 * im Fragment.
	 */
	private static class VorkommnisListAdapter extends ArrayAdapter<TBVorkommnisItem> implements View.OnClickListener, DialogInterface.OnClickListener {
		/**
		 * Position awaiting confirmation in the delete dialog. -1 means no deletion is pending.
		 */
		private int mDeleteItemIndex;
		private VorkommnisListFragment mListFragment;
		
		/***
		 * Standard-Constructor
		 * Implementiert den Listenapapter für die Anzeige der Vorkommnisliste
		 * im Fragment.
		 * @param listFragment		Das Fragment, für das der Adapter gilt
		 * @param layout_id			Die Layout-Ressource der Listenelemente
		 * @param itemList			Die Liste, die den Inhalt der anzuzeigenden Elemente enthält
		 */
		public VorkommnisListAdapter(VorkommnisListFragment listFragment, int layout_id, List<TBVorkommnisItem> itemList) {
			super(listFragment.getActivity(), layout_id, itemList);
			
			mListFragment = listFragment;
			mDeleteItemIndex = -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			
			TBVorkommnisItem theItem = getItem(position);
			
			// Recycled views always come from this adapter, so the cast holds.
			if(convertView != null)
				view = (VorkommnisListItemView)convertView;
			else
				view = new VorkommnisListItemView(getContext());
			
			// Den Tag setzen und View zuweisen
			View imgViewDelete = view.findViewById(R.id.listItem_vorkommnis_image_delete);
			// The tag is rewritten on every bind because rows are recycled. It always carries the
			// current position.
			imgViewDelete.setTag(Integer.valueOf(position));
			imgViewDelete.setOnClickListener(this);
						
			((VorkommnisListItemView)view).SetVorkommnisItem(theItem);
			
			return view;
		}

		@Override
		public void onClick(View clickedView) {
			// Konkrete mlöschen-Anfrage
			int deleteItemPos = (Integer)clickedView.getTag();
			// Remembered for the dialog callback, which receives no position.
			mDeleteItemIndex = deleteItemPos;
			TBVorkommnisItem delItem = mListFragment.tbVorkommnisListe.ITEMS.get(mDeleteItemIndex);
			
			// Sicherheitsabfrage per MessageBox
			String messageText = mListFragment.getResources().getString(R.string.listitem_vorkommnis_delete_msgbox_message);
			messageText = messageText.replace("#bez#", delItem.getBezeichnung());
						
			AlertDialog.Builder MessageBoxBuilder = new AlertDialog.Builder(mListFragment.getActivity());
			MessageBoxBuilder.setTitle(R.string.listitem_vorkommnis_delete_msgbox_title); 
			// Both buttons are handled by this adapter's DialogInterface.OnClickListener.
			MessageBoxBuilder.setPositiveButton(R.string.listitem_vorkommnis_delete_msgbox_OK, this);
			MessageBoxBuilder.setNegativeButton(R.string.listitem_vorkommnis_delete_msgbox_Cancel, this);
			MessageBoxBuilder.setMessage(messageText);
			MessageBoxBuilder.show();
		}

		@Override
		public void onClick(DialogInterface dialog, int clickedButton) {
			if(mDeleteItemIndex >= 0) {
				// Nach Verarbeitung wieder Reset
				int currIndex = mDeleteItemIndex;
				// Reset before deleting, so each dialog acts at most once. Cancel only clears the
				// pending index.
				mDeleteItemIndex = -1;
				
				if(clickedButton == DialogInterface.BUTTON_POSITIVE) 
					mListFragment.deleteItem(currIndex);
			}
		}
	}
}
