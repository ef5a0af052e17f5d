package de.dorraren.btb;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.dorraren.btb.helper.ActivityHelper;

/**
 * Single-pane host of FirmaDetailFragment, started by FirmaListActivity. The fragment saves itself
 * in onSaveInstanceState.
 */
public class FirmaDetailActivity extends AppCompatActivity
{
	private FirmaDetailFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActivityHelper.setScreenOrientation(this);
		setContentView(R.layout.activity_firma_detail);
		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.mipmap.ic_launcher);
		}
		if (savedInstanceState == null)
		{
			// The intent extras (project, report, item) become the fragment arguments.
			BTBInstanceState instanceState = new BTBInstanceState();
			Bundle arguments = new Bundle();
			instanceState.fromIntent(getIntent());
			instanceState.toBundle(arguments);
			mFragment = new FirmaDetailFragment();
			mFragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.firma_detail_container, mFragment).commit();
		}
		else
		{
			// After recreation the framework has restored the fragment; only the reference is
			// fetched again, so saving keeps working.
			mFragment = (FirmaDetailFragment) getSupportFragmentManager().findFragmentById(R.id.firma_detail_container);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Saves before the default back handling closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && mFragment != null)
		{
			mFragment.Save();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up: save and return to the list, which reloads in onResume.
		if (item.getItemId() == android.R.id.home)
		{
			if (mFragment != null)
			{
				mFragment.Save();
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
