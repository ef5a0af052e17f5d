/*
 * Shows and edits one item of a TBMangelListe in a fragment. onCreate reads the launch arguments
 * into mInstanceState, loads the list when none was handed in through setTBMangelListe, and looks
 * the item up by its ID. onCreateView binds the views, fills them from the item, and only then
 * attaches the listeners. User edits set bModified, and some edits also copy fields into the item
 * and notify the host through Callbacks. Save writes all fields back and persists the list, but
 * only while bModified is set. Tapping a photo stores the item and photo IDs in the instance state
 * and opens FotoDetailActivity.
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
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.ViewHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A single instance handles the radio, click, photo, memo and text events itself; its own
 * TextWatcher methods serve only the description and date fields.
 */
public class MangelDetailFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, FotoListView.OnClickItemListener, MemoListView.Callbacks, TextWatcher
{
	/**
	 * Stays null unless setListenerCallbacks receives a Callbacks object; while null,
	 * fireOnItemDetailsModified only sets the flag.
	 */
	private	Callbacks	mListenerCallbacks;

	//--- Data
	private TBMangelListe	tbMangelListe;
	/**
	 * Carries the project folder, list GUID, item ID and pending photo and memo IDs; it is filled
	 * from the arguments and written back to a Bundle or an Intent.
	 */
	private BTBInstanceState mInstanceState = new BTBInstanceState();
	private TBMangelListe.TBMangelItem mItem;
	private AvaProjektBeteiligteListe mListeProjektBeteiligte;
	/**
	 * True while code fills the views, so listeners that check it do not count programmatic
	 * changes as user edits.
	 */
	private boolean	bDataSetting	= false;
	/**
	 * Set by user edits and cleared by Save once it has written the fields; Save does nothing
	 * while this is false.
	 */
	private boolean	bModified		= false;
	//--- Input User Interface
	private EditText			editTextMangelBezeichnung;
	private EditText			editTextMangelBeschreibung;
	private Spinner				spinnerMangelVerursacher;
	private	Spinner				spinnerMangelBeseitigungNichtVerursacher;
	private RadioButton			radioBeseitigungVerursacher;
	private RadioButton			radioBeseitigungKeine;
	private RadioButton			radioBeseitigungNichtVerursacher;
	private EditText			editTextMangelBeseitigungBisDatum;
	private ImageView			imageViewBeseitigungBisCalendar;
	private LinearLayout		linearLayoutBeseitigenBis;
	//--- Data panels
	private LinearLayout 		linearLayoutDataPanelBezeichnung;
	private ImageView			imageViewExpandBezeichnung;
	private LinearLayout 		linearLayoutDataPanelVerursacher;
	private ImageView			imageViewExpandVerursacher;
	private LinearLayout 		linearLayoutDataPanelFotos;
	private ImageView			imageViewExpandFotos;
	private LinearLayout 		linearLayoutDataPanelMemos;
	private ImageView			imageViewExpandMemos;
	//--- Fotos
	private FotoListView		mFotoListView;
	//--- Memos
	private MemoListView		mMemoListView;
	
	// Required public no-arg constructor
	public MangelDetailFragment() {
		// The framework recreates fragments through this no-arg constructor, so the state is
		// initialised here; the arguments are read later, in onCreate.
		mInstanceState.Init();
	}

	/**
	 * The parameter is an Object so that a host can pass itself; any object that is neither a
	 * Callbacks nor null leaves the current listener in place.
	 */
	public void setListenerCallbacks(Object listener) {
		if(listener instanceof Callbacks) {
			mListenerCallbacks = (Callbacks) listener;
		} else
		if(listener==null) {
			mListenerCallbacks = null;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args!=null) {
			mInstanceState.fromBundle(args);
			// A list set earlier through setTBMangelListe is kept; only otherwise is one built
			// from the project folder and GUID and loaded.
			if(tbMangelListe==null) {
				tbMangelListe = new TBMangelListe(mInstanceState.getFolderProjekt(), mInstanceState.getTBGuid());
				tbMangelListe.Load();
			}
			// An empty item ID leaves mItem null, so the fields stay empty and
			// fireOnItemDetailsModified and Save do nothing.
			if(mInstanceState.getItemID().length()>0) {
				mItem = tbMangelListe.ITEM_MAP.get(mInstanceState.getItemID());
			} 
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	boolean bDataSettingOld = bDataSetting;

		bDataSetting = true;
		// Inflate the layout for this fragment
		View view 	 = inflater.inflate(R.layout.fragment_mangel_detail, container, false);

		editTextMangelBezeichnung 							= (EditText)	view.findViewById(R.id.mangel_detail_edit_Bezeichnung);
		editTextMangelBeschreibung							= (EditText)	view.findViewById(R.id.mangel_detail_edit_Beschreibung);
		spinnerMangelVerursacher 							= (Spinner)		view.findViewById(R.id.mangel_detail_spinner_verursacher);
		spinnerMangelBeseitigungNichtVerursacher 			= (Spinner)		view.findViewById(R.id.mangel_detail_spinner_beseitigung_nicht_verursacher);
		radioBeseitigungVerursacher  						= (RadioButton)	view.findViewById(R.id.mangel_detail_radio_beseitigung_verursacher);
		radioBeseitigungKeine 								= (RadioButton)	view.findViewById(R.id.mangel_detail_radio_beseitigung_keine);
		radioBeseitigungNichtVerursacher 					= (RadioButton)	view.findViewById(R.id.mangel_detail_radio_beseitigung_nicht_verursacher);
		editTextMangelBeseitigungBisDatum					= (EditText)	view.findViewById(R.id.mangel_detail_edit_beseitigen_bis);
		imageViewBeseitigungBisCalendar						= (ImageView)	view.findViewById(R.id.mangel_detail_beseitigen_bis_imageview_calendar);
		imageViewExpandBezeichnung							= (ImageView)	view.findViewById(R.id.mangel_detail_header_bezeichnung_expand);
		linearLayoutDataPanelBezeichnung					= (LinearLayout)view.findViewById(R.id.mangel_detail_data_panel_bezeichnung);
		imageViewExpandVerursacher						= (ImageView)	view.findViewById(R.id.mangel_detail_header_verursacher_beseitigung_expand);
		linearLayoutDataPanelVerursacher					= (LinearLayout)view.findViewById(R.id.mangel_detail_data_panel_verursacher_beseitigung);
		imageViewExpandFotos									= (ImageView)	view.findViewById(R.id.mangel_detail_header_fotos_expand);
		linearLayoutDataPanelFotos							= (LinearLayout)view.findViewById(R.id.mangel_detail_data_panel_fotos);
		imageViewExpandMemos									= (ImageView)	view.findViewById(R.id.mangel_detail_header_memos_expand);
		linearLayoutDataPanelMemos							= (LinearLayout)view.findViewById(R.id.mangel_detail_data_panel_memos);
		linearLayoutBeseitigenBis							= (LinearLayout)view.findViewById(R.id.mangel_detail_linerarlayout_beseitigen_bis);
		
		// tbMangelListe must be non-null here; it comes either from onCreate or from
		// setTBMangelListe.
		AvaAuftragListe auftragListe = tbMangelListe.getAuftragListe();

		mListeProjektBeteiligte = new AvaProjektBeteiligteListe(mInstanceState.getFolderProjekt(),auftragListe);
		if(mListeProjektBeteiligte!=null) {
			mListeProjektBeteiligte.load();
			List<SpinnerProjektBeteiligter.SpinnerProjektBeteiligterItem> items = new ArrayList<>();
			// Position 0 holds an entry with no participant, so UpdateUI's setSelection(0) means
			// no remover. Only entries of art Beteiligter follow, in list order.
			items.add(new SpinnerProjektBeteiligter.SpinnerProjektBeteiligterItem(null));	// Add empty item
			for(int i=0;i<mListeProjektBeteiligte.ITEMS.size();i++)  {
				AvaProjektBeteiligteListe.AvaProjektBeteiligterItem item = mListeProjektBeteiligte.ITEMS.get(i);
				if(item.getItemArt()==AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemArt.Beteiligter) {
					items.add(new SpinnerProjektBeteiligter.SpinnerProjektBeteiligterItem(item));
				}
			}
			// Both spinners get their own adapter over the same item list, so a given position
			// means the same participant in both.
			spinnerMangelVerursacher.setAdapter(new SpinnerProjektBeteiligter.ProjektBeteiligteListAdapter(getActivity(), R.layout.spinner_item_textview, items));
			// Selections set here take effect at once (animate false), so the first layout does not
			// report them to the listener below as an edit.
			spinnerMangelVerursacher.setSelection(0, false);
			spinnerMangelBeseitigungNichtVerursacher.setAdapter(new SpinnerProjektBeteiligter.ProjektBeteiligteListAdapter(getActivity(), R.layout.spinner_item_textview, items));
			spinnerMangelBeseitigungNichtVerursacher.setSelection(0, false);
		}

		mFotoListView 		= new FotoListView(getActivity(), linearLayoutDataPanelFotos);
		mMemoListView 		= new MemoListView(getActivity(), linearLayoutDataPanelMemos);
		mMemoListView.SetCallbacksListener(this);

		if(mItem!=null) {
			TBMangelListe.TBMangelItem.ArtMangel artMangel = mItem.getArtMangel();
			editTextMangelBezeichnung.setText(mItem.getBezeichnung());
			editTextMangelBeschreibung.setText(mItem.getBeschreibung());
			radioBeseitigungVerursacher.setChecked(artMangel==TBMangelListe.TBMangelItem.ArtMangel.WirdVonVerursacherBeseitigt);
			radioBeseitigungKeine.setChecked(artMangel==TBMangelListe.TBMangelItem.ArtMangel.KannNichtBeseitigtWerden);
			radioBeseitigungNichtVerursacher.setChecked(artMangel==TBMangelListe.TBMangelItem.ArtMangel.WirdVonNichtVerursacherBeseitigt);
			// The position is found from the contract ID and the participant ID together.
			int nSpinnerPosition = SpinnerProjektBeteiligter.getIndexProjektBeteiligter(mItem.getAuftragIdVerursacher(), mItem.getIdVerursacher(), spinnerMangelVerursacher);
			spinnerMangelVerursacher.setSelection(nSpinnerPosition, false);
			// The remover spinner is restored only for this art; for the other arts it stays on
			// entry 0.
			if(artMangel==TBMangelListe.TBMangelItem.ArtMangel.WirdVonNichtVerursacherBeseitigt) {
				nSpinnerPosition = SpinnerProjektBeteiligter.getIndexProjektBeteiligter(mItem.getAuftragIdBeseitiger(), mItem.getIdBeseitiger(), spinnerMangelBeseitigungNichtVerursacher);
				spinnerMangelBeseitigungNichtVerursacher.setSelection(nSpinnerPosition, false);
			}
			Date ddate = mItem.getDateErledigenBis();
			// An undefined date leaves the field empty instead of showing a placeholder date.
			if(!DateHelper.isDateUndef(ddate)) {
				editTextMangelBeseitigungBisDatum.setText(DateHelper.DateToString(getActivity(), ddate));
			}

			TBFotoListe tbFotoListe = new TBFotoListe(mItem.getElementFotoGalerie(), tbMangelListe.getFolderProjekt(), tbMangelListe.getGuidTagesbericht());
			mFotoListView.setTBFotoListe(tbFotoListe);
			mFotoListView.setOnClickItemListener(this);
			// A non-empty photo ID in the state expands the photo panel and selects that photo.
			// The ID is then cleared, so a later onCreateView does not do this again.
			if(mInstanceState.getItemFotoID().length()>0) {
				ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelFotos, imageViewExpandFotos);
				mFotoListView.SelectViewItemByFotoId(mInstanceState.getItemFotoID());
				mInstanceState.setItemFotoID("");
			}

			TBMemoListe tbMemoListe = new TBMemoListe(mItem.getElementMemoListe(),tbMangelListe.getFolderProjekt(),tbMangelListe.getGuidTagesbericht());
			mMemoListView.setTBMemoListe(tbMemoListe);
			if(mInstanceState.getItemMemoID().length()>0) {
				ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelMemos, imageViewExpandMemos);
				mMemoListView.SelectViewItemByMemoId(mInstanceState.getItemMemoID());
				mInstanceState.setItemMemoID("");
			}
		}
		// Runs after the radios are set, so the remover spinner and the date row match the loaded
		// art. bDataSetting is still true here, so clearing the date is not counted as an edit.
		UpdateUI();

		TextWatcher textWatcherBezeichnung = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			@Override
			public void afterTextChanged(Editable editable)
			{
				// Ignored while text is set by code (bDataSetting)
				fireOnItemDetailsModified(true);
			}
		};
		
		// The title watcher goes through fireOnItemDetailsModified and notifies the host. The
		// description and date use this fragment's own watcher, which only sets bModified.
		editTextMangelBezeichnung.addTextChangedListener(textWatcherBezeichnung);
		editTextMangelBeschreibung.addTextChangedListener(this);
		editTextMangelBeseitigungBisDatum.addTextChangedListener(this);
		radioBeseitigungVerursacher.setOnCheckedChangeListener(this);
		radioBeseitigungKeine.setOnCheckedChangeListener(this);
		radioBeseitigungNichtVerursacher.setOnCheckedChangeListener(this);
		imageViewExpandBezeichnung.setOnClickListener(this);
		imageViewExpandVerursacher.setOnClickListener(this);
		imageViewExpandFotos.setOnClickListener(this);
		imageViewExpandMemos.setOnClickListener(this);
		imageViewBeseitigungBisCalendar.setOnClickListener(this);

		// Spinner selection changes mark the item as modified
		AdapterView.OnItemSelectedListener spinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				fireOnItemDetailsModified(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				fireOnItemDetailsModified(true);
			}
		};

		spinnerMangelVerursacher.setOnItemSelectedListener(spinnerItemSelectedListener);
		spinnerMangelBeseitigungNichtVerursacher.setOnItemSelectedListener(spinnerItemSelectedListener);

		bDataSetting = bDataSettingOld;
		return view;
	}

	/**
	 * Only the title and the two participants are copied into the item before the host is told;
	 * the description, art and date are written only in Save.
	 */
	private void fireOnItemDetailsModified(boolean bModified) {
		if (!bDataSetting && mItem!=null) {
			setModified(bModified);
			if (mListenerCallbacks != null) {
				// Update mangel item
				mItem.setBezeichnung(editTextMangelBezeichnung.getText().toString());
				mItem.setVerursacher(SpinnerProjektBeteiligter.getSelectedProjektBeteiligter(spinnerMangelVerursacher));
				mItem.setBeseitiger(SpinnerProjektBeteiligter.getSelectedProjektBeteiligter(spinnerMangelBeseitigungNichtVerursacher));
				//---
				mListenerCallbacks.onItemDetailsModified(bModified);
			}
		}
	}
	public FotoListView getFotoListView() {
		return mFotoListView;
	}
	public void setTBMangelListe(TBMangelListe tbMangelListe) {
		this.tbMangelListe = tbMangelListe;
	}
	/**
	 * The flag is cleared before the fields are written. The radios are tested in order, and if
	 * none is checked the stored art stays unchanged. The date is parsed back from the field text
	 * through DateHelper.
	 */
	public void Save() {
		if(tbMangelListe!=null) {
			if(mItem!=null) {
				if(bModified) {
					bModified = false;
					mItem.setBezeichnung(editTextMangelBezeichnung.getText().toString());
					mItem.setBeschreibung(editTextMangelBeschreibung.getText().toString());
					if(radioBeseitigungVerursacher.isChecked()) {
						mItem.setArtMangel(TBMangelListe.TBMangelItem.ArtMangel.WirdVonVerursacherBeseitigt);
					} else
					if(radioBeseitigungKeine.isChecked()) {
						mItem.setArtMangel(TBMangelListe.TBMangelItem.ArtMangel.KannNichtBeseitigtWerden);
					} else
					if(radioBeseitigungNichtVerursacher.isChecked()) {
						mItem.setArtMangel(TBMangelListe.TBMangelItem.ArtMangel.WirdVonNichtVerursacherBeseitigt);
					}
					mItem.setVerursacher(SpinnerProjektBeteiligter.getSelectedProjektBeteiligter(this.spinnerMangelVerursacher));
					mItem.setBeseitiger(SpinnerProjektBeteiligter.getSelectedProjektBeteiligter(this.spinnerMangelBeseitigungNichtVerursacher));
					String dateText 	= editTextMangelBeseitigungBisDatum.getText().toString();
					Date   dateErled	= DateHelper.DateFromString(getActivity(), dateText);
					mItem.setDateErledigenBis(dateErled);
					tbMangelListe.Save();
				}
			}
		}
	}
	
	/**
	 * Pending edits are saved before the state is recorded. The IDs are then written to the bundle
	 * so that a recreated fragment loads the same item.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Save();
		mInstanceState.toBundle(outState);
	}

	//--- Interfaces ---
	// CompoundButton.OnCheckedChangeListener
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Fires for both checking and unchecking, so switching between radios runs this twice;
		// UpdateUI refreshes the dependent views each time.
		if(	buttonView==radioBeseitigungVerursacher 	|| 
				buttonView==radioBeseitigungKeine 			|| 
				buttonView==radioBeseitigungNichtVerursacher 	)
		{
			UpdateUI();
			if(!bDataSetting) {
				bModified = true;
			}
		}
	}
	// View.OnClickListener
	@Override
	public void onClick(View view)
	{
		// Dispatches on the view ID; each header icon toggles its own panel through ViewHelper.
		if		(view.getId()==R.id.mangel_detail_header_bezeichnung_expand) {
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelBezeichnung, imageViewExpandBezeichnung);
		} else
		if	(view.getId()==R.id.mangel_detail_header_verursacher_beseitigung_expand) {
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelVerursacher, imageViewExpandVerursacher);
		} else
		if	(view.getId()==R.id.mangel_detail_header_fotos_expand) {
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelFotos, imageViewExpandFotos);
		} else
		if	(view.getId()==R.id.mangel_detail_header_memos_expand) {
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelMemos, imageViewExpandMemos);
		} else
		if	(view.getId()==R.id.mangel_detail_beseitigen_bis_imageview_calendar) {
			String info = getResources().getString(R.string.mangel_detail_select_datum_bis);
			setMangelBisDatum(info);
		}
	}
	//--- Supporting methods --
	private void setMangelBisDatum(String info) {
		// DatePicker months are zero-based and DateHelper.getDate takes them one-based. For
		// example, 15 March arrives as month 2 and is passed as getDate(year, 3, 15). Setting the
		// text then marks the item as modified through afterTextChanged.
		DatePickerDialog.OnDateSetListener datelistener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				editTextMangelBeseitigungBisDatum.setText(DateHelper.DateToString(getActivity(),DateHelper.getDate(year, month + 1, day)));
			}
		};

		// The picker opens on today's date unless the field parses to a defined date, in which
		// case that date is used.
		Calendar cal = Calendar.getInstance();
		int day  = cal.get(Calendar.DAY_OF_MONTH);
		int mon  = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		String  text  = editTextMangelBeseitigungBisDatum.getText().toString();
		Date	ddate = DateHelper.DateFromString(getActivity(),text);
		if(!DateHelper.isDateUndef(ddate)) {
			day  = DateHelper.getDay(ddate);
			mon  = DateHelper.getMonth(ddate);
			year = DateHelper.getYear(ddate);
		}

		DatePickerDialog datePicker = new DatePickerDialog(getActivity(), datelistener, year, mon, day);
		datePicker.setTitle(info);
		datePicker.show();
	}

	private void UpdateUI()
	{
		// The remover spinner is enabled only for the art WirdVonNichtVerursacherBeseitigt.
		// Otherwise it is reset to the empty entry 0, so Save stores that entry as the remover.
		boolean enabled = radioBeseitigungNichtVerursacher.isChecked();
		this.spinnerMangelBeseitigungNichtVerursacher.setEnabled(enabled);
		if(!enabled) {
			this.spinnerMangelBeseitigungNichtVerursacher.setSelection(0);
		}
		//--- Panel Mangel beseitigen bis
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayoutBeseitigenBis.getLayoutParams();
		// For KannNichtBeseitigtWerden the date is cleared and its row collapsed to height 0;
		// every other art restores WRAP_CONTENT.
		if(radioBeseitigungKeine.isChecked()) {
			this.editTextMangelBeseitigungBisDatum.setText("");
			params.height = 0;
		} else {
			params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		this.linearLayoutBeseitigenBis.setLayoutParams(params);
	}
	@Override
	public void OnClickItem(FotoListItemView view) {
		// getActivity returns null while the fragment is detached, and then the tap is ignored.
		Activity activity = this.getActivity();
		if(activity!=null) {
			TBFotoListe.TBFotoItem fotoItem = view.getTBFotoItem();
			Intent intent = new Intent(activity, FotoDetailActivity.class);
			// The item, the photo and the calling activity are recorded in the state and passed on
			// through the intent, so the photo screen can find them and return here.
			mInstanceState.setItemID(mItem.getGuid());
			mInstanceState.setItemClassName(mItem.getClass().getName());
			mInstanceState.setItemFotoID(fotoItem.getId());
			mInstanceState.setCallerActivityClassName(activity.getClass().getName());
			mInstanceState.toIntent( intent);
			activity.startActivity(intent);
		}
	}
	//--- getter/setter
	public boolean getModified() {
		return bModified;
	}
	public void setModified(boolean bModified) {
		this.bModified = bModified;
	}

	// TextWatcher text views
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	@Override
	public void afterTextChanged(Editable editable)
	{
		// Ignored while text is set by code (bDataSetting)
		if (!bDataSetting)
			this.bModified = true;
	}
	// MemoListView.Callbacks
	@Override
	public void onMemoListModified(View view) {
		// Only changes reported by a MemoListView count, and they set the flag without notifying
		// the host.
		if(view instanceof MemoListView) {
			setModified(true);
		}
	}

	/**
	 * Lets the host learn about edits. Every call in this fragment passes true.
	 */
	public interface Callbacks {
		void onItemDetailsModified(boolean modified);
	}



}
