/*
 * Shows the Mangel list and, when the layout has a detail container, a MangelDetailFragment beside
 * it; otherwise selecting a row starts MangelDetailActivity. Instance state (project folder, TB
 * guid, selected item id) is read from the launching intent or the saved bundle and passed on as
 * the detail fragment's arguments or the detail intent's extras. Before navigation, back, upload
 * and photo results, the current detail fragment is saved so its edits reach storage. Activity
 * results go to the uploader first; gallery or camera results it does not claim add a photo to the
 * registered FotoListView.
 */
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

public class MangelListActivity extends AppCompatActivity implements
		MangelListFragment.Callbacks, 
		MangelDetailFragment.Callbacks,
		MainNavigation.Callbacks,
		FotoListView.InterfaceCameraActivity
{
	/**
	 * State shared with the list fragment and the detail screens; onCreate fills it and
	 * onSaveInstanceState writes it back.
	 */
	private BTBInstanceState	mInstanceState = new BTBInstanceState();
	/**
	 * True only when the inflated layout contains mangel_detail_container, that is, in the
	 * side-by-side layout.
	 */
	private boolean mTwoPane;
	
	private MangelListFragment mFragmentMangelList;
	/**
	 * Detail fragment currently shown in the pane; stays null in single-pane mode and after the
	 * pane was hidden for an empty selection.
	 */
	private MangelDetailFragment mFragmentDetail;

    /**
     * The first onResume after creation only sets this flag, because onCreate has just loaded the
     * list; each later resume reloads it.
     */
    private boolean         mReloadData = false;
    private MainNavigation  mMainNavigation;
    /**
     * Created lazily by uploadTagesbericht; once it exists, it is handed this activity again on
     * every resume.
     */
    private TBUploader      mTBUploader;
    
    /**
     * Target for gallery and camera results, set through setCameraDestinationView; when null, the
     * detail fragment's own FotoListView is used.
     */
    private FotoListView    mFotoListViewFotoDestination;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mInstanceState.Init();
		
		// A fresh start reads the launching intent; a recreation reads the bundle written by
		// onSaveInstanceState, so the selected item id survives rotation.
		if (savedInstanceState == null)
		{
    		Intent intent = getIntent();
    		mInstanceState.fromIntent(intent);
    	}
    	else
    	{
    		mInstanceState.fromBundle(savedInstanceState);
    	}

		ActivityHelper.setScreenOrientation(this);
		setContentView(R.layout.activity_mangel_list);
		
		mFragmentMangelList = (MangelListFragment) getSupportFragmentManager().findFragmentById(R.id.mangel_list);
		// The detail container exists only in the two-pane layout; turning on activate-on-click
		// makes the list fire a non-user selection at once, which fills the pane.
		if (findViewById(R.id.mangel_detail_container) != null) 
		{
			mTwoPane = true;
			mFragmentMangelList.setActivateOnItemClick(true);
		}
		
		mMainNavigation = new MainNavigation(this, R.id.navigation_drawer_layout_mangel_list, R.id.navigation_drawer_maengel, true, !mTwoPane);

        // The header layout text carries the placeholders #prjnr# and #tbdate#, replaced with the
        // project number and the formatted TB date (an empty string when no list is loaded).
        TextView tv = (TextView) findViewById(R.id.mangel_list_header_Bezeichnung);
        String mangelListHeader = tv.getText().toString();
        mangelListHeader = mangelListHeader.replaceAll("#prjnr#", mInstanceState.getProjektNr());
        mangelListHeader = mangelListHeader.replaceAll("#tbdate#", mFragmentMangelList.getTBDate());
        tv.setText(mangelListHeader);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Pending detail edits are saved before the default back handling leaves the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
            if (mFragmentDetail != null) mFragmentDetail.Save();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override 
	protected void onResume() 
	{
		//reload the list when returning to this activity
		if (!mTwoPane)
            if (mFragmentMangelList != null)
            {
                if (mReloadData)
                    mFragmentMangelList.reloadData();
                else
                    mReloadData = true;
            }
        if (mTBUploader != null)
        	mTBUploader.InitAccess(this);
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		// Written after super so the selected item id is part of the bundle that onCreate reads on
		// recreation.
		mInstanceState.toBundle(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_mangel_list, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The home button saves the detail pane before the navigation drawer opens or closes.
		if (id == android.R.id.home)
		{
    		//save and open or close the navigation bar
            if (mFragmentDetail != null) mFragmentDetail.Save();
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
		else if (id == R.id.menu_mangel_list_add)
		{
			// Add and duplicate do not return true; the result of super.onOptionsItemSelected is
			// returned for them.
			mFragmentMangelList.addMangel();
		}
		else if (id == R.id.menu_mangel_list_duplicate)
		{
			mFragmentMangelList.dupMangel();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemSelected(final TBMangelListe liste, final String id, boolean userSelected)
	{
		// The id and item class are stored first, so both the fragment arguments and the detail
		// intent built below carry the new selection.
		mInstanceState.setItemID(id);
		mInstanceState.setItemClassName(TBMangelListe.TBMangelItem.class.getName());
		
		if (mTwoPane)
		{
            // The previously shown item is saved before its fragment is replaced or hidden.
            if (mFragmentDetail != null) mFragmentDetail.Save();

            // An empty id means no row is activated, for example after the last item was deleted.
            if (id != null && id.length() > 0)
			{
                final Bundle arguments = new Bundle();
                mInstanceState.toBundle(arguments);
				
				mFragmentDetail = new MangelDetailFragment();
				mFragmentDetail.setTBMangelListe(liste);
				mFragmentDetail.setArguments(arguments);
				mFragmentDetail.setListenerCallbacks(this);
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.mangel_detail_container, mFragmentDetail)
						.commit();
			}
			else
			{
                if (mFragmentDetail != null)
                {
                    // The fragment view is only hidden; dropping the reference stops later Save
                    // calls on the item that is no longer selected.
                    mFragmentDetail.getView().setVisibility(View.INVISIBLE);
                    mFragmentDetail = null;
                }
            }
        }
		else
		{
            // Only user selections open the detail activity; the automatic notification sent with
            // userSelected false does not.
            if (userSelected)
	            if (id != null && id.length() > 0)
	            {
                	final Intent detailIntent = new Intent(this, MangelDetailActivity.class);
                	mInstanceState.toIntent(detailIntent);
                	startActivity(detailIntent);
	            }
        }
    }

    @Override
    public void beforeAddNewFoto()
    {
    }

    @Override
    public void onLeaveActivity()
    {
        // Leaving through the navigation saves pending detail edits.
        if (mFragmentDetail != null) mFragmentDetail.Save();
    }

	@Override
	public void setCameraDestinationView(FotoListView view)
	{
		mFotoListViewFotoDestination = view;
	}
    
    /**
     * Saves pending edits, creates the uploader on first use, and uploads the TB folder built from
     * the project folder and TB guid of the instance state.
     */
    public void uploadTagesbericht()
    {
    	if (mFragmentMangelList != null)
    	{
            if (mFragmentDetail != null) mFragmentDetail.Save();

    		if (mTBUploader == null)
                mTBUploader = new TBUploader(this, null);
	        if (mTBUploader != null)
	        {
	        	TBDetails tbDetails = new TBDetails(mInstanceState.getFolderProjekt(), mInstanceState.getTBGuid());
                mTBUploader.uploadTagesbericht(tbDetails.getTBFolder());
	        }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// setActivityResult returns true when the uploader consumed the result; only otherwise are
		// photo results handled here.
		if (mTBUploader == null || !mTBUploader.setActivityResult(requestCode, resultCode, data))
		{
			//picture chosen from the gallery
			if (requestCode == BTBConstants.FOTO_LISTVIEW_PICK_IMAGE && resultCode == android.app.Activity.RESULT_OK) 
	        {
	            if (mFotoListViewFotoDestination==null) mFotoListViewFotoDestination = mFragmentDetail.getFotoListView();
	            if (mFotoListViewFotoDestination!=null)
	    		{
	    			mFotoListViewFotoDestination.AddGalleryFoto(data.getData());
	    			// Marking the detail as modified and saving at once stores the new photo with
	    			// the item.
	    			mFragmentDetail.setModified(true);
	    			mFragmentDetail.Save();
	    		}
            }
            //photo taken with the camera
            else if (requestCode == BTBConstants.FOTO_LISTVIEW_REQUEST_IMAGE_CAPTURE && 
                     resultCode == android.app.Activity.RESULT_OK &&
                     mFragmentDetail != null)
            {
	            if (mFotoListViewFotoDestination==null) mFotoListViewFotoDestination = mFragmentDetail.getFotoListView();
            	if (mFotoListViewFotoDestination!=null)
            	{
	            	mFotoListViewFotoDestination.AddNewCameraFoto();
            		mFragmentDetail.setModified(true);
	            	mFragmentDetail.Save();
            	}
            }
            else
                super.onActivityResult(requestCode, resultCode, data);
		}
    }
    
	@Override
    public void onItemDetailsModified(boolean modified)
    {
        // Only a reported modification refreshes the list rows.
        if (modified)
            if (mFragmentMangelList != null) mFragmentMangelList.notifyChanges();
    }
}
