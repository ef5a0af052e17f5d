package de.dorraren.btb;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dorraren.btb.helper.NumericHelper;

/**
 * Detail form for one firm of the report: edits the staff counts and the remarks. bModified
 * records unsaved edits; bDataSetting marks changes made by code that must not count as edits.
 */
public class FirmaDetailFragment extends Fragment implements TextWatcher
{
	private	Callbacks	mListenerCallbacks;

	//--- Data
	private TBFirmenListe	tbFirmenListe;
	private BTBInstanceState mInstanceState = new BTBInstanceState();
	private TBFirmenListe.TBFirmaItem mItem;
	private boolean	bDataSetting	= false;
	private boolean	bModified		= false;
	//--- Input User Interface
	private EditText			editTextAnzInhaber;
	private EditText			editTextAnzVorarbeiter;
	private EditText			editTextAnzFacharbeiter;
	private EditText			editTextAnzHelfer;
	private EditText			editTextAnzSonstige;
	private EditText			editTextBemerkungen;

	// Required public no-arg constructor
	public FirmaDetailFragment() {
		mInstanceState.Init();
	}

	/**
	 * An object that is neither null nor a Callbacks leaves the current listener unchanged.
	 */
	public void setListenerCallbacks(Object listener) {
		if(listener instanceof Callbacks) {
			mListenerCallbacks = (Callbacks) listener;
		} else
		if(listener==null) {
			mListenerCallbacks = null;
		}
	}

	public void setTBFirmenListe(TBFirmenListe tbFirmenListe) {
		this.tbFirmenListe = tbFirmenListe;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args!=null) {
			mInstanceState.fromBundle(args);
			// A list passed in through setTBFirmenListe (two-pane) is reused; only otherwise is it
			// built and loaded from the arguments (FirmaDetailActivity).
			if(tbFirmenListe==null) {
				tbFirmenListe = new TBFirmenListe(mInstanceState.getFolderProjekt(), mInstanceState.getTBGuid());
				tbFirmenListe.load();
			}
			// The map is keyed by the firm id.
			mItem = tbFirmenListe.ITEM_MAP.get(mInstanceState.getItemID());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	boolean bDataSettingOld = bDataSetting;

		bDataSetting = true;
		// Inflate the layout for this fragment
		View view 	 = inflater.inflate(R.layout.fragment_firma_detail, container, false);

		TextView textViewKurzBez			= (TextView)	view.findViewById(R.id.firma_detail_tv_KurzBez);
		TextView textViewSparte				= (TextView)	view.findViewById(R.id.firma_detail_tv_Sparte);
		editTextAnzInhaber					= (EditText)	view.findViewById(R.id.firma_detail_edit_AnzInhaber);
		editTextAnzVorarbeiter				= (EditText)	view.findViewById(R.id.firma_detail_edit_AnzVorarbeiter);
		editTextAnzFacharbeiter				= (EditText)	view.findViewById(R.id.firma_detail_edit_AnzFacharbeiter);
		editTextAnzHelfer					= (EditText)	view.findViewById(R.id.firma_detail_edit_AnzHelfer);
		editTextAnzSonstige					= (EditText)	view.findViewById(R.id.firma_detail_edit_AnzSonstige);
		editTextBemerkungen					= (EditText)	view.findViewById(R.id.firma_detail_edit_Bemerkungen);

		if(mItem!=null) {
			textViewKurzBez.setText(mItem.getKurzBez());
			textViewSparte.setText(mItem.getSparte());
			editTextAnzInhaber.setText(NumericHelper.IntToString(mItem.getAnzInhaber()));
			editTextAnzVorarbeiter.setText(NumericHelper.IntToString(mItem.getAnzVorarbeiter()));
			editTextAnzFacharbeiter.setText(NumericHelper.IntToString(mItem.getAnzFacharbeiter()));
			editTextAnzHelfer.setText(NumericHelper.IntToString(mItem.getAnzHelfer()));
			editTextAnzSonstige.setText(NumericHelper.IntToString(mItem.getAnzSonstige()));
			editTextBemerkungen.setText(mItem.getBemerkungen());
		}

		editTextAnzInhaber.addTextChangedListener(this);
		editTextAnzVorarbeiter.addTextChangedListener(this);
		editTextAnzFacharbeiter.addTextChangedListener(this);
		editTextAnzHelfer.addTextChangedListener(this);
		editTextAnzSonstige.addTextChangedListener(this);
		editTextBemerkungen.addTextChangedListener(this);

		bDataSetting = bDataSettingOld;
		return view;
	}

	// Copies the input fields into the item; each count setter recomputes AnzGesamt.
	private void setItemValues() {
		mItem.setAnzInhaber(NumericHelper.IntFromString(editTextAnzInhaber.getText().toString(), 0));
		mItem.setAnzVorarbeiter(NumericHelper.IntFromString(editTextAnzVorarbeiter.getText().toString(), 0));
		mItem.setAnzFacharbeiter(NumericHelper.IntFromString(editTextAnzFacharbeiter.getText().toString(), 0));
		mItem.setAnzHelfer(NumericHelper.IntFromString(editTextAnzHelfer.getText().toString(), 0));
		mItem.setAnzSonstige(NumericHelper.IntFromString(editTextAnzSonstige.getText().toString(), 0));
		mItem.setBemerkungen(editTextBemerkungen.getText().toString());
	}

	public void Save() {
		if(tbFirmenListe!=null && mItem!=null && bModified) {
			// Cleared before writing so a second Save without new edits does nothing.
			bModified = false;
			setItemValues();
			tbFirmenListe.save();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pending edits are written before the state is bundled, so they survive recreation.
		Save();
		mInstanceState.toBundle(outState);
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
		// Ignored while text is set by code (bDataSetting). The item takes the values at once,
		// so the list row shows the new total (two-pane: the list holds the same item).
		if (!bDataSetting && mItem!=null) {
			bModified = true;
			setItemValues();
			if (mListenerCallbacks != null) {
				mListenerCallbacks.onItemDetailsModified(true);
			}
		}
	}

	/**
	 * Implemented by the host to hear about edits, so it can refresh the list row.
	 */
	public interface Callbacks {
		void onItemDetailsModified(boolean modified);
	}
}
