/*
 * Shows and edits one work item of a TBVorgangListe. onCreate reads the argument bundle, loads the
 * list itself when none was passed to setTBVorgangListe, and looks up the item. onCreateView fills
 * the form, the foto list and the memo list, and only then registers this fragment as listener on
 * its controls. Checkbox and date changes write status, percent and dates back into the item
 * through updateItemErledigt, and any edit sets bModified. Save writes the notes and persists the
 * list only when bModified is set, and onSaveInstanceState calls it. While bDataSetting is true,
 * programmatic control changes are not treated as user edits.
 */
package de.dorraren.btb;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.NumericHelper;
import de.dorraren.btb.helper.ViewHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * The fragment is the single listener for all its own controls, so each callback below tells the
 * sources apart by object reference or by view id.
 */
public class VorgangDetailFragment extends Fragment
												  implements CompoundButton.OnCheckedChangeListener
														   , View.OnTouchListener
														   , View.OnClickListener
														   , FotoListView.OnClickItemListener
														   , MemoListView.Callbacks
														   , TextWatcher
{
	/**
	 * Either passed in through setTBVorgangListe before onCreate runs, or loaded in onCreate from
	 * the project folder and the guid in the arguments; Save persists this list as a whole.
	 */
	private TBVorgangListe tbVorgangListe;
	/**
	 * Stays null when there are no arguments, the item ID is empty, or the ID is not found in
	 * ITEM_MAP; the form then stays blank and Save returns at once.
	 */
	private TBVorgangListe.TBVorgangItem mItem;
	private CheckBox checkBoxStarted;
	private CheckBox checkBoxEnded;
	private TextView textViewDateIstStart;
	private TextView textViewDateErledigt;
	private TextView textViewDateIstEnde;
	private EditText editTextErledigtProz;
	private EditText editTextBemerkungen;
	private ImageView imageViewBegonnenAm;
	private ImageView imageViewBeendetAm;
	private ImageView imageViewExpandBezeichnung;
	private LinearLayout linearLayoutDataPanelBezeichnung;
	private ImageView imageViewExpandTermine;
	private LinearLayout linearLayoutDataPanelTermine;
	private ImageView imageViewExpandMemos;
	private LinearLayout linearLayoutDataPanelMemos;
	private ImageView imageViewExpandBemerkungen;
	private LinearLayout linearLayoutDataPanelBemerkungen;
	private ImageView imageViewExpandFotos;
	private LinearLayout linearLayoutDataPanelFotos;
	private FotoListView mFotoListView;
	/**
	 * True while the code itself sets checkboxes or text, so that onCheckedChanged and
	 * afterTextChanged ignore those changes.
	 */
	private boolean bDataSetting = false;
	/**
	 * Percent read from the item when the view was built; it is restored when Started is checked
	 * again, or when a value above 99 remains while the item is not ended.
	 */
	private int nOrgProzentErledigt = 0;
	/**
	 * Carries the item ID and the foto and memo IDs to preselect, through the arguments, the
	 * saved-state bundle and the intent to FotoDetailActivity.
	 */
	private BTBInstanceState mInstanceState = new BTBInstanceState();
	private boolean bModified = false;


	public VorgangDetailFragment()
	{
	}

	public void setTBVorgangListe(final TBVorgangListe vorgangListe)
	{
		this.tbVorgangListe = vorgangListe;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Instanzvariable mit den aktuellen Einstellungen und Daten initieren
		mInstanceState.Init();

		Bundle arguments = getArguments();
		if ( arguments != null )
		{
			mInstanceState.fromBundle(arguments);

			// A list passed in earlier is reused as is; otherwise a separate copy is loaded from
			// disk for this fragment.
			if ( tbVorgangListe == null )
			{
				tbVorgangListe = new TBVorgangListe( mInstanceState.getFolderProjekt(), mInstanceState.getTBGuid() );
				tbVorgangListe.Load();
			}

			// With an empty ID, mItem stays null and every later step that needs the item is
			// skipped.
			if ( mInstanceState.getItemID().length() > 0 )
				mItem = tbVorgangListe.ITEM_MAP.get( mInstanceState.getItemID() );
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The previous flag is kept and restored at the end, so that setText and setChecked calls
		// while filling the form do not count as modifications.
		boolean bDataSetting = this.bDataSetting;
		this.bDataSetting = true;

		// Hauptansicht und speziellen Anzeigebereich laden
		View rootView = inflater.inflate(R.layout.fragment_vorgang_detail, container, false);

		editTextBemerkungen = (EditText) rootView.findViewById(R.id.vorgang_detail_Bemerkungen);
		editTextBemerkungen.setOnTouchListener(this);

		editTextErledigtProz = (EditText) rootView.findViewById(R.id.vorgang_detail_termin_erledigt_proz);

		checkBoxStarted = (CheckBox) rootView.findViewById(R.id.vorgang_detail_termin_begonnen_check);
		imageViewBegonnenAm = (ImageView) rootView.findViewById(R.id.vorgang_detail_imageview_begonnen_am);
		checkBoxEnded = (CheckBox) rootView.findViewById(R.id.vorgang_detail_termin_beendet_check);
		imageViewBeendetAm = (ImageView) rootView.findViewById(R.id.vorgang_detail_imageview_beendet_am);

		textViewDateIstStart = (TextView) rootView.findViewById(R.id.vorgang_detail_termin_begonnen_am);
		textViewDateIstEnde = (TextView) rootView.findViewById(R.id.vorgang_detail_termin_beendet_am);
		textViewDateErledigt = (TextView) rootView.findViewById(R.id.vorgang_detail_termin_erledigt_am);

		imageViewExpandBezeichnung = (ImageView) rootView.findViewById(R.id.vorgang_detail_header_bezeichnung_expand);
		linearLayoutDataPanelBezeichnung = (LinearLayout) rootView.findViewById(R.id.vorgang_detail_data_panel_bezeichnung);

		imageViewExpandTermine = (ImageView) rootView.findViewById(R.id.vorgang_detail_header_termine_expand);
		linearLayoutDataPanelTermine = (LinearLayout) rootView.findViewById(R.id.vorgang_detail_data_panel_termine);

		imageViewExpandBemerkungen = (ImageView) rootView.findViewById(R.id.vorgang_detail_header_bemerkungen_expand);
		linearLayoutDataPanelBemerkungen = (LinearLayout) rootView.findViewById(R.id.vorgang_detail_data_panel_bemerkungen);

		imageViewExpandFotos = (ImageView) rootView.findViewById(R.id.vorgang_detail_header_fotos_expand);
		linearLayoutDataPanelFotos = (LinearLayout) rootView.findViewById(R.id.vorgang_detail_data_panel_fotos);

		// Kept in a field because getFotoListView hands it out; the memo list below is used only
		// locally.
		mFotoListView = new FotoListView(getActivity(),linearLayoutDataPanelFotos);

		imageViewExpandMemos = (ImageView) rootView.findViewById(R.id.vorgang_detail_header_memos_expand);
		linearLayoutDataPanelMemos = (LinearLayout) rootView.findViewById(R.id.vorgang_detail_data_panel_memos);

		MemoListView memoListView = new MemoListView(getActivity(),linearLayoutDataPanelMemos);
		memoListView.SetCallbacksListener(this);

		if (mItem != null)
		{
			AvaAuftragListe.AvaAuftragItem auftragItem = mItem.getAttachedAuftrag();
			// "-.-" is shown when the item has no attached order or the order has no firm.
			String auftragBez = (auftragItem!=null) ? auftragItem.getBezeichnung() : "-.-";
			AvaFirmenListe.AvaFirmaItem firmaItem = (auftragItem!=null) ? auftragItem.getAttachedFirma() : null;
			String firmaName = ( firmaItem!=null) ? firmaItem.getKurzBez() : "-.-";
			Date dateSoll = mItem.getAttachedTBDetails().getTBDate();
			int nStatus = mItem.getStatus();
			boolean bStarted = nStatus>=1;
			Date dateIstStart = mItem.getDateIstStart();
			checkBoxStarted.setChecked(bStarted);
			// The Started box can be unchecked only while the percent is 0. For example, a started
			// item at 40% gets a disabled box, while a not-started item can always be checked.
			checkBoxStarted.setEnabled( bStarted==false || (bStarted==true && mItem.getIstErledigtProzent()==0));
			boolean bEnded = nStatus==2;
			Date dateIstEnde = mItem.getDateIstEnde();
			checkBoxEnded.setChecked(bEnded);
			checkBoxEnded.setEnabled(true);

			((TextView) rootView.findViewById(R.id.vorgang_detail)).setText(mItem.getBezeichnung());
			((TextView) rootView.findViewById(R.id.vorgang_detail_auftrag_bez_value)).setText(auftragBez);
			((TextView) rootView.findViewById(R.id.vorgang_detail_auftrag_firma_value)).setText(firmaName);

			textViewDateIstStart.setText(DateHelper.DateToString(getActivity(),dateIstStart));
			// The original percent is saved before the field is filled; UpdateEditErledigtProz and
			// onCheckedChanged fall back to it later.
			nOrgProzentErledigt = mItem.getIstErledigtProzent();
			setValueErledigtProz(nOrgProzentErledigt);
			textViewDateErledigt.setText(DateHelper.DateToString(getActivity(),mItem.getDateIstErledigt()));
			textViewDateIstEnde.setText(DateHelper.DateToString(getActivity(),dateIstEnde));

			((TextView) rootView.findViewById(R.id.vorgang_detail_termin_soll_von)).setText(DateHelper.DateToString(getActivity(),mItem.getDateSollStart()));
			((TextView) rootView.findViewById(R.id.vorgang_detail_termin_soll_bis)).setText(DateHelper.DateToString(getActivity(),mItem.getDateSollEnde()));

			((TextView) rootView.findViewById(R.id.vorgang_detail_termin_prognose_von)).setText(DateHelper.DateToString(getActivity(),mItem.getDatePrognoseStart()));
			((TextView) rootView.findViewById(R.id.vorgang_detail_termin_prognose_bis)).setText(DateHelper.DateToString(getActivity(),mItem.getDatePrognoseEnde()));

			editTextBemerkungen.setText(mItem.getBemerkungen());

			//FotoGalerie for TBVorgangItem element
			mFotoListView.setTBFotoListe( new TBFotoListe(mItem.getElementFotoGalerie(),tbVorgangListe.getFolderProjekt(),tbVorgangListe.getGuidTagesbericht()) );
			mFotoListView.setOnClickItemListener(this);

			// A pending foto ID opens the foto panel and selects that foto, then the ID is cleared
			// so the selection happens only once. The memo ID below works the same way.
			if ( mInstanceState.getItemFotoID().length()>0 )
			{
				ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelFotos, imageViewExpandFotos);
				mFotoListView.SelectViewItemByFotoId( mInstanceState.getItemFotoID() );
				mInstanceState.setItemFotoID("");
			}

			//MemoListe for TBVorgangItem element
			memoListView.setTBMemoListe( new TBMemoListe(mItem.getElementMemoListe(),tbVorgangListe.getFolderProjekt(),tbVorgangListe.getGuidTagesbericht()) );

			if ( mInstanceState.getItemMemoID().length()>0 )
			{
				ViewHelper.ExpandLinearLayoutPanel( linearLayoutDataPanelMemos, imageViewExpandMemos );
				memoListView.SelectViewItemByMemoId( mInstanceState.getItemMemoID() );
				mInstanceState.setItemMemoID("");
			}
		}

		// Runs even without an item, so the length filter and enabled state match the initial
		// checkbox states.
		UpdateEditErledigtProz();
		// Listeners are attached only after filling, so the initial values never fire them.
		editTextErledigtProz.addTextChangedListener(this);

		editTextBemerkungen.addTextChangedListener(this);
		checkBoxStarted.setOnCheckedChangeListener(this);
		imageViewBegonnenAm.setOnClickListener(this);
		checkBoxEnded.setOnCheckedChangeListener(this);
		imageViewBeendetAm.setOnClickListener(this);

		imageViewExpandBezeichnung.setOnClickListener(this);
		imageViewExpandTermine.setOnClickListener(this);
		imageViewExpandBemerkungen.setOnClickListener(this);
		imageViewExpandFotos.setOnClickListener(this);
		imageViewExpandMemos.setOnClickListener(this);

		this.bDataSetting = bDataSetting;
		return rootView;
	}

	public FotoListView getFotoListView()
	{
		return mFotoListView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// This also stops the nested callback that the setChecked calls below trigger on the other
		// checkbox.
		if ( bDataSetting )
			return;

		bDataSetting = true;
		if ( buttonView==checkBoxStarted )
		{
			// Unchecking Started also clears Ended; checking it restores the original percent.
			// Checking Ended forces Started on. So if a user checks Ended while Started is off,
			// both end up checked, the percent becomes 100 and the status becomes 2.
			if ( isChecked==false )
				checkBoxEnded.setChecked(false);
			else
				setValueErledigtProz( nOrgProzentErledigt );
		}
		else if ( buttonView==checkBoxEnded )
		{
			if ( isChecked==true )
				checkBoxStarted.setChecked(true);
		}
		// The item is updated right away on every user toggle, not only at Save.
		UpdateEditErledigtProz();
		bModified = true;
		updateItemErledigt();
		bDataSetting = false;
	}

	private void UpdateEditErledigtProz()
	{
		boolean bStarted = checkBoxStarted.isChecked();
		boolean bEnded = checkBoxEnded.isChecked();

		// Three digits only when ended, so "100" fits; otherwise at most two digits, which keeps
		// manual entries in the range 0 to 99.
		int iMaxInputLength = bEnded ? 3 : 2;
		InputFilter[] iInputFilterArray = new InputFilter[1];
		iInputFilterArray[0] = new InputFilter.LengthFilter(iMaxInputLength);
		editTextErledigtProz.setFilters( iInputFilterArray );

		// The percent can be typed only while started and not yet ended.
		boolean bEnabled = bStarted && ( ! bEnded);
		editTextErledigtProz.setEnabled( bEnabled );

		int nErledigtProz = getValueErledigtProz();
		// Three states: not started forces 0 (an empty field), started-but-running replaces values
		// above 99 with the original, and ended forces 100. After Ended is unchecked, the 100 that
		// was shown turns back into the original value, for example 40.
		if ( ! bStarted )
		{
			if ( nErledigtProz > 0 )
				setValueErledigtProz( 0 );
		}
		else if ( ! bEnded )
		{
			if ( nErledigtProz > 99 )
				setValueErledigtProz( nOrgProzentErledigt );
		}
		else
		{
			if ( nErledigtProz != 100 )
				setValueErledigtProz( 100 );
		}
	}

	private int getValueErledigtProz()
	{
		// 0 is passed as the second argument, and setValueErledigtProz writes an empty field for
		// 0, so an empty field and 0 mean the same value.
		return NumericHelper.IntFromString(editTextErledigtProz.getText().toString(),0);
	}
	
	private void setValueErledigtProz(int nValue)
	{
		// Zero or negative values are shown as an empty field, not as "0".
		if ( nValue<=0 ) editTextErledigtProz.setText("");
		else editTextErledigtProz.setText( NumericHelper.IntToString(nValue) );
	}

	public void Save()
	{
		// Without an item (no or unknown item ID) there is nothing to save.
		if (tbVorgangListe==null || mItem==null)
			return;

		// The flag is cleared before writing, so the list is written only once per batch of edits.
		if ( bModified )
		{
			bModified = false;

			updateItemErledigt();
			// The notes reach the item only here; updateItemErledigt does not copy them.
			mItem.setBemerkungen( editTextBemerkungen.getText().toString() );

			tbVorgangListe.Save();
		}
	}

	private void updateItemErledigt()
	{
		if ( mItem != null )
		{
			// Status follows the checkboxes: Ended gives 2, else Started gives 1, else 0. This
			// mirrors onCreateView, which reads status >= 1 as started and == 2 as ended.
			int nStatus = 0;
			if ( checkBoxEnded.isChecked() ) nStatus = 2;
			else if ( checkBoxStarted.isChecked() ) nStatus = 1;
				mItem.setStatus( nStatus );

			mItem.setIstErledigtProzent( getValueErledigtProz() );

			// The done date is parsed from its text view and then written back formatted from the
			// item, so the display shows what the item actually stores.
			mItem.setDateIstErledigt( DateHelper.DateFromString(getActivity(), textViewDateErledigt.getText().toString()) );
			// The start date is taken only when started, and the end date only when ended;
			// otherwise the item keeps its previous dates.
			if ( nStatus >= 1 )
			{
				mItem.setDateIstStart( DateHelper.DateFromString(getActivity(), textViewDateIstStart.getText().toString()) );
				if ( nStatus == 2 )
					mItem.setDateIstEnde( DateHelper.DateFromString (getActivity(), textViewDateIstEnde.getText().toString()) );
			}
			textViewDateErledigt.setText(DateHelper.DateToString(getActivity(),mItem.getDateIstErledigt()));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Pending edits are persisted before the state is bundled, so they survive the fragment
		// being recreated.
		Save();

		// Instanz-Variable ins Bundle übertragen
		mInstanceState.toBundle(outState);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.vorgang_detail_header_bezeichnung_expand)
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelBezeichnung, imageViewExpandBezeichnung);
		else if (v.getId() == R.id.vorgang_detail_header_termine_expand)
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelTermine, imageViewExpandTermine);
		else if (v.getId() == R.id.vorgang_detail_header_bemerkungen_expand)
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelBemerkungen, imageViewExpandBemerkungen);
		else if (v.getId() == R.id.vorgang_detail_header_fotos_expand)
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelFotos, imageViewExpandFotos);
		else if (v.getId() == R.id.vorgang_detail_header_memos_expand)
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelMemos, imageViewExpandMemos);
		else if (v.getId() == R.id.vorgang_detail_imageview_begonnen_am)
			setBegonnenAmDatum(getResources().getString(R.string.vargang_detail_select_datum_begonnen));
		else if (v.getId() == R.id.vorgang_detail_imageview_beendet_am)
			setBeendetAmDatum(getResources().getString(R.string.vargang_detail_select_datum_beendet));
	}

	/**
	 * Opens a date picker for the start date, preset to the current start date if one parses,
	 * otherwise to today.
	 */
	private void setBegonnenAmDatum(String sTitle)
	{
		int istValue = getValueErledigtProz();
		// The start date can be picked only while the percent is 0, in line with the Started
		// checkbox being locked once progress exists.
		if (istValue == 0)
		{
			DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet(DatePicker datepicker, int year, int month, int day)
				{
					checkBoxStarted.setChecked(true);
					checkBoxStarted.setEnabled( getValueErledigtProz()==0 );
					// DatePicker months are zero-based, so one is added; a day picked in March
					// arrives as 2 and is passed as 3. The new start date reaches the item only
					// when updateItemErledigt runs again, for example at Save.
					textViewDateIstStart.setText( DateHelper.DateToString(getActivity(),DateHelper.getDate(year,month+1,day)) );

					VorgangDetailFragment.this.setModified(true);
				}
			};

			final Calendar calendar = Calendar.getInstance();
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);

			String targetValue = textViewDateIstStart.getText().toString();
			Date targetDate = DateHelper.DateFromString(getActivity(), targetValue);
			if (DateHelper.isDateUndef(targetDate)==false)
			{
				day = DateHelper.getDay(targetDate);
				month = DateHelper.getMonth(targetDate);
				year = DateHelper.getYear(targetDate);
			}

			DatePickerDialog startDateSelectDialog = new DatePickerDialog(this.getActivity(), onDateSetListener, year, month, day);
			startDateSelectDialog.setTitle(sTitle);
			startDateSelectDialog.show();
		}
	}

	private void setBeendetAmDatum(String sTitle)
	{
		// An end date can be picked only after the item has been started.
		if (checkBoxStarted.isChecked() == true)
		{
			DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet(DatePicker datepicker, int year, int month, int day)
				{
					checkBoxEnded.setChecked(true);
					textViewDateIstEnde.setText(DateHelper.DateToString(getActivity(), DateHelper.getDate(year,month+1,day)));
					// setChecked above already ran updateItemErledigt through onCheckedChanged,
					// but with the old end text; this second call stores the newly picked end
					// date.
					updateItemErledigt();

					VorgangDetailFragment.this.setModified(true);
				}
			};

			final Calendar calendar = Calendar.getInstance();
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);

			String targetValue = textViewDateIstEnde.getText().toString();
			Date targetDate = DateHelper.DateFromString(getActivity(), targetValue);
			if (DateHelper.isDateUndef(targetDate)==false)
			{
				day = DateHelper.getDay(targetDate);
				month = DateHelper.getMonth(targetDate);
				year = DateHelper.getYear(targetDate);
			}

			DatePickerDialog endDateSelectDialog = new DatePickerDialog( this.getActivity(), onDateSetListener, year, month, day );
			endDateSelectDialog.setTitle( sTitle );
			endDateSelectDialog.show();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Returning false leaves the touch unconsumed, so the notes field handles it normally.
		return false;
	}

	@Override
	public void OnClickItem(FotoListItemView itemView)
	{
		Activity parentActivity = getActivity();
		if ( parentActivity == null )
			return;

		TBFotoListe.TBFotoItem clickedFotoItem = itemView.getTBFotoItem();
		Intent showFotoDetailIntent = new Intent( parentActivity, FotoDetailActivity.class );

		// Foto items exist only when mItem was set, because the foto list is filled only in that
		// branch of onCreateView. The item GUID, class name, foto ID and caller class go into the
		// intent so that FotoDetailActivity can find the foto.
		mInstanceState.setItemID( mItem.getGuid() );
		mInstanceState.setItemClassName( mItem.getClass().getName() );
		mInstanceState.setItemFotoID( clickedFotoItem.getId() );
		mInstanceState.setCallerActivityClassName( parentActivity.getClass().getName() );
		mInstanceState.toIntent(showFotoDetailIntent);
		parentActivity.startActivity(showFotoDetailIntent);
	}

	public boolean getModified()
	{
		return bModified;
	}

	public void setModified(boolean bModified)
	{
		this.bModified = bModified;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Shared by the percent and notes fields; text set by the code while bDataSetting is true
		// does not count as an edit.
		if ( ! bDataSetting )
		{
			bModified = true;
		}
	}

	@Override
	public void onMemoListModified(View sender)
	{
		// Only a MemoListView sender marks the fragment as modified; the memo list itself is not
		// saved here.
		if (sender instanceof MemoListView)
		{
			setModified(true);
		}
	}
}
