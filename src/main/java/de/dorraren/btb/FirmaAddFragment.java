package de.dorraren.btb;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.dorraren.btb.helper.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists the firms of the project (Projektbeteiligte) that are not yet in the
 * report. The checked firms are reported through Callbacks when the add button is tapped.
 */
public class FirmaAddFragment extends Fragment implements View.OnClickListener {
    public interface Callbacks {
        void addProjektFirmen(List<AvaFirmenListe.AvaFirmaItem> avaFirmaItems);
    }

    /**
     * No-op listener, so mCallbacks is never null.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void addProjektFirmen(List<AvaFirmenListe.AvaFirmaItem> avaFirmaItems) {
        }
    };
    private ImageView imageViewExpand;
    private LinearLayout linearLayoutDataPanelAdd;
    private ListView listViewFirmen;

    private BTBInstanceState mInstanceState=new BTBInstanceState();
    private Callbacks mCallbacks = sDummyCallbacks;
    private List<AvaFirmenListe.AvaFirmaItem> mListFirmen = new ArrayList<>();

    // Konstruktor
    public FirmaAddFragment() {
    }

    // Methode zum Setzen des Listeners für die Rückmeldung über hinzugefügte Firmen
    public void setCallbacksListener(Object CallbacksListener) {
        // Objects that do not implement Callbacks are ignored and the current listener stays in
        // place.
        if (CallbacksListener instanceof FirmaAddFragment.Callbacks){
            mCallbacks = (FirmaAddFragment.Callbacks) CallbacksListener;
        }
    }

    // - - - - - - - - Activity Methoden - - - - - - - - - - - - - - - - - - - -

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved bundle takes precedence over the Activity's intent, so restored values win after
        // recreation.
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
        // View-Objekt des Fragments anlegen
        View rootView = inflater.inflate(R.layout.fragment_firma_add, container, false);
        // Header die Panel-Auf-/Zu-Klappen-Bilder zwei Controls anlegen
        imageViewExpand = (ImageView)rootView.findViewById(R.id.firma_add_header_expand);
        linearLayoutDataPanelAdd = (LinearLayout)rootView.findViewById(R.id.firma_add_data_panel);
        // Liste der Firmen mit Mehrfachauswahl
        listViewFirmen = (ListView)rootView.findViewById(R.id.firma_add_listview_firmen);
        listViewFirmen.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Klick-Events für das Auf-/Zuklappen-Bild und den Hinzufügen-Button anmelden
        imageViewExpand.setOnClickListener(this);
        rootView.findViewById(R.id.firma_add_button_add).setOnClickListener(this);
        loadFirmen();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mInstanceState.toBundle(outState);
    }

    // - - - - - - - - Clickevents - - - - - - - - - - - - - - - - - - - - - -

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.firma_add_header_expand) {
            ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelAdd, imageViewExpand);
            loadFirmen();
        }
        else if (v.getId() == R.id.firma_add_button_add) {
            // The checked rows index mListFirmen because that list backs the adapter.
            List<AvaFirmenListe.AvaFirmaItem> items = new ArrayList<>();
            SparseBooleanArray checked = listViewFirmen.getCheckedItemPositions();
            for (int i=0; i<mListFirmen.size(); i++) {
                if (checked.get(i)) {
                    items.add(mListFirmen.get(i));
                }
            }
            mCallbacks.addProjektFirmen(items);
            // The list has saved the report, so the added firms drop out of the offer.
            loadFirmen();
        }
    }

    // - - - - - - - - Eigene Funktionen - - - - - - - - - - - - - - - - - - - -

    // Methode zum Aufklappen des Panels zur Auswahl der Firmen,
    // falls es noch nicht aufgeklappt ist. Der Parameter wird nicht ausgewertet.
    public void Expand(boolean bAlwaysShow) {
        // The helper toggles, so this check keeps an already open panel from being closed.
        if (!ViewHelper.ViewExpanded(linearLayoutDataPanelAdd)) {
            ViewHelper.ExpandLinearLayoutPanel(linearLayoutDataPanelAdd, imageViewExpand);
        }
        loadFirmen();
    }

    // Liest den gespeicherten Tagesbericht neu und bietet die Firmen des Projektes an,
    // die dort noch nicht eingetragen sind.
    private void loadFirmen() {
        TBFirmenListe tbFirmenListe = new TBFirmenListe(mInstanceState.getFolderProjekt(), mInstanceState.getTBGuid());
        tbFirmenListe.load();
        List<String> texte = new ArrayList<>();
        mListFirmen.clear();
        for (AvaFirmenListe.AvaFirmaItem firma : tbFirmenListe.getAvaFirmenListe().ITEMS) {
            if (!tbFirmenListe.ITEM_MAP.containsKey(firma.getId())) {
                mListFirmen.add(firma);
                texte.add(firma.getKurzBez() + " - " + firma.getSparte());
            }
        }
        // A new adapter also clears the checked rows.
        listViewFirmen.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, texte));
    }
}
