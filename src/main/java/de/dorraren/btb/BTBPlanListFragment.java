/*
 * Shows the plans of one project folder as a list and collects which ones the user has ticked.
 * onCreate reads the instance state from the saved bundle or the host activity's intent, then
 * initData loads the plans from the state's project folder and binds them to an adapter that draws
 * each row as a BTBPlanListItemView. Rows toggle the selected flag on the same BTBPlan objects the
 * fragment holds, so getSelectedPlansGuids only has to scan the loaded list. The host activity
 * must implement Callbacks, and a no-op implementation is used while detached.
 */
package de.dorraren.btb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import java.util.List;

public class BTBPlanListFragment extends ListFragment {
    private BTBPlanListeListAdapter listAdapter;

    private BTBPlanListe btbPlanListe;


    private BTBInstanceState mInstanceState;


    public interface Callbacks {
        void onItemSelected(BTBPlanListe planListe, String BtbIds, boolean mapKennzeichnen);
    }

    public BTBInstanceState getInstanceState() {
        return mInstanceState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mInstanceState == null) mInstanceState = new BTBInstanceState();

        if (savedInstanceState != null) {
            mInstanceState.fromBundle(savedInstanceState);
        }
        else {
            // getActivity() is usable here because onAttach runs before onCreate.
            mInstanceState.fromIntent(getActivity().getIntent());
        }

        initData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written so that a restored fragment finds its project folder again.
        mInstanceState.toBundle(outState);
    }

    /**
     * Joins the GUIDs of ticked plans in list order with ";" and no trailing separator: plans A
     * ticked, B unticked and C ticked give "A;C". It needs initData to have run, since
     * btbPlanListe is only set there.
     */
    public String getSelectedPlansGuids() {
        String guids = "";
        for (int i = 0; i < btbPlanListe.ITEMS.size(); i++) {
            BTBPlanListe.BTBPlan plan = btbPlanListe.ITEMS.get(i);
            if (plan.getSelected()) {
                if (guids.length() > 0) guids = guids + ";";
                guids = guids + plan.getPlanGUID();
            }
        }
        return guids;
    }


    /**
     * Builds a new list and adapter each time. When the folder is empty or Plaene.xml is
     * unreadable, Load leaves ITEMS empty and the list shows no rows. The adapter wraps ITEMS
     * itself, so rows and getSelectedPlansGuids share the same BTBPlan objects.
     */
    private void initData() {
        btbPlanListe = null;
        listAdapter = null;

        btbPlanListe = new BTBPlanListe();
        btbPlanListe.Load(mInstanceState.getFolderProjekt());

        listAdapter = new BTBPlanListeListAdapter(this, android.R.layout.simple_list_item_activated_1,
                btbPlanListe.ITEMS);
        setListAdapter(listAdapter);
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity leaves mCallbacks unchanged instead of throwing.
        Activity activity = (context instanceof Activity) ? (Activity) context : null;

        if (activity != null) {
            if (!(activity instanceof Callbacks)) {
                throw new IllegalStateException(
                        "Activity must implement fragment's callbacks.");
            }
            mCallbacks = (Callbacks) activity;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Swapping in the no-op object keeps later calls away from an activity that is gone.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * A shared, stateless no-op used before attach and after detach, so mCallbacks never has to be
     * checked for null.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(BTBPlanListe planListe, String BtbIds, boolean mapKennzeichnen) {
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;



    private static class BTBPlanListeListAdapter extends ArrayAdapter<BTBPlanListe.BTBPlan>
            implements View.OnClickListener {
        private BTBPlanListFragment mListFragment;

        public BTBPlanListeListAdapter(BTBPlanListFragment listFragment, int textViewResourceId, List<BTBPlanListe.BTBPlan> list) {
            super(listFragment.getActivity(), textViewResourceId, list);
            mListFragment = listFragment;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BTBPlanListe.BTBPlan planItem = getItem(position);
            BTBPlanListItemView itemView;

            // Recycled rows can be cast back because every row this adapter creates is a
            // BTBPlanListItemView. Binding the item again refreshes the image, text and checkbox
            // for the new position.
            if (convertView != null) {
                itemView = (BTBPlanListItemView) convertView;
            }
            else {
                itemView = new BTBPlanListItemView(getContext());
            }
            itemView.setBTBPlanItem(planItem);

            return itemView;
        }

        @Override
        public void onClick(View view) {
            int pos = (Integer) view.getTag();
            if (pos >= 0) {
                BTBPlanListe.BTBPlan planItem = mListFragment.btbPlanListe.ITEMS.get(pos);
            }
        }

    }

}
