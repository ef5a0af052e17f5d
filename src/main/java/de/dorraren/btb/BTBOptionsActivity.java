/*
 * Hosts a BTBOptionsFragment in btb_options_container for the settings screen. BTBInstanceState is
 * filled from the intent on first start or from the saved bundle after a restart, and is passed to
 * a new fragment as its arguments. The fragment saves on the back key and on the up arrow before
 * leaving, and the menu starts its project download.
 */
package de.dorraren.btb;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.dorraren.btb.helper.ActivityHelper;

public class BTBOptionsActivity extends AppCompatActivity {

    private BTBInstanceState mInstanceState;
    private BTBOptionsFragment mFragment;

    /**
     * State is created here so it exists before onCreate fills it.
     */
    public BTBOptionsActivity(){
        mInstanceState = new BTBInstanceState();
        mInstanceState.Init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityHelper.setScreenOrientation(this);

        setContentView(R.layout.activity_btb_einstellungenl);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.mipmap.ic_launcher);
        }

        // A fresh start reads the intent; after a restart the saved bundle is used instead.
        if (savedInstanceState == null) {
            mInstanceState.fromIntent(getIntent());
        }
        else {
            mInstanceState.fromBundle(savedInstanceState);
            // The restored fragment is fetched again, so no second one is added over it.
            mFragment = (BTBOptionsFragment) getSupportFragmentManager().findFragmentById(R.id.btb_options_container);
        }

        // A fragment is created only when none was restored, with the current state copied into
        // its arguments.
        if (mFragment == null) {
            Bundle bundle = new Bundle();
            mInstanceState.toBundle(bundle);

            mFragment = new BTBOptionsFragment();
            mFragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.btb_options_container, mFragment)
                    .commit();
        }
    }

    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        // Back - Taste
        if (KeyCode == KeyEvent.KEYCODE_BACK) {
            if (mFragment != null) {
                // The fragment saves as soon as back is pressed, before the default handling runs.
                mFragment.save();
            }
        }
        return super.onKeyDown(KeyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // gemerkte daten ablegen
        mInstanceState.toBundle(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_einstellungen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_einstellungen_projekt_download) {

            // onCreate sets mFragment in both branches, so it is set by the time the menu can be
            // used.
            mFragment.downloadProjekt();
        }
        else if (id == android.R.id.home) {
            return backToCaller();
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean backToCaller(){
        if (mFragment != null) {
            mFragment.save();
        }

        // Saves first so the settings are stored before navigating back with the current state.
        return MainNavigation.backToCaller(this, mInstanceState);
    }
}
