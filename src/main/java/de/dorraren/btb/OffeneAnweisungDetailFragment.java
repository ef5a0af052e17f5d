/*
 * Shows and edits one open instruction item of a daily report's instruction list. onCreate loads
 * the list from the project folder and report GUID in the arguments bundle and finds the item by
 * its ID. onCreateView fills the read-only title and description, the editable supplement and due
 * date, the completion checkbox and the photo and memo panels, and only then attaches listeners.
 * Edits set a modified flag, and bDataSetting keeps programmatic filling from counting as an edit.
 * setDataToItem copies field values into the item, and save writes the list, also from
 * onSaveInstanceState. Photo and memo IDs pass through the shared BTBInstanceState so the view can
 * reopen with that photo or memo selected.
 */
package de.dorraren.btb;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.ViewHelper;

import java.util.Calendar;
import java.util.Date;

public class OffeneAnweisungDetailFragment extends Fragment implements MemoListView.Callbacks {
	/**
	 * Implemented by the host so it can react to edits, for example by enabling a save action; the
	 * boolean is passed straight through from fireOnItemDetailsModified.
	 */
	public interface Callbacks {
		/**
		 * Informiert, dass sich Daten innerhalb des Item 's geaendert haben
		 */
		void onItemDetailsModified(boolean bSaveItemEnabled);
	}

	private TBMemoListe mTBMemoListe;
	private TBFotoListe mTBFotoListe;
	private FotoListView mFotoListView;
	private MemoListView mMemoListView;
	private OffeneAnweisungDetailFragment.Callbacks mListenerCallbacks;
	/**
	 * True while the code itself writes into fields, so text watchers and
	 * fireOnItemDetailsModified do not treat that as a user edit.
	 */
	private boolean bDataSetting = false;
	/**
	 * Set by user edits, checkbox toggles, memo changes and beforeAddNewFoto; save only writes to
	 * disk while it is true.
	 */
	private boolean bModified = false;
	/**
	 * Carries project folder, report GUID, item ID and the photo and memo IDs to select, between
	 * arguments, saved state and the intent to the photo detail screen.
	 */
	private BTBInstanceState mInstanceState = new BTBInstanceState();

	private TextView textViewVerantwortlicher;
	private TextView textViewErledigtAm;
	private EditText editTextOffeneAnweisungBezeichnung;
	private EditText editTextOffeneAnweisungBeschreibung;
	private EditText editTextOffeneAnweisungErledigenBisDatum;
	private EditText editTextOffeneAnweisungBeschreibungErgaenzung;

	private LinearLayout linearLayoutDataPanelBezeichnung;
	private LinearLayout linearLayoutDataPanelVerantwortlicher;
	private LinearLayout linearLayoutDataPanelFotos;
	private LinearLayout linearLayoutDataPanelMemos;

	private ImageView imageViewExpandBezeichnung;
	private ImageView imageViewExpandVerantwortlicher;
	private ImageView imageViewExpandFotos;
	private ImageView imageViewExpandMemos;
	private ImageView imageViewErledigenBisCalendar;
	private ImageView imageViewCheckBoxErledigt;

	private TBOffeneAnweisungListe tbOffeneAnweisungListe;
	/**
	 * The item being shown; stays null when the arguments hold no item ID or the ID is not in the
	 * list's ITEM_MAP, and every handler checks for that.
	 */
	private TBOffeneAnweisungListe.TBOffeneAnweisungItem mItem;
	public OffeneAnweisungDetailFragment() {
		mInstanceState.Init();
	}
	/**
	 * Accepts any object; one that is neither a Callbacks nor null is ignored and the previous
	 * listener stays in place.
	 */
	public void setListenerCallbacks(Object objCallbacks) {
		if (objCallbacks instanceof OffeneAnweisungDetailFragment.Callbacks) {
			mListenerCallbacks = (OffeneAnweisungDetailFragment.Callbacks) objCallbacks;
		} else if (objCallbacks == null){
			mListenerCallbacks = null;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments!=null) {
			String sGuidItem;
			mInstanceState.fromBundle(arguments);
			// A list handed in earlier through setTBOffeneAnweisungListe is reused instead of
			// being loaded again from disk.
			if (tbOffeneAnweisungListe == null) {
				tbOffeneAnweisungListe = new TBOffeneAnweisungListe(mInstanceState.getFolderProjekt(),
																mInstanceState.getTBGuid());
				tbOffeneAnweisungListe.load();
			}
			sGuidItem = mInstanceState.getItemID();
			// An empty item ID leaves mItem null, so the view is built with empty fields and no
			// photo or memo lists.
			if (sGuidItem.length()>0) {
				mItem = tbOffeneAnweisungListe.ITEM_MAP.get(sGuidItem);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {
		// The old flag value is kept and restored at the end, so filling the fields here cannot
		// mark the item modified.
		boolean bDataSetting_old = bDataSetting;
		bDataSetting = true;
		View rootView = inflater.inflate(R.layout.fragment_offene_anweisung_detail, container, false);

		editTextOffeneAnweisungBezeichnung = ((EditText)rootView.findViewById(R.id.offene_anweisung_detail_edit_Bezeichnung));
		// Title and description are shown read-only; only the supplement and the due date feed
		// back into the item through setDataToItem.
		editTextOffeneAnweisungBezeichnung.setEnabled(false);

		editTextOffeneAnweisungBeschreibung =  ((EditText)rootView.findViewById(R.id.offene_anweisung_detail_edit_Beschreibung));
		editTextOffeneAnweisungBeschreibung.setEnabled(false);

		editTextOffeneAnweisungBeschreibungErgaenzung = (EditText) rootView.findViewById(R.id.offene_anweisung_detail_edit_beschreibung_ergaenzung);

		textViewVerantwortlicher = (TextView)rootView.findViewById(R.id.offene_anweisung_detail_textview_verantwortlicher_name);

		editTextOffeneAnweisungErledigenBisDatum = (EditText)rootView.findViewById(R.id.offene_anweisung_detail_edit_erledigen_bis);
		imageViewErledigenBisCalendar = (ImageView)rootView.findViewById(R.id.offene_anweisung_detail_erledigen_bis_imageview_calendar);

		textViewErledigtAm = (TextView)rootView.findViewById(R.id.offene_anweisung_detail_textview_erledigt_am);
		imageViewCheckBoxErledigt = (ImageView)rootView.findViewById(R.id.offene_anweisung_detail_imageview_chekcbox_erledigt_am);

		imageViewExpandBezeichnung = (ImageView) rootView.findViewById(R.id.offene_anweisung_detail_header_bezeichnung_expand);
		linearLayoutDataPanelBezeichnung = (LinearLayout) rootView.findViewById(R.id.offene_anweisung_detail_data_panel_bezeichnung);

		imageViewExpandVerantwortlicher = (ImageView) rootView.findViewById(R.id.offene_anweisung_detail_header_verantwortlicher_expand);
		linearLayoutDataPanelVerantwortlicher = (LinearLayout) rootView.findViewById(R.id.offene_anweisung_detail_data_panel_verantwortlicher);

		imageViewExpandFotos = (ImageView) rootView.findViewById(R.id.offene_anweisung_detail_header_fotos_expand);
		linearLayoutDataPanelFotos =  (LinearLayout) rootView.findViewById(R.id.offene_anweisung_detail_data_panel_fotos);
		mFotoListView = new FotoListView(getActivity(),linearLayoutDataPanelFotos);

		imageViewExpandMemos = (ImageView) rootView.findViewById(R.id.offene_anweisung_detail_header_memos_expand);
		linearLayoutDataPanelMemos =  (LinearLayout) rootView.findViewById(R.id.offene_anweisung_detail_data_panel_memos);
		mMemoListView = new MemoListView(getActivity(),linearLayoutDataPanelMemos);
		// Memo list changes come back through onMemoListModified below.
		mMemoListView.SetCallbacksListener(this);

		if (mItem!=null) {
			editTextOffeneAnweisungBezeichnung.setText(mItem.getBezeichnung());
			editTextOffeneAnweisungBeschreibung.setText(mItem.getBeschreibung());
			editTextOffeneAnweisungBeschreibungErgaenzung.setText(mItem.getBeschreibungErgaenzung());
			textViewVerantwortlicher.setText(mItem.getVerantwortlicherText());
			{
				Date date_erledigen_bis;
				date_erledigen_bis = mItem.getDateErledigenBis();
				// An undefined due date leaves the field empty instead of showing a placeholder
				// date.
				if (!DateHelper.isDateUndef(date_erledigen_bis)) {
					editTextOffeneAnweisungErledigenBisDatum.setText(DateHelper.DateToString(getActivity(), date_erledigen_bis));
				}
			}
			showOffeneAnweisungErledigtStatus();

			// The gallery element is requested with false here; beforeAddNewFoto requests it again
			// with true before a photo is added.
			mTBFotoListe = new TBFotoListe(mItem.getElementFotoGalerie(false),tbOffeneAnweisungListe.getFolderProjekt(),
											tbOffeneAnweisungListe.getGuidTagesbericht());
			mFotoListView.setTBFotoListe(mTBFotoListe);
			mFotoListView.setOnClickItemListener(new FotoListView.OnClickItemListener() {
				@Override
				public void OnClickItem(FotoListItemView itemView) {
					Activity activity = getActivity();
					if (activity!=null) {
						TBFotoListe.TBFotoItem tbFotoItem = itemView.getTBFotoItem();
						Intent intent = new Intent(activity, FotoDetailActivity.class);
						// Item GUID, item class, photo ID and calling activity class are stored in
						// the shared state and copied into the intent, so the detail screen can
						// find the photo and return here.
						mInstanceState.setItemID(mItem.getGuid());
						mInstanceState.setItemClassName(mItem.getClass().getName());
						mInstanceState.setItemFotoID(tbFotoItem.getId());
						mInstanceState.setCallerActivityClassName(activity.getClass().getName());
						mInstanceState.toIntent(intent);
						activity.startActivity(intent);
					}
				}
			});
			// Beim Zurueckschalten aus der Foto-Detail-Ansicht wird die Foto-ID uebergeben;
			// das Foto wird dann in der aufgeklappten Liste ausgewaehlt.
			if (mInstanceState.getItemFotoID().length() > 0) {
				ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelFotos,imageViewExpandFotos);
				mFotoListView.SelectViewItemByFotoId(mInstanceState.getItemFotoID());
				// The ID is cleared once used so a later rebuild of the view does not expand and
				// select the same photo again.
				mInstanceState.setItemFotoID("");
			}

			mTBMemoListe = new TBMemoListe(mItem.getElementMemoListe(false),tbOffeneAnweisungListe.getFolderProjekt(),
					tbOffeneAnweisungListe.getGuidTagesbericht());
			mMemoListView.setTBMemoListe(mTBMemoListe);
      		if (mInstanceState.getItemMemoID().length()>0) {
				ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelMemos,imageViewExpandMemos);
				mMemoListView.SelectViewItemByMemoId(mInstanceState.getItemMemoID());
				// Same handling as for photos: a passed memo ID expands the memo panel, selects
				// that memo and is then cleared.
				mInstanceState.setItemMemoID("");
			}
		}
		UpdateUI();
		// ----------------------------------------------------------------------------------------
		// Lokale Event-Handling-Methoden
		// ----------------------------------------------------------------------------------------
		TextWatcher textWatcherBeschreibungErgaenzung = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Only marks the fragment modified; the text reaches the item later through
				// setDataToItem in save or when the due date changes.
				if (!bDataSetting) {
					setModified(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

		};
		TextWatcher textWatcherErledigenBis = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (!bDataSetting) {
						setModified(true);
				}
				// Runs even while bDataSetting is set, so the item always gets the parsed date,
				// while fireOnItemDetailsModified itself skips notification in that case.
				setDataToItem();
				fireOnItemDetailsModified(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

		};

		// One shared listener dispatches on the view ID: the four headers toggle their panels, the
		// calendar icon opens the date picker and the checkbox image toggles the completed state.
		View.OnClickListener clickListener = new View.OnClickListener() {

			// ------------------------------------------------------------------------------------
			// v. Allgemeine Click-Event-Behandlung fuer Buttons etc.
			// ------------------------------------------------------------------------------------
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.offene_anweisung_detail_header_bezeichnung_expand) {
					ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelBezeichnung, imageViewExpandBezeichnung);
				} else if (view.getId() == R.id.offene_anweisung_detail_header_verantwortlicher_expand) {
					ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelVerantwortlicher, imageViewExpandVerantwortlicher);
				} else if (view.getId() == R.id.offene_anweisung_detail_header_fotos_expand) {
					ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelFotos, imageViewExpandFotos);
				} else if (view.getId() == R.id.offene_anweisung_detail_header_memos_expand) {
					ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelMemos, imageViewExpandMemos);
				} else if (view.getId() == R.id.offene_anweisung_detail_erledigen_bis_imageview_calendar) {
					final String sTitleDatumBis = getResources().getString(R.string.offene_anweisung_detail_select_datum_bis);
					setOffeneAnweisungBisDatum(sTitleDatumBis);
				} else if (view.getId() == R.id.offene_anweisung_detail_imageview_chekcbox_erledigt_am) {
					setOffeneAnweisungErledigtStatus();
				}
			}
		};
		// ----------------------------------------------------------------------------------------
		// v. Handling zuweisen
		// ----------------------------------------------------------------------------------------
		editTextOffeneAnweisungBeschreibungErgaenzung.addTextChangedListener(textWatcherBeschreibungErgaenzung);
		// Watchers are attached only after the initial setText calls, so loading an item never
		// fires them.
		editTextOffeneAnweisungErledigenBisDatum.addTextChangedListener(textWatcherErledigenBis);

		imageViewExpandBezeichnung.setOnClickListener(clickListener);
		imageViewExpandVerantwortlicher.setOnClickListener(clickListener);
		imageViewExpandFotos.setOnClickListener(clickListener);
		imageViewExpandMemos.setOnClickListener(clickListener);
		imageViewErledigenBisCalendar.setOnClickListener(clickListener);
		imageViewCheckBoxErledigt.setOnClickListener(clickListener);
		// Restoring the flag here ends the setup phase; later setText calls, such as from the date
		// picker, count as edits.
		bDataSetting = bDataSetting_old;
		return rootView;
	}

	// Legt die Foto-Galerie des Items an, bevor Fotos hinzugefuegt werden
	public void beforeAddNewFoto() {
		// Does nothing when no item or photo list exists, for example when the fragment was opened
		// without an item ID.
		if ((mItem!=null) && (mTBFotoListe!=null)) {
			mTBFotoListe.setElementFotoGalerie(mItem.getElementFotoGalerie(true));
			// Setting the flag lets a later save write the new gallery element to disk.
			bModified = true;
		}
	}

	public FotoListView getFotoListView() {
		return mFotoListView;
	}
	/**
	 * The parameter hides the field of the same name; the listener is read into a local before the
	 * null check and the call.
	 */
	private void fireOnItemDetailsModified(boolean bModified) {
		if ((!bDataSetting) && (mItem != null)) {
			setModified(bModified);
			Callbacks callbacks = mListenerCallbacks;
			if (callbacks!= null) {
				callbacks.onItemDetailsModified(bModified);
			}
		}
	}
	// ----------------------------------------------------------------------------------------
	//	v. Checkbox der OffeneAnweisungsItems
	// ----------------------------------------------------------------------------------------
	private void setOffeneAnweisungErledigtStatus() {
		if (mItem != null) {
			// Toggling flips the item's completed flag directly, so the change is in the item
			// before save, unlike the text fields.
			mItem.setErledigt(!mItem.getErledigt());
			showOffeneAnweisungErledigtStatus();
			fireOnItemDetailsModified(true);
		}
	}
	// ----------------------------------------------------------------------------------------
	//	v. Im Detailbereich nicht speichernbare Werte im Detailbereich anzeigen (siehe checkbox)
	// ----------------------------------------------------------------------------------------
	private void showOffeneAnweisungErledigtStatus() {
		// Requires mItem to be set; both callers reach it only inside a non-null check. The
		// completion date is shown only while the item is completed.
		if (mItem.getErledigt()) {
			imageViewCheckBoxErledigt.setImageResource(R.drawable.ic_action_check_box_checked);
			textViewErledigtAm.setText(DateHelper.DateToString(getActivity(), mItem.getDateErledigtAm()));
		} else {
			imageViewCheckBoxErledigt.setImageResource(R.drawable.ic_action_check_box_unchecked);
			textViewErledigtAm.setText("");
		}
	}
	// ----------------------------------------------------------------------------------------
	//	v. dialog zum festelgen des Erlediugt-bis-Datums
	// ----------------------------------------------------------------------------------------
	private void setOffeneAnweisungBisDatum(String sTitel) {


		// The picker reports months 0 to 11; for a pick in March iMonat is 2 and
		// DateHelper.getDate receives 3. Setting the text triggers textWatcherErledigenBis, which
		// updates the item and notifies the listener.
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int iYear, int iMonat, int iTag) {
				// Wichtig: Die Vorgabe ist 0-11 fuer die Monate !!!
				Date date = DateHelper.getDate(iYear,iMonat+1,iTag);
				editTextOffeneAnweisungErledigenBisDatum.setText(DateHelper.DateToString(getActivity(), date));
			}
		};
		// default
		Calendar calendar = Calendar.getInstance();
		// The dialog opens on today's date unless the due date field holds text that parses to a
		// defined date.
		int iTag = calendar.get(Calendar.DAY_OF_MONTH);
		int iMonat = calendar.get(Calendar.MONTH);
		int iJahr = calendar.get(Calendar.YEAR);
		{
			Date date;
			String sDate;
			sDate = editTextOffeneAnweisungErledigenBisDatum.getText().toString();
			// The field text is parsed back with the same DateHelper formatting used to display
			// it, so a date written by this fragment opens the picker on that day.
			date = DateHelper.DateFromString(getActivity(),sDate);
			if (!DateHelper.isDateUndef(date)) {
				// Wichtig: Fuer DatePickerDialog Monate zwischen 0 und 11
				iTag = DateHelper.getDay(date);
				iMonat = DateHelper.getMonth(date);
				iJahr = DateHelper.getYear(date);
			}
		}
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
				listener, iJahr, iMonat, iTag);
		datePickerDialog.setTitle(sTitel);
		datePickerDialog.show();

	}
	public boolean getModified() {
		return bModified;
	}
	/**
	 * Public so the host can reset the flag; setting it to true makes the next save write the
	 * list.
	 */
	public void setModified(boolean bModified) {
		this.bModified = bModified;
	}
	/**
	 * A list set before onCreate is used instead of one loaded there; it must contain the item ID
	 * from the arguments for mItem to be found.
	 */
	public void setTBOffeneAnweisungListe(TBOffeneAnweisungListe tbOffeneAnweisungListe) {
		this.tbOffeneAnweisungListe = tbOffeneAnweisungListe;
	}
	public void save() {
		// Nothing is written when there is no list, no item or no pending change.
		if ((tbOffeneAnweisungListe!=null) && (mItem!=null) && bModified) {
			// The flag is cleared before copying and writing; if the list's save call throws, the
			// change will not be retried by a later save.
			bModified = false;
			setDataToItem();
			tbOffeneAnweisungListe.save();
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pending edits are written to disk before the state bundle is filled, so recreating the
		// fragment reloads the edited item.
		save();
		mInstanceState.toBundle(outState);
	}

	private void setDataToItem() {
		if (mItem != null) {
			mItem.setBeschreibungErgaenzung(editTextOffeneAnweisungBeschreibungErgaenzung
											.getText().toString());
			// Field text that does not parse is stored as whatever DateHelper.DateFromString
			// returns for it, so clearing the field clears the item's due date in that way.
			mItem.setDateErledigenBis(DateHelper.DateFromString(getActivity(),
										editTextOffeneAnweisungErledigenBisDatum.getText().toString()));
		}
	}


	private void UpdateUI() {
	}
	/**
	 * Only changes reported by a MemoListView mark the fragment modified; the host listener is not
	 * notified here, unlike checkbox and due date changes.
	 */
	@Override
	public void onMemoListModified(View view) {
		if (view instanceof MemoListView) {
			setModified(true);
		}
	}
}
