/*
 * Shows and edits one daily report held as a TBDetails object: a name, a date, from and to times,
 * and five weather fields, with collapsible panels for the name and weather sections. onCreate
 * builds mInstanceState from the fragment arguments and loads the report once; onCreateView then
 * fills the views and attaches the watchers. The bDataSetting and bModified flags decide which
 * text changes count as edits. Edits stay in the views until Save copies them into the report and
 * persists it, which happens when state is saved and before an upload through TBUploader. A
 * weather button, shown only for today's report, asks WeatherApi for current weather by device
 * location or by project address, and the asynchronous onWheatherRequested callback lets the user
 * confirm before any field is overwritten.
 */
package de.dorraren.btb;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.InstantAutoCompleteTextView;
import de.dorraren.btb.helper.LocationHelper;
import de.dorraren.btb.helper.NetworkHelper;
import de.dorraren.btb.helper.NumericHelper;
import de.dorraren.btb.helper.ViewHelper;
import de.dorraren.btb.helper.WeatherApi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A fragment representing a single tagesbericht detail screen.
 */
public class TagesberichtDetailFragment extends Fragment implements
		WeatherApi.Callbacks, TextWatcher, View.OnClickListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Hook for the host, notified with the report each time the name field changes and each time
     * Save writes a modified report.
     */
    public interface Callbacks {
        void onTBModified(TBDetails Details);
    }
    /**
     * No-op listener used whenever no real listener is set, so calls through mCallbacksListener
     * never meet null.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onTBModified(TBDetails Details) {
        }
    };
    private Callbacks mCallbacksListener = sDummyCallbacks;

    /**
     * The report being edited; it is loaded once in onCreate and kept for as long as this fragment
     * instance lives, including when the view is re-created.
     */
    private TBDetails tbDetails;
    /**
     * Created by the first upload; until then onActivityResult and onResume skip it.
     */
    private TBUploader mTBUploader;

	/**
	 * True while code fills views itself; the text watchers ignore changes then, so filling the
	 * views does not count as an edit.
	 */
	private boolean bDataSetting = false;
    /**
     * Set by user edits, time picks and accepted weather downloads; Save writes the report only
     * when this is true and clears it afterwards.
     */
    private boolean bModified = false;

    private ImageView imageViewExpandBezeichnung;
    private ImageView imageViewExpandWetter;
    private LinearLayout linearLayoutDataPanelBezeichnung;
    private LinearLayout linearLayoutDataPanelWetter;

    private InstantAutoCompleteTextView autoCompleteTextViewBez;

    private ImageView imageViewTBUpload;
    private ImageView imageViewUhrzeitVon;
    private ImageView imageViewUhrzeitBis;
    private TextView textViewTBDatum;
    private TextView textViewUhrzeitVon;
    private TextView textViewUhrzeitBis;
    /**
     * The time text view that the open time picker writes to; setTagesberichtZeit sets it and
     * onTimeSet reads it.
     */
    private TextView textViewDestZeit;

    private InstantAutoCompleteTextView autoCompleteTextViewWetterSonneWolken;
    private ImageView imageViewWetterDownload;
    private TextView textViewWetterDownload;
    private InstantAutoCompleteTextView autoCompleteTextViewWetterNiederschlag;
    private InstantAutoCompleteTextView autoCompleteTextViewWetterWind;
    private InstantAutoCompleteTextView autoCompleteTextViewWetterTemperatur;
    private InstantAutoCompleteTextView autoCompleteTextViewWetterLuftfeuchtigkeit;

    /**
     * Created on the first weather download and reused, because it also holds the last result that
     * onWheatherRequested and the confirm button read.
     */
    private WeatherApi mWeatherApi;

    private BTBInstanceState mInstanceState = new BTBInstanceState();

    /**
     * A null argument resets to the no-op listener; a non-null object that does not implement
     * Callbacks is ignored, which leaves the previous listener in place.
     */
    public void setCallbacksListener(Object CallbacksListener)
    {
        if(null!=CallbacksListener)
        {
            if(CallbacksListener instanceof Callbacks) {
                mCallbacksListener = (Callbacks) CallbacksListener;
            }
        }
        else
        {
            mCallbacksListener = sDummyCallbacks;
        }
    }

    /**
     * Returns the live object, so changes the caller makes affect what onSaveInstanceState writes.
     */
    public BTBInstanceState getInstanceState()
    {
        return mInstanceState;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Resets the state and then fills it from the arguments, which supply the project folder
        // and report id used to load the report below.
        mInstanceState.Init();
        Bundle Arguments = getArguments();
		if (Arguments != null) {
            mInstanceState.fromBundle(Arguments);
		}
        if(null==tbDetails)
        {
            tbDetails = new TBDetails(mInstanceState.getFolderProjekt(), mInstanceState.getTBGuid());
            tbDetails.Load();
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Saves the previous flag and restores it at the end, so a caller that had already set the
		// flag keeps it set.
		boolean bCurrentDataSetting = bDataSetting;
		boolean bWetterDownload = true;
		bDataSetting = true;

		View RootView = inflater.inflate(R.layout.fragment_tagesbericht_detail, container, false);

        String[] sAutoCompleteItemsBez = getResources().getStringArray(R.array.tagesbericht_bez_items);

        String[] sAutoCompleteItemsWetterSonneWolken = getResources().getStringArray(R.array.tagesbericht_wetter_sonne_wolken_items);

        String[] sAutoCompleteItemsWetterNiederschlag = getResources().getStringArray(R.array.tagesbericht_wetter_niederschlag_items);

        String[] sAutoCompleteItemsWetterWind = getResources().getStringArray(R.array.tagesbericht_wetter_wind_items);

        // Temperature suggestions run from 45 down to -45, 91 entries, so the dropdown lists warm
        // values first.
        List<String> AutoCompleteItemsWetterTemperatur = new ArrayList<String>();
        for(int i = 45; i>=-45 ; i--)
        {
            AutoCompleteItemsWetterTemperatur.add(NumericHelper.IntToString(i));
        }

        // Humidity suggestions run from 100 down to 0, 101 entries.
        List<String> AutoCompleteItemsWetterLuftfeuchtigkeit = new ArrayList<String>();
        for(int i = 100; i>=0 ; i--)
        {
            AutoCompleteItemsWetterLuftfeuchtigkeit.add(NumericHelper.IntToString(i));
        }

		// Every view lookup, adapter and listener below depends on the inflated layout; with a
		// null root nothing is wired and null is returned.
		if (RootView != null) {
			imageViewExpandBezeichnung = (ImageView)RootView.findViewById(R.id.tagesbericht_detail_header_bezeichnung_expand);
			linearLayoutDataPanelBezeichnung = (LinearLayout)RootView.findViewById(R.id.tagesbericht_detail_data_panel_bezeichnung);

            autoCompleteTextViewBez = (InstantAutoCompleteTextView) RootView.findViewById(R.id.tagesbericht_detail_ac_textview_bezeichnung);
			ArrayAdapter<String> autoCompleteTextViewBezAdapter = new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_text_item_dropdown, sAutoCompleteItemsBez);
            autoCompleteTextViewBez.setAdapter(autoCompleteTextViewBezAdapter);

            imageViewTBUpload = (ImageView)RootView.findViewById(R.id.tagesbericht_detail_cloud_upload);
            imageViewUhrzeitVon = (ImageView)RootView.findViewById(R.id.tagesbericht_detail_imageview_zeit_von);
            imageViewUhrzeitBis = (ImageView)RootView.findViewById(R.id.tagesbericht_detail_imageview_zeit_bis);
            textViewUhrzeitVon = (TextView)RootView.findViewById(R.id.tagesbericht_detail_zeit_von);
            textViewUhrzeitBis = (TextView)RootView.findViewById(R.id.tagesbericht_detail_zeit_bis);
            textViewTBDatum = (TextView)RootView.findViewById(R.id.tagesbericht_detail_datum);

            imageViewExpandWetter = (ImageView)RootView.findViewById(R.id.tagesbericht_detail_header_wetter_expand);
            linearLayoutDataPanelWetter = (LinearLayout)RootView.findViewById(R.id.tagesbericht_detail_data_panel_wetter);

            autoCompleteTextViewWetterSonneWolken = (InstantAutoCompleteTextView) RootView.findViewById(R.id.tagesbericht_detail_ac_textview_wetter_sonne_wolken);
            ArrayAdapter<String> autoCompleteTextViewWetterSonneWolkenAdapter = new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_text_item_dropdown, sAutoCompleteItemsWetterSonneWolken);
            autoCompleteTextViewWetterSonneWolken.setAdapter(autoCompleteTextViewWetterSonneWolkenAdapter);
            imageViewWetterDownload = (ImageView)RootView.findViewById(R.id.tagesbericht_detail_imageview_wetter_download);
            textViewWetterDownload = (TextView)RootView.findViewById(R.id.tagesbericht_detail_textview_wetter_download);

            autoCompleteTextViewWetterNiederschlag = (InstantAutoCompleteTextView) RootView.findViewById(R.id.tagesbericht_detail_ac_textview_wetter_niederschlag);
            ArrayAdapter<String> autoCompleteTextViewWetterNiederschlagAdapter = new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_text_item_dropdown, sAutoCompleteItemsWetterNiederschlag);
            autoCompleteTextViewWetterNiederschlag.setAdapter(autoCompleteTextViewWetterNiederschlagAdapter);

            autoCompleteTextViewWetterWind = (InstantAutoCompleteTextView) RootView.findViewById(R.id.tagesbericht_detail_ac_textview_wetter_wind);
            ArrayAdapter<String> autoCompleteTextViewWetterWindAdapter = new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_text_item_dropdown, sAutoCompleteItemsWetterWind);
            autoCompleteTextViewWetterWind.setAdapter(autoCompleteTextViewWetterWindAdapter);

            autoCompleteTextViewWetterTemperatur = (InstantAutoCompleteTextView) RootView.findViewById(R.id.tagesbericht_detail_ac_textview_wetter_temperatur);
            ArrayAdapter<String> autoCompleteTextViewWetterTemperaturAdapter = new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_text_item_dropdown, AutoCompleteItemsWetterTemperatur);
            autoCompleteTextViewWetterTemperatur.setAdapter(autoCompleteTextViewWetterTemperaturAdapter);

            autoCompleteTextViewWetterLuftfeuchtigkeit = (InstantAutoCompleteTextView) RootView.findViewById(R.id.tagesbericht_detail_ac_textview_wetter_luftfeuchtigkeit);
            ArrayAdapter<String> autoCompleteTextViewWetterLuftfeuchtigkeitAdapter = new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_text_item_dropdown, AutoCompleteItemsWetterLuftfeuchtigkeit);
            autoCompleteTextViewWetterLuftfeuchtigkeit.setAdapter(autoCompleteTextViewWetterLuftfeuchtigkeitAdapter);

			// Views are filled before any watcher is attached below, so these setText calls never
			// mark the report modified.
			if(null!=tbDetails) {
                autoCompleteTextViewBez.setText(tbDetails.getTBBezeichnung());
                textViewTBDatum.setText(DateHelper.DateToString(getActivity(), tbDetails.getTBDate()));
                textViewUhrzeitVon.setText(DateHelper.TimeToStringHourMinutes(tbDetails.getTBZeitVon()));
                textViewUhrzeitBis.setText(DateHelper.TimeToStringHourMinutes(tbDetails.getTBZeitBis()));
                autoCompleteTextViewWetterSonneWolken.setText(tbDetails.getWetterSonneWolken());
                autoCompleteTextViewWetterNiederschlag.setText(tbDetails.getWetterNiederschlag());
                autoCompleteTextViewWetterWind.setText(tbDetails.getWetterWind());
                autoCompleteTextViewWetterTemperatur.setText(tbDetails.getWetterTemperatur());
                autoCompleteTextViewWetterLuftfeuchtigkeit.setText(tbDetails.getWetterLuftfeuchtigkeit());
                // weather download is only offered for today's report
                if(DateHelper.CompareDates(DateHelper.getDateToDay(), tbDetails.getTBDate()) == 0 )
                {
                    bWetterDownload = true;
                }
                else
                {
                    bWetterDownload = false;
                }
			}
			else
			{
                // Without a report there is no date to compare, so the download button stays
                // hidden.
                bWetterDownload = false;
			}
            imageViewTBUpload.setOnClickListener(this);
            // INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift
            // between today's and older reports.
            if(bWetterDownload)
            {
                imageViewWetterDownload.setVisibility(View.VISIBLE);
                textViewWetterDownload.setVisibility(View.VISIBLE);
            }
            else
            {
                imageViewWetterDownload.setVisibility(View.INVISIBLE);
                textViewWetterDownload.setVisibility(View.INVISIBLE);
            }

            imageViewExpandBezeichnung.setOnClickListener(this);
            imageViewUhrzeitVon.setOnClickListener(this);
            imageViewUhrzeitBis.setOnClickListener(this);
            imageViewExpandWetter.setOnClickListener(this);

            // The name watcher differs from the shared one: it pushes the name into the report at
            // once and notifies the listener on every change, while the other fields only set
            // bModified.
            TextWatcher onTextChangeBezeichnung = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!bDataSetting) {
                        if (null != mCallbacksListener) {
                            if (null != tbDetails) {
                                setModified(true);
                                tbDetails.setTBBezeichnung(autoCompleteTextViewBez.getText().toString());
                                mCallbacksListener.onTBModified(tbDetails);
                            }
                        }
                    }
                }
            };
            autoCompleteTextViewBez.addTextChangedListener(onTextChangeBezeichnung);
            // The five weather fields share this fragment's onTextChanged, which only flags the
            // report as modified.
            autoCompleteTextViewWetterSonneWolken.addTextChangedListener(this);
            imageViewWetterDownload.setOnClickListener(this);
            autoCompleteTextViewWetterNiederschlag.addTextChangedListener(this);
            autoCompleteTextViewWetterWind.addTextChangedListener(this);
            autoCompleteTextViewWetterTemperatur.addTextChangedListener(this);
            autoCompleteTextViewWetterLuftfeuchtigkeit.addTextChangedListener(this);

            autoCompleteTextViewBez.setImeOptions(EditorInfo.IME_ACTION_DONE);
            autoCompleteTextViewWetterSonneWolken.setImeOptions(EditorInfo.IME_ACTION_DONE);
            autoCompleteTextViewWetterNiederschlag.setImeOptions(EditorInfo.IME_ACTION_DONE);
            autoCompleteTextViewWetterWind.setImeOptions(EditorInfo.IME_ACTION_DONE);
            autoCompleteTextViewWetterTemperatur.setImeOptions(EditorInfo.IME_ACTION_DONE);
            autoCompleteTextViewWetterLuftfeuchtigkeit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

		// Restores the flag the caller had before this method.
		bDataSetting = bCurrentDataSetting;
		return RootView;
	}

    @Override
    public void onSaveInstanceState(Bundle OutState) {
        super.onSaveInstanceState(OutState);
        // Save runs before the bundle is written, so pending edits reach the stored report
        // whenever the system saves state, for example on rotation.
        Save();
        mInstanceState.toBundle(OutState);
    }

    /**
     * Copies every view value back into the report, parsing the two times from their text with
     * DateHelper.TimeFromString, then notifies the listener and persists the report, in that
     * order.
     */
    public void Save() {
        if (null != tbDetails)
        {
            if(bModified)
            {
                tbDetails.setTBBezeichnung(autoCompleteTextViewBez.getText().toString());
                tbDetails.setTBZeitVon(DateHelper.TimeFromString(textViewUhrzeitVon.getText().toString()));
                tbDetails.setTBZeitBis(DateHelper.TimeFromString(textViewUhrzeitBis.getText().toString()));
                tbDetails.setWetterSonneWolken(autoCompleteTextViewWetterSonneWolken.getText().toString());
                tbDetails.setWetterNiederschlag(autoCompleteTextViewWetterNiederschlag.getText().toString());
                tbDetails.setWetterWind(autoCompleteTextViewWetterWind.getText().toString());
                tbDetails.setWetterTemperatur(autoCompleteTextViewWetterTemperatur.getText().toString());
                tbDetails.setWetterLuftfeuchtigkeit(autoCompleteTextViewWetterLuftfeuchtigkeit.getText().toString());
                mCallbacksListener.onTBModified(tbDetails);
                tbDetails.Save();
            }
        }
        // Cleared in both cases, so a later call writes nothing until the next edit.
        bModified = false;
    }

    public boolean getModified()
    {
        return bModified;
    }

    /**
     * Lets the host mark or clear pending edits; clearing the flag makes the next Save skip
     * writing.
     */
    public void setModified(boolean Modified)
    {
        bModified = Modified;
    }

	@Override
	public void onClick(View v) {
		// Dispatches by view id; onCreateView registers this handler for six views: upload, the
		// two time icons, the two expand headers and weather download.
		int vId = v.getId();
		if (vId == R.id.tagesbericht_detail_header_bezeichnung_expand) {
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelBezeichnung, imageViewExpandBezeichnung);
		}
        else if (vId == R.id.tagesbericht_detail_imageview_zeit_von) {
            setTagesberichtZeit(textViewUhrzeitVon, getResources().getString(R.string.tagesbericht_select_zeit_von));
        }
        else if (vId == R.id.tagesbericht_detail_imageview_zeit_bis) {
            setTagesberichtZeit(textViewUhrzeitBis, getResources().getString(R.string.tagesbericht_select_zeit_bis));
        }
        else if(vId == R.id.tagesbericht_detail_header_wetter_expand) {
			ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelWetter, imageViewExpandWetter);
        }
        else if(vId == R.id.tagesbericht_detail_imageview_wetter_download) {
            downloadWetter();
        }
        else if(vId == R.id.tagesbericht_detail_cloud_upload) {
            uploadTagesbericht();
        }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnDataIntent) {

        // The uploader sees the result first, and only a result it reports as unhandled goes to
        // the default handling.
        boolean handelled = false;
        if(null!=mTBUploader)
        {
            handelled = mTBUploader.setActivityResult(requestCode, resultCode, returnDataIntent);
        }
        if(!handelled)
        {
            super.onActivityResult(requestCode, resultCode, returnDataIntent);
        }
    }

    @Override
    public void onResume() {
        // Access is renewed on every resume, but only once an upload has created the uploader.
        if(null!=mTBUploader)
        {
            mTBUploader.InitAccess(getActivity());
        }

        super.onResume();
    }

    /**
     * Saves first so the upload carries the latest edits, then uploads the report's folder; the
     * uploader is created once and reused.
     */
    public void uploadTagesbericht()
    {
        String SubFolder;
        if(null!=tbDetails)
        {
            Save();
            if(null==mTBUploader)
            {
                mTBUploader = new TBUploader(getActivity(), this);
            }
            if(null!=mTBUploader )
            {
                SubFolder = tbDetails.getTBFolder();
                mTBUploader.uploadTagesbericht(SubFolder);
            }
        }
    }

	/**
	 * The picker opens at the current clock time, not at the field's time, in 24-hour mode; the
	 * target view is stored so onTimeSet knows which field to fill.
	 */
	private void setTagesberichtZeit(TextView destView, String Title)
	{
		textViewDestZeit = destView;
		Calendar c = Calendar.getInstance();
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
        TimePickerDialog tpd = new TimePickerDialog(getActivity(),this, mHour, mMinute, true);
        tpd.setTitle(Title);
        tpd.show();
	}

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        if((null!=textViewDestZeit) )
        {
            // Hour and minute are joined by a colon, and Save later parses this text back. The
            // time views have no watcher, so the flag is set here by hand, and the listener is not
            // notified until Save runs.
            textViewDestZeit.setText(NumericHelper.IntToString(hour, 2) + ":" + NumericHelper.IntToString(minute, 2));
            bModified = true;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Shared watcher for the five weather fields; changes made while bDataSetting is true are
        // not edits.
        if (!bDataSetting) {
            bModified = true;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    /**
     * Needs a network connection; without one, only an error dialog is shown.
     */
    private void downloadWetter() {
        if(NetworkHelper.IsConnected(getActivity()) )
        {
            // Placeholders that the project values replace; the coordinates are sent only when a
            // device location overwrote them below.
            double GPSBreite = 181;
            double GPSLaenge = 181;
            String KfzStaat = "";
            String AddressPLZ = "";
            String AddressOrt = "";

            if(null!=tbDetails)
            {
                AvaProjektListe.AvaProjektItem projektItem = tbDetails.getAvaProjektItem();
                if(null!=projektItem)
                {
                    KfzStaat = projektItem.getAdrresseKFZStaat();
                    AddressPLZ = projektItem.getAdrressePLZ();
                    AddressOrt = projektItem.getAdrresseOrt();
                    GPSBreite = projektItem.getGPSBreite();
                    GPSLaenge = projektItem.getGPSLaenge();
                }
            }

            // A location is tried only with permission granted and the setting enabled; both are
            // checked before any address default is applied.
            boolean bWetterByGPS = false;
            BTBSettings settings = new BTBSettings(getActivity());
            if(LocationHelper.getLocationPermission(getActivity()))
            {
                if(settings.getWheatherRequestByLocationRequest())
                {
                    bWetterByGPS = true;
                }
            }

            // Empty address parts get fixed defaults, so the address request always carries a
            // country and at least a postcode or a town; a postcode alone or a town alone is kept
            // as it is.
            if(KfzStaat.length()==0)
            {
                KfzStaat = "D";
            }
            if((AddressPLZ.length()==0) && (AddressOrt.length()==0))
            {
                AddressPLZ = "11011";
                AddressOrt = "Berlin";
            }
            // The GPS flag is reset and set again only when location services are on and a
            // location is returned; any failure falls back to the address request.
            if(bWetterByGPS)
            {
                bWetterByGPS = false;
                if(LocationHelper.locationServicesEnabled(getActivity()))
                {
                    Location location = LocationHelper.getLocation(getActivity());
                    if(null!=location)
                    {
                        GPSLaenge = location.getLongitude();
                        GPSBreite = location.getLatitude();
                        bWetterByGPS = true;
                    }
                }
            }

            // The fragment registers as the callback once; results arrive in onWheatherRequested.
            if(null==mWeatherApi)
            {
                mWeatherApi = new WeatherApi(getActivity());
                mWeatherApi.setCallbacksListener(this);
            }
            if(bWetterByGPS)
            {
                mWeatherApi.requestCurrentWeather(GPSLaenge, GPSBreite);
            }
            else
            {
                mWeatherApi.requestCurrentWeather(KfzStaat, AddressPLZ, AddressOrt);
            }
        }
        else
        {
            Resources res = getResources();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(res.getString(R.string.tb_wetter_dialag_error_titel));
            dialogBuilder.setMessage(res.getString(R.string.tb_wetter_dialag_error_message_no_internet_access));

            dialogBuilder.show();
        }
    }

    /**
     * A null or empty error message means success; any other message ends the method without a
     * dialog.
     */
    @Override
    public void onWheatherRequested(String errorMessage) {
        if((null==errorMessage) || (errorMessage.length()==0))
        {
            String cityName = mWeatherApi.getOrt();
            String coordLongy = mWeatherApi.getCoordLon();
            String coordLaty = mWeatherApi.getCoordLat();
            String landName = mWeatherApi.getCountry();
            String WeatherDate = DateHelper.DateToString(getActivity(), mWeatherApi.getWeatherDate());
            String WeatherTime = DateHelper.TimeToStringHourMinutes(mWeatherApi.getWeatherTime());

            String coordEW = "E";
            String coordNS = "N";
            String landShort = landName;

            // Signs become hemisphere letters: longitude "-3.7" becomes "3.7" with W, while
            // latitude "40.4" stays as it is with N.
            if(coordLongy.startsWith("-"))
            {
                coordLongy = coordLongy.substring(1);
                coordEW = "W";
            }
            if(coordLaty.startsWith("-"))
            {
                coordLaty = coordLaty.substring(1);
                coordNS = "S";
            }

            // Only "germany", in any letter case, is shortened to DE; other country names go into
            // the text unchanged.
            if(landName.length()>0)
            {
                if(landName.equalsIgnoreCase("germany"))
                {
                    landShort = "DE";
                }
            }

			Resources res = getResources();
            // Fills the placeholders of the confirmation text with place, country, coordinates and
            // the weather's date and time; each #...# marker is matched as a regular expression,
            // and the markers match literally.
            String ask = res.getString(R.string.tb_wetter_download_confirm_text).replaceAll("#ort#", cityName).replaceAll("#land#", landShort).
                    replaceAll("#lat#", coordLaty).replaceAll("#lon#", coordLongy).replaceAll("#NS#", coordNS).replaceAll("#EW#", coordEW).
                    replaceAll("#datum#", WeatherDate).replaceAll("#zeit#", WeatherTime);

            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
            dlg.setTitle(R.string.tb_wetter_download_confirm_title);
            dlg.setMessage(ask);

            // The fields are overwritten only after confirmation; setText fires the field
            // watchers, and bModified is set here as well so the next Save writes the values.
            DialogInterface.OnClickListener onClickok = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    autoCompleteTextViewWetterSonneWolken.setText(mWeatherApi.getClouds());
                    autoCompleteTextViewWetterNiederschlag.setText(mWeatherApi.getPrecipitation());
                    String Wind = mWeatherApi.getWind();
                    String WindDirection = mWeatherApi.getWindDirection();
                    // The direction is appended only when both parts are non-empty: wind "5 m/s"
                    // with "NW" gives "5 m/s, NW", and with an empty direction the wind stays "5
                    // m/s".
                    if((Wind.length()>0)&&(WindDirection.length()>0))
                    {
                        Wind += ", " + WindDirection;
                    }
                    autoCompleteTextViewWetterWind.setText(Wind);
                    autoCompleteTextViewWetterTemperatur.setText(mWeatherApi.getTemperatur());
                    autoCompleteTextViewWetterLuftfeuchtigkeit.setText(mWeatherApi.getHumidity());
                    bModified = true;
                }
            };
            dlg.setPositiveButton(R.string.tb_wetter_download_confirm_yes, onClickok);

            // Cancel only closes the dialog, leaving the fields as they were.
            DialogInterface.OnClickListener onClickCancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            dlg.setNegativeButton(R.string.tb_wetter_download_confirm_no, onClickCancel);

            dlg.show();
        }
    }

}
