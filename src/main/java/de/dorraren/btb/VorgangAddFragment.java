/*
 * Lets the user pick one BZP entry in a spinner and shows the BZP-Vorgang items of that entry in a
 * list, where each row has an image that adds the row's item. onCreate fills mInstanceState from
 * the saved bundle or the activity intent, and onCreateView uses its project folder to load the
 * BZP entries into the spinner. A spinner selection runs onItemSelected, which loads that entry's
 * items and replaces the list adapter. A tap on a row's add image goes from the adapter to
 * addBzpVorgangToVorgangListe and on to the listener given to setCallbacksListener, so that
 * listener must be set before users tap.
 */
package de.dorraren.btb;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dorraren.btb.helper.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class VorgangAddFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    public interface Callbacks {
        void addBzpVorgang(AvaBZPVorgangListe.AvaBZPVorgangItem itemAvaBZPVorgang);
    }

    /**
     * Default listener that does nothing, so mCallbacks is never null and taps made before a
     * listener is registered are dropped.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void addBzpVorgang(AvaBZPVorgangListe.AvaBZPVorgangItem itemAvaBZPVorgang) {
        }
    };
    private ImageView imageViewExpand;
    private LinearLayout linearLayoutDataPanelAdd;
    private Spinner spinnerZeitplaene;
    private View rootView;
    private ListView listViewBzpVorgaenge;

    /**
     * Filled in onCreate, so it must run before onCreateView and onItemSelected, which read the
     * project folder and project number from it.
     */
    private BTBInstanceState mInstanceState=new BTBInstanceState();
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Backs the spinner adapter in the same order, so onItemSelected can index it with the spinner
     * position.
     */
    private List<SpinnerBZPItem> mListSpinnerBZPItem;
    private BZPVorgangListAdapter mListAdapterBZPVorgaenge;
    private boolean bDataSetting=false;

    // Hilfsklasse zur Spinneranzeige als DropDown-Box für die Bauzeitenpläne
    private static class SpinnerBZPItem {
        private AvaBZPListe.AvaBZPItem mBZPItem = null;
        public SpinnerBZPItem(AvaBZPListe.AvaBZPItem itemBZP) {
            mBZPItem = itemBZP;
        }
        @Override
        public String toString() {
            // ArrayAdapter shows toString as the row text, so an entry without a BZP item shows
            // the placeholder instead of a name.
            if (mBZPItem == null) {
                return "- . -";
            } else {
                return mBZPItem.getBezeichnung();
            }
        }
        public AvaBZPListe.AvaBZPItem getBZPItem() {
            return mBZPItem;
        }
    }

    // AdapterView für die Bauzeitenpläne
    private static class BZPListAdapter extends ArrayAdapter<SpinnerBZPItem> {

        private VorgangAddFragment mFragmentAddVorgang = null;

        public BZPListAdapter(VorgangAddFragment fragmentAddVorgang, int layoutResourceId, List<SpinnerBZPItem> itemsBZP) {
            // getActivity is the adapter's context, so the adapter can only be built while the
            // fragment is attached, as it is in onCreateView.
            super(fragmentAddVorgang.getActivity(), layoutResourceId, itemsBZP);
            mFragmentAddVorgang = fragmentAddVorgang;
            // The open drop-down uses its own row layout; the closed spinner uses
            // layoutResourceId.
            this.setDropDownViewResource(R.layout.spinner_item_dropdown);
        }
    }

    // AdapterView für die Vorgänge des Bauzeitenplanes
    private static class BZPVorgangListAdapter extends ArrayAdapter<AvaBZPVorgangListe.AvaBZPVorgangItem> implements View.OnClickListener {

        private VorgangAddFragment mFragmentAddVorgang = null;

        public BZPVorgangListAdapter(VorgangAddFragment fragmentAddVorgang, int layoutResourceId, List<AvaBZPVorgangListe.AvaBZPVorgangItem> itemsBzpVorgaenge) {
            super(fragmentAddVorgang.getActivity(), layoutResourceId, itemsBzpVorgaenge);
            mFragmentAddVorgang = fragmentAddVorgang;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AvaBZPVorgangListe.AvaBZPVorgangItem itemBzpVorgang = getItem(position);
            VorgangBZPListItemView itemView=null;

            // The cast holds only because every row this adapter hands out is a
            // VorgangBZPListItemView built below.
            if(convertView!=null)
                itemView=(VorgangBZPListItemView)convertView;
            else
                itemView=new VorgangBZPListItemView(this.getContext());

            ImageView image=(ImageView)itemView.findViewById(R.id.listItem_bzp_vorgang_image_add);
            // The tag carries the row's item to the shared onClick, and it is set on every bind so
            // a recycled row never reports the item it showed before.
            image.setTag(itemBzpVorgang);
            image.setOnClickListener(this);

            itemView.SetBzpVorgangItem(itemBzpVorgang);

            return itemView;
        }

        @Override
        public void onClick(View v) {
            // Images without a tagged item, or an adapter without a fragment, do nothing.
            AvaBZPVorgangListe.AvaBZPVorgangItem vorgangItem = (AvaBZPVorgangListe.AvaBZPVorgangItem)v.getTag();
            if (mFragmentAddVorgang != null && vorgangItem != null)
                mFragmentAddVorgang.addBzpVorgangToVorgangListe(vorgangItem);
        }
    }

    // - - - - - - -Ende der Hilfsklassen für die Anzeige in den Spinner und die Liste- - - - - -

    // Konstruktor
    public VorgangAddFragment() {
    }

    // Methode zum Setzen des Listeners für die Rückmeldung über hinzugefügte Vorgänge
    public void setCallbacksListener(Object CallbacksListener) {
        // A null or non-Callbacks argument is ignored and the current listener, at first the
        // dummy, stays in place.
        if (CallbacksListener instanceof VorgangAddFragment.Callbacks){
            mCallbacks = (VorgangAddFragment.Callbacks) CallbacksListener;
        }
    }

    // - - - - - - - - Activity Methoden - - - - - - - - - - - - - - - - - - - -

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved bundle takes precedence over the activity intent, so after recreation the intent
        // is not read again.
        mInstanceState.Init();
        if(savedInstanceState!=null){
            mInstanceState.fromBundle(savedInstanceState);
        }
        else{
            mInstanceState.fromIntent(getActivity().getIntent());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The earlier flag value is kept locally and put back at the end, instead of resetting the
        // flag to false.
        boolean bDataSetting=this.bDataSetting;
        this.bDataSetting=true;
        // View-Objekt des Fragments anlegen
        rootView = inflater.inflate(R.layout.fragment_vorgang_add, container, false);
        // Liste der BZP anlegen für Anzeige des Bauzeitenplanes, für den Vorgänge hinzugefügt werden können
        AvaBZPListe listeBZP = new AvaBZPListe(mInstanceState.getFolderProjekt());
        listeBZP.load();
        mListSpinnerBZPItem = new ArrayList<SpinnerBZPItem>();
        // Stays -1 if the list is empty and becomes 0 as soon as there is one entry; with three
        // BZP entries the spinner starts on the first.
        int iSelect=-1;
        for (int i=0; i<listeBZP.ITEMS.size(); i++) {
            mListSpinnerBZPItem.add(new SpinnerBZPItem(listeBZP.ITEMS.get(i)));
            iSelect = 0;
        }
        // Header- (Überschrift) einblenden und Projektnummer setzen
        TextView textViewHeader = (TextView)rootView.findViewById(R.id.vorgang_add_header_Bezeichnung);
        if (textViewHeader != null) {
            // Replaces the #prjnr# marker in the layout's header text, so a text "Projekt #prjnr#"
            // with project number 4711 becomes "Projekt 4711".
            textViewHeader.setText(textViewHeader.getText().toString().replaceAll("#prjnr#", mInstanceState.getProjektNr()));
        }
        // Header die Panel-Auf-/Zu-Klappen-Bilder zwei Controls anlegen
        imageViewExpand = (ImageView)rootView.findViewById(R.id.vorgang_detail_add_header_expand);
        linearLayoutDataPanelAdd = (LinearLayout)rootView.findViewById(R.id.vorgang_add_data_panel);
        // Combobox zur Auswahl des Bauzeitenplanes und Listeview zur Anzeige der Vorgänge
        // des Bauzeitenplanes dem Layout hinzufügen
        spinnerZeitplaene = (Spinner)rootView.findViewById(R.id.vorgang_add_spinner_zeitplaene);
        BZPListAdapter sBZPAdapter = new BZPListAdapter(this, R.layout.spinner_item_textview, mListSpinnerBZPItem);
        spinnerZeitplaene.setAdapter(sBZPAdapter);
        // The spinner reports this initial selection through onItemSelected once it is laid out,
        // which loads the list for the first entry.
        spinnerZeitplaene.setSelection(iSelect);
        spinnerZeitplaene.setOnItemSelectedListener(this);
        // Must be set during view creation because onItemSelected only swaps this list's adapter.
        listViewBzpVorgaenge = (ListView)rootView.findViewById(R.id.vorgang_add_listview_bzp_vorgaenge);
        // Klick-Event für das Auf-/Zuklappen-Bild im Header anmelden
        imageViewExpand.setOnClickListener(this);
        this.bDataSetting=bDataSetting;
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the same state from the bundle after recreation.
        mInstanceState.toBundle(outState);
    }

    // - - - - - - - - Clickevents - - - - - - - - - - - - - - - - - - - - - -

    @Override
    public void onClick(View v) {
        // Only the header image is registered with this listener; it toggles the data panel.
        if (v.getId() == R.id.vorgang_detail_add_header_expand) {
            ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelAdd, imageViewExpand);
        }
    }

    // - - - - - - - - Eigene Funktionen - - - - - - - - - - - - - - - - - - - -

    // Methode zum Aufklappen des Panels zur Auswahl eines Bauzeitenplan-Vorgangs,
    // falls es noch nicht aufgeklappt ist. Der Parameter wird nicht ausgewertet.
    public void Expand(boolean bAlwaysShow) {
        // The check leaves an already open panel as it is, so this method only ever opens the
        // panel.
        if (!ViewHelper.ViewExpanded(linearLayoutDataPanelAdd)) {
            ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelAdd, imageViewExpand);
        }
    }

    // Methode zum Hinzufügen des AvaBZPVorgang zur Liste in der aufrufendenen Activity bzw. im Parent-Fragment
    // Zum Hinzufügen eines gewählten Vorganges wird eine Rückmeldung an den registrierten Listener geschickt
    public void addBzpVorgangToVorgangListe(AvaBZPVorgangListe.AvaBZPVorgangItem itemAvaBZPVorgang) {
        // Without a registered listener this goes to the dummy and nothing happens.
        mCallbacks.addBzpVorgang(itemAvaBZPVorgang);
    }

    // - - - - - - - - Eventhandler - - - - - - - - - - - - - - - - - - - - -

    // Event bei Auswahl eines Bauzeitenplanes, um die dazugehörigen Vorgänge zu laden
    // und anzuzeigen
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0) {
            // The selected position maps one to one onto the spinner list built in onCreateView.
            String idBZP = mListSpinnerBZPItem.get(position).getBZPItem().getId();
            AvaBZPVorgangListe listeBzpVorgaenge = new AvaBZPVorgangListe(mInstanceState.getFolderProjekt(), idBZP);
            listeBzpVorgaenge.load();
            // A new adapter on every selection discards the previous schedule's rows; the row
            // layout id is passed, but getView builds its own row views.
            mListAdapterBZPVorgaenge = new VorgangAddFragment.BZPVorgangListAdapter(this, android.R.layout.simple_list_item_activated_1, listeBzpVorgaenge.ITEMS);
            listViewBzpVorgaenge.setAdapter(mListAdapterBZPVorgaenge);
        }
    }

    /**
     * Nothing is cleared, so the list keeps showing the last loaded items.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
