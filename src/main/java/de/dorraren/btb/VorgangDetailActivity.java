/*
 * Hosts VorgangDetailFragment and saves it before the screen is left by back or up, before state
 * is stored, before an upload and after each added photo. On first start the intent's values go
 * through mInstanceState into the fragment's arguments; on recreation the saved bundle is read
 * instead and the existing fragment is looked up again. The menu offers up navigation to
 * VorgangListActivity, an upload through a TBUploader that is created on first use, and the
 * settings screen. Activity results go to the uploader first, and only unhandled ones are treated
 * as gallery or camera photos for the FotoListView that registered itself as the destination.
 */
package de.dorraren.btb;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import de.dorraren.btb.helper.ActivityHelper;

public class VorgangDetailActivity
        extends AppCompatActivity implements FotoListView.InterfaceCameraActivity {

    /**
     * Every Save call goes through this field, so it must point to the fragment in the container,
     * whether new or restored.
     */
    private VorgangDetailFragment mFragment;
    /**
     * Stays null until the first upload; once created it gets each activity result first and is
     * re-initialised in onResume.
     */
    private TBUploader mTBUploader;
    /**
     * Set by a FotoListView before it asks for a photo; the camera result needs it, while the
     * gallery result falls back to the fragment's list.
     */
    private FotoListView mFotoListViewFotoDestination;
    private BTBInstanceState mInstanceState=new BTBInstanceState();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set screen orientation
        ActivityHelper.setScreenOrientation(this);

        setContentView(R.layout.activity_vorgang_detail);
        // Back Home-Button in der Actionbar anzeigen
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.mipmap.ic_launcher);
        }
        // The fragment is only added on first start; after recreation the FragmentManager restores
        // it, and adding it again would put a second one in the container.
        if(savedInstanceState==null){
            Bundle arg = new Bundle();
            Intent intent=getIntent();
            // Intent values pass through the state object into a bundle, so the fragment gets the
            // same values as its arguments.
            mInstanceState.fromIntent(intent);
            mInstanceState.toBundle(arg);

            mFragment=new VorgangDetailFragment();
            mFragment.setArguments(arg);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.vorgang_detail_container, mFragment)
                    .commit();
        }
        else {
            mInstanceState.fromBundle(savedInstanceState);
            // The restored fragment is fetched again, so saving and photo results keep working.
            mFragment = (VorgangDetailFragment) getSupportFragmentManager().findFragmentById(R.id.vorgang_detail_container);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Saves before the default back handling closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && mFragment != null) {
            mFragment.Save();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fragment's data is written before the state is stored, since the activity may be
        // stopped or destroyed afterwards.
        if(mFragment!=null){
            mFragment.Save();
        }
        mInstanceState.toBundle(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vorgang_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            if(mFragment!=null) {
                mFragment.Save();
            }
            // Back to parent as NavUtils does without platform support: the list is brought back
            // (CLEAR_TOP) or started, since no screen below in the task is the list
            Intent in = new Intent(this, VorgangListActivity.class);
            // The caller's class name travels in the intent along with the other state values.
            mInstanceState.setCallerActivityClassName(getClass().getName());
            mInstanceState.toIntent(in);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
            finish();
            return true;
        }
        if (id == R.id.menu_tagesbericht_upload) {
            uploadTagesbericht();
            return true;
        }
        if (id == R.id.menu_settings) {
            MainNavigation.startActivitySettings(this, mInstanceState);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // - - - - - - - - Implementierung des Interface CameraActivity - - - - - - - - -

    @Override
    public void beforeAddNewFoto() {
    }

    @Override
    public void setCameraDestinationView(FotoListView fotoListViewDestination) {
        mFotoListViewFotoDestination = fotoListViewDestination;
    }

    // - - - - - - - - Eigene Methoden - - - - - - - - - - - - - - - - - - - - -

    // Methode zum Hochladen des Tagesberichtes, in den gewechselt wird
    public void uploadTagesbericht() {
        if (mFragment != null) {
            mFragment.Save();
            // Created on first use with this activity as its host.
            if (mTBUploader == null) {
                mTBUploader = new TBUploader(this, null);
            }
            if (mTBUploader != null) {
                // The upload folder is derived from the project folder and the TB guid in the
                // current state.
                TBDetails tbDetails = new TBDetails(mInstanceState.getFolderProjekt(), mInstanceState.getTBGuid());
                mTBUploader.uploadTagesbericht(tbDetails.getTBFolder());
            }
        }
    }

    // - - - - - - - - Activity Methoden - - - - - - - - - - - - - - - - - - - -

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // falls das ActivityResult vom TBUploader verarbeitet wird, ist hier nichts weiter zu tun
        if (mTBUploader == null || !mTBUploader.setActivityResult(requestCode, resultCode, data)) {
            // requestCode 2: Foto aus der Galerie
            if (requestCode == BTBConstants.FOTO_LISTVIEW_PICK_IMAGE && resultCode == RESULT_OK) {
                // After recreation this field is null, so the gallery result falls back to the
                // fragment's foto list.
                if (mFotoListViewFotoDestination == null) {
                    mFotoListViewFotoDestination = mFragment.getFotoListView();
                }
                if (mFotoListViewFotoDestination != null) {
                    // The result intent's data is the URI of the image picked in the gallery.
                    mFotoListViewFotoDestination.AddGalleryFoto(data.getData());
                    // Marks the fragment as changed and saves it at once, so the added photo is
                    // kept without further user action.
                    mFragment.setModified(true);
                    mFragment.Save();
                }
            }
            // requestCode 1: neues Foto der Kamera
            else if (requestCode == BTBConstants.FOTO_LISTVIEW_REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
                // Unlike the gallery case there is no fallback, so a camera result with no
                // registered destination is not added.
                if (mFotoListViewFotoDestination != null) {
                    mFotoListViewFotoDestination.AddNewCameraFoto();
                    mFragment.setModified(true);
                    mFragment.Save();
                }
            }
            else {
                // Other results go to the superclass, which also passes them on to fragments.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onResume() {
        // Only an uploader that already exists is set up again, before the activity becomes
        // active.
        if (mTBUploader != null) mTBUploader.InitAccess(this);
        super.onResume();
    }

}
