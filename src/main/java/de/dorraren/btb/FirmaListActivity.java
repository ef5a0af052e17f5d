package de.dorraren.btb;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.dorraren.btb.helper.ActivityHelper;

/**
 * An activity representing a list of Firmen. This activity has different presentations for handset
 * and tablet-size devices. On handsets, the activity presents a list of items, which when touched,
 * lead to a {@link FirmaDetailActivity} representing item details. On tablets, the activity
 * presents the list of items and item details side-by-side using two vertical panes.
 * <p/>
 * The activity makes heavy use of fragments. The list of items is a {@link FirmaListFragment} and the
 * item details (if present) is a {@link FirmaDetailFragment}.
 * <p/>
 * This activity also implements the required {@link FirmaListFragment.Callbacks} interface to
 * listen for item selections.
 */
public class FirmaListActivity extends AppCompatActivity
		implements FirmaListFragment.Callbacks, MainNavigation.Callbacks,  FirmaDetailFragment.Callbacks
{
	/**
	 * Decided in onCreate by whether the layout has a detail container; it changes how selections,
	 * resume and the navigation behave.
	 */
	private boolean 					mTwoPane;
	private FirmaListFragment			mFragmentFirmaList;
	private FirmaAddFragment			mFragmentFirmaAdd;
	private FirmaDetailFragment			mFragmentDetail;
	private MainNavigation 				mMainNavigation;
	private TBUploader					mTBUploader;
	private boolean						mReloadData = false;

	private BTBInstanceState			mInstanceState = new BTBInstanceState();

	/**
	 * Instance state comes from the launching intent on first start and from the saved bundle
	 * after recreation, so the project, report and selected item survive rotation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mInstanceState.Init();

		if(savedInstanceState == null) {
			Intent intent = getIntent();
			mInstanceState.fromIntent(intent);
		} else {
			mInstanceState.fromBundle(savedInstanceState);
		}

		ActivityHelper.setScreenOrientation(this);
		setContentView(R.layout.activity_firma_list);

		mFragmentFirmaList = (FirmaListFragment) getSupportFragmentManager().findFragmentById(R.id.firma_list);

		mFragmentFirmaAdd = (FirmaAddFragment) getSupportFragmentManager().findFragmentById(R.id.firma_add);
		// Firms picked in the add fragment go straight to the list fragment, not to this activity.
		// Both fragments must be declared in the layout, since neither lookup result is
		// null-checked.
		mFragmentFirmaAdd.setCallbacksListener(mFragmentFirmaList);

		if (findViewById(R.id.firma_detail_container) != null)
		{
			// The detail container view will be present only in the
			// large-screen layouts (res/values-large and
			// res/values-sw600dp). If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			mFragmentFirmaList.setActivateOnItemClick(true);
		}

		// Runs after mTwoPane is set, because the navigation is built with its negation.
		mMainNavigation = new MainNavigation(
				this,
				R.id.navigation_drawer_layout_firma_list,
				R.id.navigation_drawer_personal,
				true,
				!mTwoPane
		);

		TextView tvHeader = (TextView)findViewById(R.id.firma_list_header_Bezeichnung);

		String header = tvHeader.getText().toString();
		// The header resource holds the "#tbdate#" placeholder, which is replaced by the list's
		// formatted report date, or by an empty string if no list is loaded.
		header = header.replaceAll("#tbdate#", mFragmentFirmaList.getTBDate());
		tvHeader.setText(header);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			// The open detail is saved before the default back handling can finish the activity.
			case KeyEvent.KEYCODE_BACK:
				if(mFragmentDetail != null) {
					mFragmentDetail.Save();
				}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		// In single-pane mode the first resume, right after onCreate, only arms the flag. Every
		// later resume, such as returning from FirmaDetailActivity, reloads the list so edits made
		// there show up.
		if(!mTwoPane) {
			if (mFragmentFirmaList != null) {
				if (mReloadData) {
					mFragmentFirmaList.reloadData();
				} else {
					mReloadData = true;
				}
			}
		}
		if(mTBUploader != null) {
			mTBUploader.InitAccess(this);
		}
		super.onResume();
	}

	/**
	 * Callback method from {@link FirmaListFragment.Callbacks} indicating that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(TBFirmenListe tbFirmenListe, String itemID, boolean forceDetails)
	{
		// ID and class name are stored first so that both the fragment arguments and the detail
		// intent carry them.
		mInstanceState.setItemID(itemID);
		mInstanceState.setItemClassName(TBFirmenListe.TBFirmaItem.class.getName());

		if (mTwoPane)
		{
			if(mFragmentDetail != null) {
				// The current detail is saved before it is replaced, so its edits are kept.
				mFragmentDetail.Save();
			}
			if (itemID != null && itemID.length() > 0)
			{
				Bundle arguments = new Bundle();
				mInstanceState.toBundle(arguments);

				mFragmentDetail = new FirmaDetailFragment();
				mFragmentDetail.setTBFirmenListe(tbFirmenListe);
				mFragmentDetail.setArguments(arguments);
				mFragmentDetail.setListenerCallbacks(this);
				getSupportFragmentManager().beginTransaction().replace(R.id.firma_detail_container, mFragmentDetail).commit();
			}
			else
			{
				// A null or empty ID hides the pane and drops the reference, so later saves skip
				// it.
				if(mFragmentDetail != null) {
					mFragmentDetail.getView().setVisibility(View.INVISIBLE);
					mFragmentDetail = null;
				}
			}
		}
		else
		{
			// Only a real tap (forceDetails true) opens the detail activity. Automatic selections
			// do nothing in single-pane mode.
			if (forceDetails && itemID != null && itemID.length() > 0)
			{

				Intent detailIntent = new Intent(this, FirmaDetailActivity.class);
				mInstanceState.toIntent(detailIntent);
				startActivity(detailIntent);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mInstanceState.toBundle(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_firmen_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.menu_firmen_list_add)
		{
			selectFirmaToAdd();
		}
		else if (id == android.R.id.home)
		{
			if(mFragmentDetail != null) {
				mFragmentDetail.Save();
			}
			mMainNavigation.OpenOrClose();
			return true;
		}
		else if (id == R.id.menu_tagesbericht_upload)
		{
			uploadTagesbericht();
			return true;
		}
		else if (id == R.id.menu_settings)
		{
			MainNavigation.startActivitySettings(this, mInstanceState);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void selectFirmaToAdd()
	{
		if(mFragmentFirmaAdd != null) {
			mFragmentFirmaAdd.Expand(true);
		}
	}

	public void uploadTagesbericht()
	{
		if (mFragmentFirmaList != null) {
			if(mFragmentDetail != null) {
				mFragmentDetail.Save();
			}
			if(mTBUploader == null) {
				// Created on the first upload and kept, so onResume and onActivityResult can reach
				// it afterwards.
				mTBUploader = new TBUploader(this, null);
			}
			if(mTBUploader != null) {
				TBDetails tbDetails = new TBDetails(mInstanceState.getFolderProjekt(), mInstanceState.getTBGuid());
				mTBUploader.uploadTagesbericht(tbDetails.getTBFolder());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean activityResult = false;

		if(this.mTBUploader != null) {
			// Results go to the uploader first. The superclass sees them only when the uploader
			// does not consume them.
			activityResult = this.mTBUploader.setActivityResult(requestCode, resultCode, data);
		}
		if(!activityResult) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onLeaveActivity()
	{
		if(mFragmentDetail != null) {
			mFragmentDetail.Save();
		}
	}

	@Override
	public void onItemDetailsModified(boolean modified)
	{
		if(mFragmentFirmaList != null) {
			// The list is refreshed only when the detail reports a modification.
			if(modified) {
				mFragmentFirmaList.notifyChanges();
			}
		}
	}
}
