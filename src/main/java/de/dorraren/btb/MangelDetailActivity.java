package de.dorraren.btb;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.dorraren.btb.helper.ActivityHelper;

/**
 * Single-pane host of MangelDetailFragment, started by MangelListActivity. It takes camera and
 * gallery results for the photo list, as the list activity does in two-pane mode. The fragment
 * saves itself in onSaveInstanceState.
 */
public class MangelDetailActivity extends AppCompatActivity implements FotoListView.InterfaceCameraActivity
{
	private MangelDetailFragment mFragment;
	private FotoListView mFotoListViewFotoDestination;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActivityHelper.setScreenOrientation(this);
		setContentView(R.layout.activity_mangel_detail);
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
			// The intent extras (project, report, item, foto) become the fragment arguments.
			BTBInstanceState instanceState = new BTBInstanceState();
			Bundle arguments = new Bundle();
			instanceState.fromIntent(getIntent());
			instanceState.toBundle(arguments);
			mFragment = new MangelDetailFragment();
			mFragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.mangel_detail_container, mFragment).commit();
		}
		else
		{
			// After recreation the framework has restored the fragment; only the reference is
			// fetched again, so saving and photo results keep working.
			mFragment = (MangelDetailFragment) getSupportFragmentManager().findFragmentById(R.id.mangel_detail_container);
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

	@Override
	public void beforeAddNewFoto()
	{
	}

	@Override
	public void setCameraDestinationView(FotoListView view)
	{
		mFotoListViewFotoDestination = view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 2: picture chosen from the gallery, 1: photo taken with the camera. Without a view
		// registered through setCameraDestinationView, the fragment's photo list is the target.
		if ((requestCode == BTBConstants.FOTO_LISTVIEW_PICK_IMAGE || requestCode == BTBConstants.FOTO_LISTVIEW_REQUEST_IMAGE_CAPTURE) && resultCode == RESULT_OK && mFragment != null)
		{
			if (mFotoListViewFotoDestination == null) mFotoListViewFotoDestination = mFragment.getFotoListView();
			if (mFotoListViewFotoDestination != null)
			{
				if (requestCode == BTBConstants.FOTO_LISTVIEW_PICK_IMAGE)
					mFotoListViewFotoDestination.AddGalleryFoto(data.getData());
				else
					mFotoListViewFotoDestination.AddNewCameraFoto();
				mFragment.setModified(true);
				mFragment.Save();
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
}
