package de.dorraren.btb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.ListFragment;

import de.dorraren.btb.TBProtokollListe.TBProtokollItem;
import de.dorraren.btb.TBProtokollListe.TBProtokollItem.ItemArt;
import de.dorraren.btb.helper.DateHelper;

import java.util.List;

/**
 * A list fragment representing a list of Protokolle. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link ProtokollDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ProtokollListFragment extends ListFragment {

    /**
     * The currently activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    private boolean mIsActivateOnItemClick = false;
    private TBProtokollListe tbProtokollListe;
    private ProtokollListAdapter listAdapter;


    /**
     * Filled once in onCreate from the intent or saved bundle. Later selections are recorded in
     * the activity's own state object; the activated item's id is put in when the state is saved.
     */
    private BTBInstanceState mInstanceState = new BTBInstanceState();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInstanceState.Init();

        if (savedInstanceState != null) {
            mInstanceState.fromBundle(savedInstanceState);
        } else {
            mInstanceState.fromIntent(getActivity().getIntent());
        }


        initData();
    }

    /**
     * Loads a fresh list from storage and builds a new adapter over its ITEMS, so the adapter and
     * ITEM_MAP always belong to the same list. mActivatedPosition is left unchanged.
     */
    private void initData() {
        tbProtokollListe = null;
        listAdapter = null;
        tbProtokollListe = new TBProtokollListe(mInstanceState.getFolderProjekt(),mInstanceState.getTBGuid());
        tbProtokollListe.load();
        // The adapter works directly on ITEMS, so adding to or deleting from tbProtokollListe
        // followed by notifyDataSetChanged is enough to update the rows.
        listAdapter = new ProtokollListAdapter(this,android.R.layout.simple_list_item_activated_1,tbProtokollListe.ITEMS);
        setListAdapter(listAdapter);
    }

    public void reloadData() {
        initData();
    }

    public String getTBDate() {
        String result = "";
        if (tbProtokollListe != null) {
            TBDetails tbDetails = tbProtokollListe.getTBDetails();
            result = DateHelper.DateToString(getActivity(),tbDetails.getTBDate());
        }
        return result;
    }


    private void deleteItem(int position) {
        // A minute is deleted with its instructions, so several rows may go. The activated item
        // keeps its activation when it survives. When it goes, the row that moves up into the
        // deleted position is activated, else the new last row; with no rows left, none (-1).
        TBProtokollItem activatedItem = null;
        if (mActivatedPosition >= 0) {
            activatedItem = tbProtokollListe.ITEMS.get(mActivatedPosition);
        }

        // The item is taken by position before removal, and the list is saved right away.
        TBProtokollItem deletedItem = listAdapter.getItem(position);
        tbProtokollListe.deleteTBProtokollItem(deletedItem);
        listAdapter.notifyDataSetChanged();
        int newSelectedPosition = tbProtokollListe.ITEMS.indexOf(activatedItem);
        if (newSelectedPosition < 0 && activatedItem != null) {
            newSelectedPosition = Math.min(position, tbProtokollListe.ITEMS.size() - 1);
        }
        setActivatedPosition(newSelectedPosition);
        // In activate-on-click mode the selection is reported after the removal, so the detail
        // pane shows a surviving row.
        activateOnItemClick();
        save();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        int selectedPosition = ListView.INVALID_POSITION;
        ListView listView = getListView();
        if (listView != null) {
            listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_item_divider_color)));
            listView.setDividerHeight(1);
            listView.setSelector(R.drawable.listfragment_selector);
            // Single choice mode is needed for setItemChecked to mark exactly one row as
            // activated.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        // The saved item is found by its GUID, so a changed order does not matter. An unknown id
        // gives -1 (INVALID_POSITION). With no id, the first row is chosen if the list is not
        // empty.
        String protokollId = mInstanceState.getItemID();
        if (protokollId != null && protokollId.length() > 0) {
            if (tbProtokollListe.ITEM_MAP.containsKey(protokollId)) {
                TBProtokollItem item = tbProtokollListe.ITEM_MAP.get(protokollId);
                if (item != null) {
                    selectedPosition = tbProtokollListe.ITEMS.indexOf(item);
                }
            }
        } else if (tbProtokollListe != null && tbProtokollListe.ITEMS.size() > 0) {
            selectedPosition = 0;
        }

        setActivatedPosition(selectedPosition);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        setActivatedPosition(position);
        fireOnItemSelected(true);
    }

    private void fireOnItemSelected(boolean userSelect) {
        // Nothing is reported while the fragment is detached. An empty id is sent when no row is
        // activated.
        if (mCallbacks != sDummyCallbacks) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            String id = "";
            if (mActivatedPosition != ListView.INVALID_POSITION) {
                id = tbProtokollListe.ITEMS.get(mActivatedPosition).getGuid();
            }
            mCallbacks.onItemSelected(tbProtokollListe, id, userSelect);
        }
    }

    public void save() {
        if (tbProtokollListe != null) {
            tbProtokollListe.save();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The activated item's id goes along, so onViewCreated activates it again after recreation.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            mInstanceState.setItemID(tbProtokollListe.ITEMS.get(mActivatedPosition).getGuid());
        }
        mInstanceState.toBundle(outState);
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, the activated
     * item is reported to the callbacks without a user click.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        mIsActivateOnItemClick = activateOnItemClick;
        activateOnItemClick();
    }

    private void activateOnItemClick() {
        if (mIsActivateOnItemClick) {
            fireOnItemSelected(false);
        }
    }

    private void setActivatedPosition(int position) {
        // An invalid position unchecks the previously activated row. In single choice mode,
        // checking a new row unchecks the old one.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    public void addProtokoll() {
        if (tbProtokollListe != null) {
            // The new item is placed relative to the activated position, which is -1 when none is
            // activated. It is then activated, saved and reported as a user selection.
            TBProtokollItem newItem = tbProtokollListe.addNewTBProtokollItem(mActivatedPosition);
            if (newItem != null) {
                listAdapter.notifyDataSetChanged();
                setActivatedPosition(tbProtokollListe.ITEMS.indexOf(newItem));
                save();
                fireOnItemSelected(true);
            }
        }
    }

    public boolean canDupProtokollAnweisung() {
        // Duplicating needs a valid activated row, and that row must be an Anweisung.
        boolean result = canAddProtokollAnweisung();
        if (result) {
            TBProtokollItem selectedItem = tbProtokollListe.ITEMS.get(mActivatedPosition);
            if (selectedItem.getItemArt() != ItemArt.Anweisung) {
                result = false;
            }
        }
        return result;
    }

    public void dupProtokollAnweisung() {
        if (canDupProtokollAnweisung()) {
            TBProtokollItem selectedItem = tbProtokollListe.ITEMS.get(mActivatedPosition);
            if (selectedItem.getItemArt() == ItemArt.Anweisung) {
                addProtokollAnweisung(selectedItem);
            }
        }
    }

    public boolean canAddProtokollAnweisung() {
        // True only when tbProtokollListe is loaded and the activated position lies within ITEMS.
        return (tbProtokollListe != null && mActivatedPosition >= 0 && tbProtokollListe.ITEMS.size() > mActivatedPosition);
    }

    public void addProtokollAnweisung() {
        if (canAddProtokollAnweisung()) {
            addProtokollAnweisung(null);
        }
    }

    private void addProtokollAnweisung(TBProtokollItem itemToDup) {
        if (tbProtokollListe != null) {
            TBProtokollItem newItem = tbProtokollListe.addNewTBProtokollAnweisungItem(mActivatedPosition);
            if (newItem != null) {
                if (itemToDup != null) {
                    // When duplicating, the new item takes over the fields of the selected
                    // Anweisung before it is shown and saved.
                    newItem.setEqualTo(itemToDup);
                }
                listAdapter.notifyDataSetChanged();
                setActivatedPosition(tbProtokollListe.ITEMS.indexOf(newItem));
                save();
                fireOnItemSelected(true);
            }
        }
    }

    public void notifyChanges() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(TBProtokollListe protokollListe,String id,boolean userSelect);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(TBProtokollListe protokollListe,String id,boolean userSelect) {
        }
    };

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The adapter also handles the row delete icons and the confirmation dialog. mDeleteItemIndex
     * holds the row waiting for confirmation, and -1 means none is waiting.
     */
    private static class ProtokollListAdapter extends ArrayAdapter<TBProtokollListe.TBProtokollItem> implements View.OnClickListener, DialogInterface.OnClickListener {
        private int mDeleteItemIndex;
        private ProtokollListFragment mListFragment;

        public ProtokollListAdapter(ProtokollListFragment listFragment,int resource, List<TBProtokollListe.TBProtokollItem> Items) {
            super(listFragment.getActivity(), resource, Items);
            mListFragment = listFragment;
            mDeleteItemIndex = -1;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout view = null;
            TBProtokollItem protokollItem = getItem(position);
            if (protokollItem.getItemArt() == ItemArt.Protokoll) {
                ProtokollListItemView itemView;
                // A convertView is reused only if it has the same row class, because the list
                // recycles views of both row types.
                if (convertView != null && convertView instanceof ProtokollListItemView) {
                    itemView = (ProtokollListItemView) convertView;
                } else {
                    itemView = new ProtokollListItemView(getContext());
                }
                view = itemView;

                ImageView imageView = (ImageView) view.findViewById(R.id.listItem_protokoll_image_delete);
                // The tag is refreshed on every getView, since recycled views change position. The
                // shared listener reads it to know which row was tapped.
                imageView.setTag(position);
                imageView.setOnClickListener(this);
                itemView.setProtokollItem(protokollItem);
            } else if (protokollItem.getItemArt() == TBProtokollListe.TBProtokollItem.ItemArt.Anweisung) {
                ProtokollAnweisungListItemView itemView;
                if (convertView != null && convertView instanceof ProtokollAnweisungListItemView) {
                    itemView = (ProtokollAnweisungListItemView) convertView;
                } else {
                    itemView = new ProtokollAnweisungListItemView(getContext());
                }
                view = itemView;

                ImageView imageView = (ImageView) view.findViewById(R.id.listItem_protokoll_anweisung_image_delete);
                imageView.setTag(position);
                imageView.setOnClickListener(this);
                itemView.setProtokollItem(protokollItem);
            }
            return view;
        }

        @Override
        public void onClick(View view) {
            mDeleteItemIndex = (Integer)view.getTag();
            TBProtokollItem deleteItem = mListFragment.tbProtokollListe.ITEMS.get(mDeleteItemIndex);
            Resources res = mListFragment.getResources();

            AlertDialog.Builder builder = new AlertDialog.Builder(mListFragment.getActivity());

            String message = "";
            if (deleteItem.getItemArt() == TBProtokollItem.ItemArt.Protokoll) {
                message = res.getString(R.string.listitem_protokoll_delete_msgbox_message);
                builder.setTitle(R.string.listitem_protokoll_delete_msgbox_title);
            } else if (deleteItem.getItemArt() == TBProtokollItem.ItemArt.Anweisung) {
                message = res.getString(R.string.listitem_protokoll_anweisung_delete_msgbox_message);
                builder.setTitle(R.string.listitem_protokoll_anwesiung_delete_msgbox_title);
            }

            // #bez# in the message template is replaced with the item's name.
            message = message.replace("#bez#",deleteItem.getBezeichnung());
            builder.setPositiveButton(R.string.listitem_protokoll_delete_msgbox_OK,this);
            builder.setNegativeButton(R.string.listitem_protokoll_delete_msgbox_Cancel,this);
            builder.setMessage(message);
            builder.show();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mDeleteItemIndex >= 0) {
                // The index is cleared before acting, so any button clears the pending delete, and
                // only the positive button deletes.
                int deleteItemIndex = mDeleteItemIndex;
                mDeleteItemIndex = -1;
                if (which ==(AlertDialog.BUTTON_POSITIVE)) {
                    mListFragment.deleteItem(deleteItemIndex);
                }
            }
        }
    }
}
