/*
 * Lets the user pick plans from a project and hands their GUIDs back to the calling activity.
 * onCreate restores the shared instance state from the launching intent or the saved bundle, turns
 * on the up button, inflates the layout and fetches the list fragment declared in it. The OK menu
 * item packs the fragment's ticked GUIDs into a result intent under "PlanGuids" with RESULT_OK;
 * cancel and up both finish with RESULT_CANCELED. The state is written back on save so a recreated
 * activity sees the same project.
 */
package de.dorraren.btb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.dorraren.btb.helper.ActivityHelper;

public class BTBPlanListActivity extends AppCompatActivity
        implements BTBPlanListFragment.Callbacks {
    private BTBInstanceState mInstanceState = new BTBInstanceState();


    private BTBPlanListFragment mFragmentBTBPlanList;

    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInstanceState.Init();

        // A null bundle means a fresh launch, so the intent carries the state; after recreation
        // the bundle written by onSaveInstanceState is used instead.
        if (savedInstanceState == null) {
            mInstanceState.fromIntent(getIntent());
        } else {
            mInstanceState.fromBundle(savedInstanceState);
        }

        ActivityHelper.setScreenOrientation(this);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        setContentView(R.layout.activity_btbplan_list);

        // The lookup has to come after setContentView, because the fragment is created by
        // inflating that layout.
        mFragmentBTBPlanList = (BTBPlanListFragment) getSupportFragmentManager().findFragmentById(R.id.btbplan_list);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mInstanceState.toBundle(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_btbplan_list, menu);
        UpdateMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_btbplan_liste_ok:
                Intent intent = new Intent();
                // The value is a semicolon-separated string, e.g. "a;c" for two ticked plans, or
                // empty when nothing is ticked.
                intent.putExtra("PlanGuids", mFragmentBTBPlanList.getSelectedPlansGuids());
                setResult(Activity.RESULT_OK,intent);
                finish();
                return true;
            case R.id.menu_btbplan_liste_cancel:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            // The up arrow is treated like the cancel item, so the caller gets the same result
            // either way.
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onItemSelected(BTBPlanListe planListe, String BtbIds, boolean mapKennzeichnen) {
    }

    private boolean backToCaller() {
        finish();
        MainNavigation.backToCaller(this, mInstanceState);
        return true;
    }

    /**
     * Does nothing until both the menu and the fragment exist; it is called from
     * onCreateOptionsMenu right after mMenu is set.
     */
    private void UpdateMenu() {
        if ((mMenu != null) && (mFragmentBTBPlanList != null)) {
            MenuItem item = mMenu.findItem(R.id.menu_btbplan_liste_ok);
            if (item != null) item.setEnabled(true);
            item = mMenu.findItem(R.id.menu_btbplan_liste_cancel);
            if (item != null) item.setEnabled(true);

        }
    }
}
