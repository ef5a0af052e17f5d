package de.dorraren.btb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import de.dorraren.btb.AvaProjektListe.AvaProjektItem;
import de.dorraren.btb.BTBTagesberichtListe.BTBTagesberichtItem;
import de.dorraren.btb.DownLoadDateDialog.DateDialogListener;
import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.FileHelper;
import de.dorraren.btb.helper.NetworkHelper;
import de.dorraren.btb.helper.NumericHelper;

import java.util.Date;
import java.util.List;

/**
 * A list fragment representing a list of tagesberichte. List items are
 * given an 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the TagesberichtListFragment.Callbacks
 * interface.
 */
public class TagesberichtListFragment extends ListFragment
										implements ProjektChoiceFragment.Callbacks,
													CloudDrive.CloudDriveDownloadListener
{

    /**
     * Adapter für die Tagesberichte; bietet das Löschen eines Eintrags mit Rückfrage an.
     */
    private static class TagesberichtListAdapter extends ArrayAdapter<BTBTagesberichtItem>
                                                implements View.OnClickListener,
                                                            DialogInterface.OnClickListener
    {

        /**
         * Fragment that owns the list; delete requests are passed back to it.
         */
        private TagesberichtListFragment mListFragment;
        /**
         * Row index waiting for confirmation in the dialog, or -1 when no delete is pending.
         */
        private int mDeleteItemIndex;

        public TagesberichtListAdapter (TagesberichtListFragment listFragment,
                                        int layoutId,
                                        List<BTBTagesberichtItem> listTagesberichtItem)
        {
            super(listFragment.getActivity(), layoutId, listTagesberichtItem);
            mListFragment = listFragment;
            mDeleteItemIndex = -1;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            BTBTagesberichtItem btbTBListItem = getItem(position);
            TagesberichtListItemView itemView;

            // Recycled rows are always TagesberichtListItemView, since this adapter creates no
            // other row type; the layoutId passed to the constructor is not used for rows.
            if (convertView != null)
            {
                itemView = (TagesberichtListItemView)convertView;
            }
            else
            {
                itemView= new TagesberichtListItemView(getContext());
            }

            ImageView imageDelete = (ImageView)itemView.findViewById(R.id.listItem_tagesbericht_image_delete);
            TextView textDelete = (TextView)itemView.findViewById(R.id.listItem_tagesbericht_tv_delete);
            // The position travels in the tag so one shared click listener can tell which row's
            // icon was pressed.
            imageDelete.setTag(position);

            // This checks the size of the whole list, not the row, so with a single report no row
            // offers deleting; the listener is only attached to visible icons.
            if (mListFragment.btbTagesberichtListe.ITEMS.size() == 1)
            {
                imageDelete.setVisibility(View.INVISIBLE);    // Die letzte TB darf nicht gelöscht werden.
                textDelete.setVisibility(View.INVISIBLE);
            }
            else
            {
                imageDelete.setVisibility(View.VISIBLE);
                textDelete.setVisibility(View.VISIBLE);
                imageDelete.setOnClickListener(this);
            }

            itemView.setTagesberichtItem(btbTBListItem);

            return itemView;

        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {

            // The index is copied and cleared first so a repeated dialog callback cannot act on
            // the same row twice.
            int intDeleteItemIndex = mDeleteItemIndex;

            if (intDeleteItemIndex >= 0)
            {
                mDeleteItemIndex = -1;

                // The row is activated for both buttons, and reported in activate-on-click mode;
                // this also makes deleteItem see it as the activated row.
                mListFragment.setActivatedPosition(intDeleteItemIndex);
                mListFragment.activateOnItemClick();

                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    mListFragment.deleteItem(intDeleteItemIndex);
                }
            }
        }

        @Override
        public void onClick(View v)
        {

            // Position stored by getView; it is an index into ITEMS, which backs this adapter.
            mDeleteItemIndex = (Integer)v.getTag();

            if (mDeleteItemIndex >= 0)
            {
                BTBTagesberichtItem btbTBItem = mListFragment.btbTagesberichtListe.ITEMS.get(mDeleteItemIndex);

                // The placeholders #bez# and #tbdate# in the string resource receive the label and
                // the formatted date.
                String strMsg = mListFragment.getResources().getString(R.string.listitem_tagesbericht_delete_msgbox_message)
                        .replace("#bez#", btbTBItem.getBezeichnung())
                        .replaceAll("#tbdate#", DateHelper.DateToString(mListFragment.getActivity(), btbTBItem.getTBDate()));

                AlertDialog.Builder builder = new AlertDialog.Builder(mListFragment.getActivity());
                builder.setTitle(R.string.listitem_tagesbericht_delete_msgbox_title);
                // The adapter handles both buttons itself; the which argument tells them apart.
                builder.setPositiveButton(R.string.listitem_tagesbericht_delete_msgbox_OK, this);
                builder.setNegativeButton(R.string.listitem_tagesbericht_delete_msgbox_Cancel, this);
                builder.setMessage(strMsg);

                builder.show();

            }
        }

    }

    /**
     * Callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks
    {
        /**
         * Callback for when an item has been selected.
         *
         * @param btbTBList the result list
         * @param tbGuid    the guid of selected tb.
         * @param isByUser  true, if the call comes from a user action
         */
        public void onItemSelected(BTBTagesberichtListe btbTBList,
                                   String tbGuid,
                                   boolean isByUser);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks()
    {
        @Override
        public void onItemSelected(BTBTagesberichtListe btbTBList,
                                   String tbGuid,
                                   boolean isByUser)
        {
            // nothing to do
        }
    };

/* ************   Variables    ************ */

    /** Instanz der Tagesbericht List */
    private BTBTagesberichtListe btbTagesberichtListe;

    /** Der Adapter für die Tagesberiche */
    private TagesberichtListAdapter listAdapter;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Starts as the no-op and returns to it on detach; fireOnItemSelected compares against it to
     * skip reporting while detached.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    private BTBInstanceState mInstanceState;

    /** Wenn Activate on ItemClick TRUE, fire onItemSelected */

    private boolean mIsactivateOnItemClick;

    /** Connector and data transfare to CloudDrive */

    private CloudDrive mCloudDrive;

    /** Progressdialog for downloading */

    private ProgressDialog mProgressDialog;

/* ************   Properties    ************ */

    public BTBInstanceState getInstanceState() { return mInstanceState; }


    public TagesberichtListFragment()
    {
        super();

        // Created here so it exists before onCreate fills it from a bundle or the intent.
        mInstanceState = new BTBInstanceState();
        mIsactivateOnItemClick = false;
    }


/* ************   Public Methods    ************ */

    /**
     * On Create:
     * Intent oder Saved Instance State einlesen
     * Die Daten werden initialisiert.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A saved state takes precedence over the intent that started the activity.
        if (savedInstanceState != null)
        {
            mInstanceState.fromBundle(savedInstanceState);
        }
        else
        {
            Intent intent = getActivity().getIntent();
            mInstanceState.fromIntent(intent);
        }

        initData();
    }

    /**
     * Die Daten initiallisieren.
     * Die Liste der TB wird aus dem Projekt-Verzeichnis geladen und dem Adapter übergeben.
     */
    private void initData()
    {
        btbTagesberichtListe = null;
        listAdapter = null;

        btbTagesberichtListe = new BTBTagesberichtListe();
        // Each call builds a new list and adapter, so reloadData hands a new list object to later
        // callbacks.
        btbTagesberichtListe.Load(mInstanceState.getFolderProjekt());
        listAdapter = new TagesberichtListAdapter(this,
                                                android.R.layout.simple_list_item_activated_1,
                                                btbTagesberichtListe.ITEMS);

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

        ListView lvTB = getListView();

        if (lvTB != null)
        {
            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.list_item_divider_color));

            lvTB.setDivider(colorDrawable);
            lvTB.setDividerHeight(1);
            // Single choice mode is needed for setItemChecked to mark the activated row.
            lvTB.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lvTB.setSelector(R.drawable.listfragment_selector);
        }

        // Initial selection is the report with the stored guid, otherwise today's report,
        // otherwise the first row; a stored guid that is no longer in the list falls back to the
        // first row, not to today's.
        if (btbTagesberichtListe != null && btbTagesberichtListe.ITEMS.size() > 0)
        {
            int intTBListIndex = 0;
            BTBTagesberichtItem btbTodayTBListItem = btbTagesberichtListe.getTBFromToday(false);
            String strTBGuid = mInstanceState.getTBGuid();

            if (strTBGuid != null && strTBGuid.length() > 0)
            {
                BTBTagesberichtItem btbTBListItem = btbTagesberichtListe.ITEM_MAP.get(strTBGuid);

                if (btbTBListItem != null)
                {
                    intTBListIndex = btbTagesberichtListe.ITEMS.indexOf(btbTBListItem);
                }
            }
            else if (btbTodayTBListItem != null)
            {
                intTBListIndex = btbTagesberichtListe.ITEMS.indexOf(btbTodayTBListItem);
            }

            // This only marks the row; the selection is reported later through
            // setActivateOnItemClick or a user click.
            setActivatedPosition(intTBListIndex);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks))
        {
            // Thrown during attach so a missing interface fails at once rather than at the first
            // selection.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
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

        // Must run before the lookup below, which reads mActivatedPosition.
        setActivatedPosition(position);

        BTBTagesberichtItem btbTBListItem = btbTagesberichtListe.ITEMS.get(mActivatedPosition);
        String strTBGuid = btbTBListItem.getId();

        // Kept as a guid so the selection can be found again after a reload, independent of the
        // row index.
        mInstanceState.setTBGuid(strTBGuid);

        fireOnItemSelected(true);
    }

    /**
     * Meldet die Auswahl an die Activity. Als Parameter werden das btbTagesberichtListe-Objekt
     * und die id (TBGuid) des gewählten Tagesberichts übergeben.
     *
     * @param isbyUser ob der Benutzer die TB ausgewählt hat, oder nicht.
     */
    private void fireOnItemSelected(boolean isbyUser)
    {
        if (mCallbacks != sDummyCallbacks)
        {
            // An empty guid is sent when no row is activated, for example after the project was
            // cleared.
            String strTBGuid = "";

            if (mActivatedPosition != ListView.INVALID_POSITION)
            {
                strTBGuid = btbTagesberichtListe.ITEMS.get(mActivatedPosition).getId();
            }

            mCallbacks.onItemSelected(btbTagesberichtListe, strTBGuid, isbyUser);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {

        super.onSaveInstanceState(outState);

        // The guid is saved, not the index; without an activated row the guid stored earlier stays
        // in the state.
        if(mActivatedPosition != ListView.INVALID_POSITION)
        {
            BTBTagesberichtItem btbTBListItem = btbTagesberichtListe.ITEMS.get(mActivatedPosition);
            if (btbTBListItem != null)
            {
                mInstanceState.setTBGuid(btbTBListItem.getId());
            }
        }

        if (btbTagesberichtListe != null)
        {
            mInstanceState.toBundle(outState);
        }
    }

    /**
     *
     * @param intPosition  Die Position des zu löschenden TB-Items
     */
    private void deleteItem(int intPosition)
    {

        // Only the activated row needs a new selection, and only when it is the last row: with 5
        // reports, deleting index 4 activates index 3; with one report the result is -1 and the
        // selection is cleared. Deleting an earlier activated row keeps the index, so the
        // following report moves into it; onItemSelected is fired after the removal.
        if (intPosition == mActivatedPosition)
        {
            if (intPosition >= (btbTagesberichtListe.ITEMS.size() - 1))
            {
                int intNewPos = btbTagesberichtListe.ITEMS.size() - 2;

                if (intNewPos < 0)    // Nach dem Löschen ist keine TB mehr vorhanden.
                {
                    setActivatedPosition(ListView.INVALID_POSITION);
                }
                else    // Nehme die letzte TB
                {
                    setActivatedPosition(intNewPos);
                }
            }
        }

        // The item is taken from the adapter before removal; the adapter wraps the same ITEMS
        // list, so notifyChanges only has to refresh the view.
        BTBTagesberichtItem btbTBItem = listAdapter.getItem(intPosition);
        btbTagesberichtListe.DeleteBTBTagesberichtItem(btbTBItem);

        notifyChanges();

        // Fire onItemSelected
        activateOnItemClick();
    }

    /**
     * Erstellt einen neuen Tagesbericht, mit dem aktuellen Datum.
     * Bei Erfolg wird die Liste der Tagesberiche angepasst,
     * der neue TB als aktiv markiert und die Auswahl gemeldet.
     *
     */
    public void addTagesbericht()
    {

        if (btbTagesberichtListe != null)
        {
            BTBTagesberichtItem btbTBItem = btbTagesberichtListe.AddTBofToDay();

            // On a null result the list and the selection stay as they are.
            if (btbTBItem != null)
            {
                // The adapter is refreshed before the row is checked so the list view already
                // knows the new row.
                notifyChanges();
                int intTBItemIndex = btbTagesberichtListe.ITEMS.indexOf(btbTBItem);
                setActivatedPosition(intTBItemIndex);
                fireOnItemSelected(false);
            }
        }
    }

    /**
     * Setzt den Activate-on-click Modus. Ist er aktiv, wird die
     * aktuelle Auswahl sofort gemeldet.
     */
    public void setActivateOnItemClick(boolean isActivateOnItemClick)
    {
        mIsactivateOnItemClick = isActivateOnItemClick;
        // Enabling reports the current selection at once; disabling only stops later automatic
        // reports.
        activateOnItemClick();
    }

    /**
     * Setzt einen item activated.
     *
     * @param position
     *            Position des Items oder ListView.INVALID_POSITION zum Abwählen.
     */
    private void setActivatedPosition(int position)
    {
        // getListView needs the fragment's view to exist. Deselecting unchecks the previously
        // activated row, since INVALID_POSITION itself marks no row.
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

    private void activateOnItemClick()
    {
        if (mIsactivateOnItemClick == true)
        {
            fireOnItemSelected(false);
        }
    }

    /**
     * Callback-Methode
     * Wenn  eine Anderes Projekt vom Projekt-Browser
     * ausgewählt wurde, dann die Tagesberichtliste neu Laden.
     * Wenn kein Projekt übergeben wird, dann alle Daten des Projektes löschen,
     * das Default-Projekt wird auch geleert.
     *
     */
    @Override
    public void projektSelected(AvaProjektItem btbProjektItem)
    {
        // With no project, state and settings are reset; the undefined import date makes the next
        // download skip the date dialog.
        if (btbProjektItem == null)    // Die Projekt-Daten löschen.
        {
            mInstanceState.setFolderProjekt("");
            mInstanceState.setProjektNr("");
            mInstanceState.setTBGuid("");

            BTBSettings btbSettings = new BTBSettings(getActivity());
            btbSettings.setCurrentProjektFolder("");
            btbSettings.setLastImportDate(DateHelper.getDateUndef());
            btbSettings.setLastImportTime(DateHelper.getTimeUndef());
            btbSettings.save();

            // List and map are cleared together so guid lookups match the visible rows.
            btbTagesberichtListe.ITEMS.clear();
            btbTagesberichtListe.ITEM_MAP.clear();
            listAdapter.notifyDataSetChanged();
            setActivatedPosition(ListView.INVALID_POSITION);
            fireOnItemSelected(false);
        }
        else    // Die TB des Projektes näß der Auswahl laden.
        {
            FileHelper fileHelper = new FileHelper();
            String strAppRootDir = fileHelper.getAppRootDir(getActivity(), true).getPath();
            // The folder is named after the project id, e.g. id 17 gives <app root>/Projekt_17.
            String strProjektFolder = strAppRootDir + "/Projekt_" + btbProjektItem.getId();

            mInstanceState.setFolderProjekt(strProjektFolder);
            mInstanceState.setProjektNr(btbProjektItem.getNummer());

            BTBSettings btbSettings = new BTBSettings(getActivity());
            btbSettings.setCurrentProjektFolder(strProjektFolder);
            // Only the folder is saved; the last import date and time stay as they were.
            btbSettings.save();

            btbTagesberichtListe.ITEMS.clear();
            btbTagesberichtListe.ITEM_MAP.clear();
            btbTagesberichtListe.Load(mInstanceState.getFolderProjekt());
            listAdapter.notifyDataSetChanged();

            // With no reports in the new project nothing is activated or reported, and the
            // previous guid remains in the state.
            if (btbTagesberichtListe.ITEMS.size() > 0) // TB Vorhanden
            {
                setActivatedPosition(0);
                BTBTagesberichtItem btbTBListItem = btbTagesberichtListe.ITEMS.get(mActivatedPosition);
                String strTBGuid = btbTBListItem.getId();
                mInstanceState.setTBGuid(strTBGuid);
                fireOnItemSelected(false);
            }
        }
    }

    /**
     * Übernimmt die Daten eines gespeicherten Tagesberichts
     * in den passenden Eintrag der Liste.
     */
    public void updateTB(TBDetails tBDetails)
    {

        // Details for a report that is not in the list are ignored.
        if (btbTagesberichtListe != null)
        {
            if (btbTagesberichtListe.ITEM_MAP.containsKey(tBDetails.getTBGuid()))
            {
                BTBTagesberichtItem btbTBListItem = btbTagesberichtListe.ITEM_MAP.get(tBDetails.getTBGuid());
                if (btbTBListItem != null)
                {
                    btbTBListItem.setElementData(tBDetails.getRootElement());
                }
            }
        }
    }

    public void notifyChanges()
    {

        if (listAdapter != null)
        {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts die Methode für das herunterladen der Tagesberichte.
     */
    public void downloadTagesbericht()
    {
        // Without a connection only a message is shown; no download is started.
        if (NetworkHelper.IsConnected(getActivity()) == false)
        {
            Resources resources = getResources();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(resources.getString(R.string.tagesbericht_download_dialag_error_no_inet_titel));
            builder.setMessage(resources.getString(R.string.tagesbericht_download_dialag_error_message_no_internet_access));
            builder.show();
        }
        else    // Netzwerkverbindung ist vorhanden
        {
            BTBSettings btbSettings = new BTBSettings(getActivity());
            // Declared final so the dialog listener can compare against it.
            final Date lastImportDate = btbSettings.getLastImportDate();

            // Once a download has happened, the user picks a date, preset to the last import date.
            if (DateHelper.isDateUndef(lastImportDate) == false)    // Datum des letzten Downloads übergeben.
            {
                DateDialogListener dateDialogListener = new DateDialogListener() {
                    @Override
                    public void onOK(Date selectedDate)
                    {
                        BTBSettings btbSettings = new BTBSettings(getActivity());

                        int intCompare =  DateHelper.CompareDates(selectedDate, lastImportDate);

                        // The chosen date replaces the stored one only when it is earlier; the
                        // download runs in either case.
                        if (intCompare < 0)    // Das ausgewählte Datum in den Settings speichern.
                        {
                            btbSettings.setLastImportDate(selectedDate);
                            btbSettings.save();
                        }

                        runDownloadTagesbericht();
                    }
                };


                Resources resources = getResources();
                // Fallback title for when no resources are available.
                String strTitle = "Tagesberichte herunterladen";

                if (resources != null)
                {
                    strTitle = resources.getString(R.string.dialog_download_date_title_tb);
                }

                DownLoadDateDialog downLoadDateDialog = new DownLoadDateDialog(getActivity(), strTitle);
                downLoadDateDialog.setDateDialogListener(dateDialogListener);
                downLoadDateDialog.setDate(lastImportDate);
                downLoadDateDialog.show();
            }
            else    // Es wurde noch nie ein runterladen getätigt.
            {
                runDownloadTagesbericht();
            }
        }
    }

    private void runDownloadTagesbericht()
    {
        if (mCloudDrive == null)
        {
            // One CloudDrive is kept by the fragment and reused by later downloads; the listener
            // is set again on every run.
            mCloudDrive = new CloudDrive(getActivity(), this);
        }

        mCloudDrive.setCloudDriveDownloadListener(this);

        if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(getActivity());
        }

        Resources res = getResources();

        if (res != null)
        {
            mProgressDialog.setMessage(res.getString(R.string.tagesbericht_downloading));
        }
        // Not cancelable, so it stays until OnDownloadCompleted dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        mCloudDrive.DownLoadTagesbericht();
    }

    @Override
    public void onResume()
    {
        // Access is initialised again only once a download has created the drive; this runs before
        // super.onResume.
        if (mCloudDrive != null)
        {
            mCloudDrive.InitAccess(getActivity());
        }

        super.onResume();
    }

    @Override
    public void OnDownloadProgress(CloudDrive cloudDrive, int intFilenr, int intCount, String strFilename)
    {
        if (mProgressDialog != null)
        {
            Resources res = getActivity().getResources();

            if (res != null)
            {
                String strProgressMsg;

                // A count above zero means the total is known: file 3 of 12 shows the name, 3 and
                // 12. Otherwise the onlynr text is used, with the same placeholders filled.
                if (intCount > 0)
                {
                    strProgressMsg = res.getString(R.string.tagesbericht_downloading_file)
                                        .replace("#download_file#", strFilename)
                                        .replaceAll("#datei_nr#", NumericHelper.IntToString(intFilenr, 0))
                                        .replaceAll("#datei_anzahl#", NumericHelper.IntToString(intCount, 0));
                }
                else
                {
                    strProgressMsg = res.getString(R.string.tagesbericht_downloading_file_onlynr)
                                        .replace("#download_file#", strFilename)
                                        .replaceAll("#datei_nr#", NumericHelper.IntToString(intFilenr, 0))
                                        .replaceAll("#datei_anzahl#", NumericHelper.IntToString(intCount, 0));
                }

                mProgressDialog.setMessage(strProgressMsg);
            }
        }
    }

    @Override
    public void OnDownloadCompleted(CloudDrive cloudDrive)
    {
        // Completions from other CloudDrive instances are ignored.
        if (cloudDrive == mCloudDrive)
        {
            if (mProgressDialog != null)
            {
                mProgressDialog.dismiss();
            }

            Resources res = getResources();

            String strMsgTitle = "";
            String strMsg = "";

            boolean hasErrors = mCloudDrive.hasErrors();

            if (hasErrors)
            {
                strMsgTitle = res.getString(R.string.tagesbericht_download_dialog_error_title);
                strMsg = mCloudDrive.getErrorMessage();
            }

            // Errors with an empty message are treated like success and restart the activity.
            if (strMsg.length() > 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(strMsgTitle);
                builder.setMessage(strMsg);
                builder.show();
            }
            else
            {
                // Restarting shows the downloaded reports in a fresh activity.
                restartActivity();
            }
        }
    }

    /**
     * Activität neu starten.
     * Der Instance State wird dem Intent übergeben.
     */
    private void restartActivity()
    {

        Intent intent = new Intent(getActivity(), TagesberichtListActivity.class);

        // The state, including the restart flag, travels in the intent.
        mInstanceState.setMainActivityRestarted("true");
        mInstanceState.toIntent(intent);

        startActivity(intent);

    }

}
