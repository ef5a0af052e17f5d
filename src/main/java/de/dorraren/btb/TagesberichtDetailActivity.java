package de.dorraren.btb;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.dorraren.btb.helper.ActivityHelper;

/**
 * An activity representing a single Tagesbericht detail screen.
 * <p>
 * The detail content is shown by a {@link TagesberichtDetailFragment}.
 */
public class TagesberichtDetailActivity extends AppCompatActivity implements TagesberichtDetailFragment.Callbacks
{
    /**
     * Set only when this activity creates the fragment itself. Every Save call is skipped while it
     * is null.
     */
    private TagesberichtDetailFragment mFragment;
    private MainNavigation mMainNavigation;
    private BTBInstanceState mInstanceState = new BTBInstanceState();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActivityHelper.setScreenOrientation(this);
        setContentView(R.layout.activity_tagesbericht_detail);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.mipmap.ic_launcher);
        }
        // Main navigation
        mMainNavigation = new MainNavigation(this, R.id.navigation_drawer_layout_tagesbericht_detail, R.id.navigation_drawer_tagesbericht_detail, true, false);
        // Init instance state
        mInstanceState.Init();
        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null)
        {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            Intent intent = getIntent();
            // Intent extras go into the instance state and then into the fragment arguments, so
            // the fragment reads the same keys.
            mInstanceState.fromIntent(intent);
            mInstanceState.toBundle(arguments);
            mFragment = new TagesberichtDetailFragment();
            mFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.tagesbericht_detail_container, mFragment).commit();
        }
        else
        {
            // The fragment is restored by the framework here; it is fetched again so that Back, the
            // drawer, state saving and upload reach it.
            mInstanceState.fromBundle(savedInstanceState);
            mFragment = (TagesberichtDetailFragment) getSupportFragmentManager().findFragmentById(R.id.tagesbericht_detail_container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tagesbericht_detail, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Saves before the default back handling closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(mFragment != null)
            {
                mFragment.Save();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Fragment data is saved before the instance state is written to the bundle.
        if(mFragment != null)
        {
            mFragment.Save();
        }
        // das ist die Info im instanceState für die Details für Taesbericht und Fotos und MemoItems
        mInstanceState.toBundle(outState);
    }

    @Override
    public void onTBModified(TBDetails tbDetails)
    {
        // nicht benötigt
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Hamburger: Home button opens or closes the navigation drawer
        if (id == android.R.id.home)
        {
            // Saves before the drawer opens, because a drawer entry may leave this screen.
            if(mFragment != null)
            {
                mFragment.Save();
            }
            mMainNavigation.OpenOrClose();
            return true;
        }
        if (id == R.id.menu_settings)
        {
            MainNavigation.startActivitySettings(this, mInstanceState);
            return true;
        }
        // The upload is done by the fragment. The menu item counts as handled even when there is
        // no fragment.
        if (id == R.id.menu_tagesbericht_upload)
        {
            if(mFragment != null)
            {
                mFragment.uploadTagesbericht();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
