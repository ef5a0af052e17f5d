/*
 * Shows and edits one entry of a daily report's protocol list. onCreate rebuilds the shared
 * BTBInstanceState from the fragment arguments, loads the protocol list, orders and project
 * participants for the project folder, and looks up the entry by its ID. onCreateView then fills
 * the title, description, responsible-person spinner, due date, photo panel and memo panel from
 * that entry. Edits set bModified, and title or spinner changes also copy data into the entry and
 * notify the Callbacks listener. save writes the fields back and saves the list; it runs from
 * onSaveInstanceState before the state is written to the bundle, and tapping a photo stores the
 * entry and photo IDs in that state before opening FotoDetailActivity.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.ViewHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Serves as its own click, photo-click, memo and text listener; the host registers for change
 * notices through setListenerCallbacks.
 */
public class ProtokollDetailFragment extends Fragment implements View.OnClickListener, FotoListView.OnClickItemListener, MemoListView.Callbacks, TextWatcher
{
    /**
     * Receiver of onItemDetailsModified; while null, edits are only tracked in bModified.
     */
    private Callbacks mListenerCallbacks;
    /**
     * Either supplied through setTBProtokollListe before onCreate or loaded there; the entry, its
     * photo list and its memo list come from it, and its save writes all changes.
     */
    private TBProtokollListe tbProtokollListe;
    /**
     * Entry being edited, found in ITEM_MAP by the stored item ID; null when no ID is given, which
     * leaves the form empty and turns off change notices and save.
     */
    private TBProtokollListe.TBProtokollItem mItem;
    private AvaAuftragListe mAuftragListe;
    private AvaProjektBeteiligteListe mListeProjektBeteiligte;
    private FotoListView mFotoListView;
    private MemoListView mMemoListView;

    // Detailbereich Controls
    private EditText editTextProtokollBezeichnung, editTextProtokollBeschreibung, editTextErledigenBisDatum;
    private Spinner spinnerVerantwortlich;
    private ImageView imageViewExpandBezeichnung,imageViewExpandVerantwortlich,imageViewExpandFotos,imageViewExpandMemos;
    private ImageView imageViewErledigenBisCalendar;
    private LinearLayout linearLayoutDataPanelBezeichnung,linearLayoutDataPanelVerantwortlich,linearLayoutDataPanelFotos,linearLayoutDataPanelMemos;
    /**
     * True while onCreateView fills the controls, so values taken from the entry are not counted
     * as edits.
     */
    private boolean  bDataSetting=false;
    /**
     * Set by edits and cleared by save; save writes nothing while it is false.
     */
    private boolean  bModified=false;
	/**
	 * Carries the item, photo and memo IDs, the project folder and the report GUID between
	 * arguments, saved bundles and intents.
	 */
	private BTBInstanceState mInstanceState=new BTBInstanceState();

	public ProtokollDetailFragment()
    {
    	super();
        // Init runs before fromBundle in onCreate overwrites the state from the arguments.
        mInstanceState.Init();
	}

    public void setListenerCallbacks(Object listenerCallbacks)
    {
        // Any other non-null object is ignored and keeps the previous listener.
        if(listenerCallbacks instanceof Callbacks)
            this.mListenerCallbacks = (Callbacks) listenerCallbacks;
        else if(listenerCallbacks == null)
            this.mListenerCallbacks = null;
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
		// Argumente an Detailansicht übergeben
        Bundle arguments = getArguments();
        // Without arguments no list is loaded and mItem stays null, leaving an empty form.
        if (arguments != null)
        {		
    		mInstanceState.fromBundle(arguments);
            
    		// get Liste
    		if (this.tbProtokollListe==null)
            {
            	// Loaded only when setTBProtokollListe has not already supplied a list, so a
            	// supplied list is not replaced by a fresh copy from disk.
            	this.tbProtokollListe=new TBProtokollListe(mInstanceState.getFolderProjekt(),mInstanceState.getTBGuid());
            	this.tbProtokollListe.load();
            }
        	        	
            this.mAuftragListe=new AvaAuftragListe(mInstanceState.getFolderProjekt());
            this.mAuftragListe.load();
        	// The participant list is built with the orders, so the orders are loaded first.
        	this.mListeProjektBeteiligte=new AvaProjektBeteiligteListe(mInstanceState.getFolderProjekt(),mAuftragListe);
        	this.mListeProjektBeteiligte.load();
        		
        	// get Item
        	if (mInstanceState.getItemID().length()>0)
        		this.mItem = tbProtokollListe.ITEM_MAP.get(mInstanceState.getItemID());
        }
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {    
		// Saved and restored rather than reset to false, so a nested call keeps the outer setting.
		boolean bDataSettingSave=bDataSetting;
		bDataSetting=true;
	    
	    // Layout bauen
		View view = inflater.inflate(R.layout.fragment_protokoll_detail,container, false);
		
		editTextProtokollBezeichnung = view.findViewById(R.id.protokoll_detail_edit_Bezeichnung);
		editTextProtokollBeschreibung = view.findViewById(R.id.protokoll_detail_edit_Beschreibung);
		spinnerVerantwortlich = view.findViewById(R.id.protokoll_detail_spinner_verantwortlich);
		editTextErledigenBisDatum = view.findViewById(R.id.protokoll_detail_edit_ausfuehren_bis);
		imageViewErledigenBisCalendar = view.findViewById(R.id.protokoll_detail_ausfuehren_bis_imageview_calendar);

		imageViewExpandBezeichnung=view.findViewById(R.id.protokoll_detail_header_bezeichnung_expand);
		linearLayoutDataPanelBezeichnung = view.findViewById(R.id.protokoll_detail_data_panel_bezeichnung);
		imageViewExpandVerantwortlich=view.findViewById(R.id.protokoll_detail_header_verantwortlich_expand);
		linearLayoutDataPanelVerantwortlich = view.findViewById(R.id.protokoll_detail_data_panel_verantwortlich);
		imageViewExpandFotos=view.findViewById(R.id.protokoll_detail_header_fotos_expand);
		linearLayoutDataPanelFotos = view.findViewById(R.id.protokoll_detail_data_panel_fotos);
        mFotoListView=new FotoListView(ProtokollDetailFragment.this.getActivity(), linearLayoutDataPanelFotos);

        imageViewExpandMemos=view.findViewById(R.id.protokoll_detail_header_memos_expand);
        linearLayoutDataPanelMemos = view.findViewById(R.id.protokoll_detail_data_panel_memos);
        mMemoListView=new MemoListView(getActivity(), linearLayoutDataPanelMemos);
        mMemoListView.SetCallbacksListener(this);

        if (mListeProjektBeteiligte!=null)
        {
        	List<SpinnerProjektBeteiligter.SpinnerProjektBeteiligterItem> list = new ArrayList<>();
            
            // Index 0 is an empty entry meaning no responsible person, and only participants of
            // kind Beteiligter follow. For example, four participants of which two are Beteiligter
            // give a spinner of three entries.
            list.add( new SpinnerProjektBeteiligter.SpinnerProjektBeteiligterItem(null));
            for (int i = 0; i < mListeProjektBeteiligte.ITEMS.size(); i++) 
    		{
            	AvaProjektBeteiligteListe.AvaProjektBeteiligterItem item=mListeProjektBeteiligte.ITEMS.get(i);
            	if (item.getItemArt()==AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemArt.Beteiligter)
        			list.add(new SpinnerProjektBeteiligter.SpinnerProjektBeteiligterItem(item));
    		} 
            
            
            SpinnerProjektBeteiligter.ProjektBeteiligteListAdapter adapter = new SpinnerProjektBeteiligter.ProjektBeteiligteListAdapter(ProtokollDetailFragment.this.getActivity(),
                    R.layout.spinner_item_textview,
                    list);
            
            spinnerVerantwortlich.setAdapter(adapter);
            // Selections set here take effect at once (animate false), so the first layout does
            // not report them to comboListener as an edit.
            spinnerVerantwortlich.setSelection(0, false);
        }   
        
	    // Data Items übergeben falls vorhanden
		if (mItem!=null)
	    {
			editTextProtokollBezeichnung.setText(mItem.getBezeichnung());
			editTextProtokollBeschreibung.setText(mItem.getBeschreibung());  
			// Picks the spinner index that matches the stored order ID and participant ID.
			spinnerVerantwortlich.setSelection(SpinnerProjektBeteiligter.getIndexProjektBeteiligter(mItem.getVerantwortlicherAuftragId(), mItem.getVerantwortlicherId(),spinnerVerantwortlich), false);
			
			// anzuzeigende Daten setzen
			Date dateErledigenBis = mItem.getDateErledigenBis();
			// An undefined due date leaves the field empty.
			if (!DateHelper.isDateUndef(dateErledigenBis))
				editTextErledigenBisDatum.setText(DateHelper.DateToString(getActivity(), dateErledigenBis));
			
			mFotoListView.setTBFotoListe(new TBFotoListe(mItem.getElementFotoGalerie(),tbProtokollListe.getFolderProjekt(),tbProtokollListe.getGuidTagesbericht()));
			mFotoListView.setOnClickItemListener(this);
			// A photo ID is present when returning from the photo detail view. The panel is
			// opened, the photo selected, and the ID cleared so that a later rebuild does not
			// select it again.
			if (mInstanceState.getItemFotoID().length()>0)
			{
				ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelFotos,imageViewExpandFotos);
				mFotoListView.SelectViewItemByFotoId(mInstanceState.getItemFotoID());
				mInstanceState.setItemFotoID("");
			}
			
			// Entries of kind Protokoll pass false to ViewHelper.ExpandView for the
			// responsible-person input panel; Anweisung entries keep the panel as laid out.
			if (mItem.getItemArt()== TBProtokollListe.TBProtokollItem.ItemArt.Protokoll)
			{
				View panelInputVerantwortlich = view.findViewById(R.id.protokoll_detail_panel_input_verantwortlich);
				if (panelInputVerantwortlich!=null)
					ViewHelper.ExpandView(panelInputVerantwortlich,false);
			}
			
			mMemoListView.setTBMemoListe(new TBMemoListe(mItem.getElementMemoListe(),tbProtokollListe.getFolderProjekt(),tbProtokollListe.getGuidTagesbericht()));
			// Same handling as the photo ID above: open the memo panel, select the memo, then
			// clear the ID.
			if (mInstanceState.getItemMemoID().length()>0)
			{
				ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelMemos,imageViewExpandMemos);
                mMemoListView.SelectViewItemByMemoId(mInstanceState.getItemMemoID());
				mInstanceState.setItemMemoID("");
			}
	    }

        TextWatcher edtWatcher = new TextWatcher()
        {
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
                fireOnItemDetailsModified(true);
            }
        };
        // Listeners are added only after the controls are filled, so the setText calls above reach
        // none of them. The title reports through fireOnItemDetailsModified, while description and
        // due date only set bModified through this fragment's own afterTextChanged.
        editTextProtokollBezeichnung.addTextChangedListener(edtWatcher);

        editTextProtokollBeschreibung.addTextChangedListener(this);
		editTextErledigenBisDatum.addTextChangedListener(this);

		// Each header icon toggles its own panel; the calendar icon opens the date picker.
		imageViewExpandBezeichnung.setOnClickListener(this);
		imageViewExpandVerantwortlich.setOnClickListener(this);
		imageViewExpandFotos.setOnClickListener(this);
		imageViewExpandMemos.setOnClickListener(this);
        imageViewErledigenBisCalendar.setOnClickListener(this);

        // Any selection change, and also losing the selection, counts as an edit.
        AdapterView.OnItemSelectedListener comboListener =new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                fireOnItemDetailsModified(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                fireOnItemDetailsModified(true);
            }
        };
        spinnerVerantwortlich.setOnItemSelectedListener(comboListener);

		// Restores the caller's flag; from here on, listener callbacks count as edits.
		bDataSetting=bDataSettingSave;
	    
	    return view;
    }

    // Fire Events
    private void fireOnItemDetailsModified(boolean modified)
    {
        // Does nothing during filling or without an entry. Only the title and, for Anweisung
        // entries, the responsible person are copied into the entry here; the list itself is
        // written only by save.
        if (!bDataSetting && mItem != null)
        {
            setModified(modified);
            if (mListenerCallbacks != null)
            {
                // quick save
                if (mItem.getItemArt() == TBProtokollListe.TBProtokollItem.ItemArt.Anweisung)
                {
                    mItem.setVerantwortlicher(SpinnerProjektBeteiligter.getSelectedProjektBeteiligter(spinnerVerantwortlich));
                }
                mItem.setBezeichnung(editTextProtokollBezeichnung.getText().toString());
                mListenerCallbacks.onItemDetailsModified(modified);
            }
        }
    }

	public FotoListView getFotoListView()
	{
		return mFotoListView;
	}
	
	/**
	 * Takes effect only if called before onCreate, which loads a list only when none is set.
	 */
	public void setTBProtokollListe(TBProtokollListe liste)
	{
		this.tbProtokollListe=liste; 
	}
		
	// save current State
    public void save()
    {
    	String s=null;
    	// Needs both a list and an entry. The flag is cleared first, so a second call without new
    	// edits writes nothing.
    	if (this.tbProtokollListe!=null && mItem!=null)
    	{
			if (bModified)
			{
				bModified=false;

				mItem.setBezeichnung(editTextProtokollBezeichnung.getText().toString());
				mItem.setBeschreibung(editTextProtokollBeschreibung.getText().toString());				
					
				
				// Responsible person and due date are written only for Anweisung entries; save
				// leaves those values of Protokoll entries as they were.
				if (mItem.getItemArt() == TBProtokollListe.TBProtokollItem.ItemArt.Anweisung)
				{
					mItem.setVerantwortlicher(SpinnerProjektBeteiligter.getSelectedProjektBeteiligter(spinnerVerantwortlich));
					
					s=editTextErledigenBisDatum.getText().toString();
					// The field text is parsed back with DateHelper, the same helper that
					// formatted it in onCreateView and in the date picker.
					Date date = DateHelper.DateFromString(this.getActivity(), s);
					mItem.setDateErledigenBis(date);
				}
	        
			    tbProtokollListe.save();
			}
    	}
    }
       
    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
			
		// Pending edits are written to the list before the state goes into the bundle, so a
		// recreated fragment reloads the saved values.
		save();
		
		mInstanceState.toBundle(outState);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId()==R.id.protokoll_detail_header_bezeichnung_expand)
		{
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelBezeichnung,imageViewExpandBezeichnung);
		}
		else if (v.getId()==R.id.protokoll_detail_header_verantwortlich_expand)
		{
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelVerantwortlich,imageViewExpandVerantwortlich);
		}
		else if (v.getId()==R.id.protokoll_detail_header_fotos_expand)
		{
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelFotos,imageViewExpandFotos);
		}
		else if (v.getId()==R.id.protokoll_detail_header_memos_expand)
		{
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelMemos,imageViewExpandMemos);
		}
		else if (v.getId()==R.id.protokoll_detail_ausfuehren_bis_imageview_calendar)
		{
			setProtokollBisDatum(getResources().getString(R.string.protokoll_detail_select_datum_bis));
		}
	}
	
	/**
	 * Presets the picker to the date in the due-date field, or to today when that field holds no
	 * valid date. The chosen date is written back as text, which marks the fragment modified
	 * through afterTextChanged.
	 */
	private void setProtokollBisDatum(final String Titel)
	{
		final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener()
        {
			public void onDateSet(DatePicker view, int year, int month, int day)
	        {
				// DatePicker months count from zero, so one is added: picking 15 March gives month
				// 2, and 3 is passed to DateHelper.getDate.
				editTextErledigenBisDatum.setText(DateHelper.DateToString(ProtokollDetailFragment.this.getActivity(), DateHelper.getDate(year, month + 1, day)));
	        }
        };
        
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH);
		int year = c.get(Calendar.YEAR);
		
		String sDate=editTextErledigenBisDatum.getText().toString();
		Date vluDate= DateHelper.DateFromString(this.getActivity(), sDate);
		if (!DateHelper.isDateUndef(vluDate))
		{
			day=DateHelper.getDay(vluDate);
			month=DateHelper.getMonth(vluDate);
			year=DateHelper.getYear(vluDate);
		}
		
        DatePickerDialog calendarDialog = new DatePickerDialog(this.getActivity(),datePickerListener, year, month,day);
        
        calendarDialog.setTitle(Titel);
        calendarDialog.show();
	}

	@Override
	public void OnClickItem(FotoListItemView itemView)
	{
		// The IDs stored here also go into the saved bundle. When this fragment is rebuilt after
		// the photo view, onCreateView reopens the photo panel and selects that photo.
		if (mItem!=null)
		{
			Activity a=this.getActivity();
			if (a!=null)
			{
				TBFotoListe.TBFotoItem fotoItem=itemView.getTBFotoItem();
				Intent intent = new Intent(a, FotoDetailActivity.class);
	    		this.mInstanceState.setItemID(mItem.getGuid());
				this.mInstanceState.setItemClassName(mItem.getClass().getName());
				this.mInstanceState.setItemFotoID(fotoItem.getId());
				this.mInstanceState.setCallerActivityClassName(a.getClass().getName());
	    		this.mInstanceState.toIntent(intent);
	    		a.startActivity(intent);
			}
		}
	}

    public boolean getModified()
    {
        return bModified;
    }
    public void setModified(boolean bMod)
    {
        bModified = bMod;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Used by the description and due-date fields; it only marks the fragment modified and
        // does not notify the listener.
        if (!bDataSetting)
            bModified=true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onMemoListModified(View memoListView)
    {
        // Memo changes set bModified only; the listener is not notified.
        if(memoListView instanceof  MemoListView)
            setModified(true);
    }

    /**
     * Implemented by the host to learn about edits. It is called after the title, and for
     * Anweisung entries the responsible person, have been copied into the entry.
     */
    public interface Callbacks
    {
        public void onItemDetailsModified(boolean bModified);
    }
}
