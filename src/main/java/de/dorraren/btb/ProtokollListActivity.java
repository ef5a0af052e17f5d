/*
 * Hosts the list of minutes for one daily report and shows the selected item either in a detail
 * fragment beside the list or in a separate ProtokollDetailActivity, depending on whether the
 * layout has a detail container. Project, report and selected item travel in a BTBInstanceState,
 * filled from the launching intent or the saved bundle and passed on to the detail fragment or
 * detail activity. The open detail fragment is saved before a new item replaces it, on back, on
 * the home button, before an upload and when the navigation reports leaving. Activity results go
 * first to the uploader, and the rest add gallery or camera photos to a photo list view.
 */
package de.dorraren.btb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import de.dorraren.btb.helper.ActivityHelper;

public class ProtokollListActivity extends AppCompatActivity
    implements ProtokollListFragment.Callbacks , ProtokollDetailFragment.Callbacks, MainNavigation.Callbacks, FotoListView.InterfaceCameraActivity
{
    /**
     * Set only when the layout has a detail container; it decides whether a selection replaces the
     * detail fragment in place or starts a detail activity.
     */
    private boolean mTwoPane;
    private ProtokollListFragment mFragmentProtokollList;
    private ProtokollDetailFragment mFragmentDetail;
    private MainNavigation mMainNavigation;
    private Menu mMenu;
    private TBUploader mTBUploader;

    /**
     * Stays false through the first onResume, so the list loaded during onCreate is not loaded
     * twice; every later resume in single-pane mode reloads it, for example after returning from
     * the detail activity.
     */
    private boolean mReloadData = false;
    private BTBInstanceState mInstanceState = new BTBInstanceState();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset first, then filled from the intent on first creation or from the bundle when the
        // activity is recreated.
        mInstanceState.Init();

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mInstanceState.fromIntent(intent);
        } else {
            mInstanceState.fromBundle(savedInstanceState);
        }

        ActivityHelper.setScreenOrientation(this);
        setContentView(R.layout.activity_protokoll_list);

        FragmentManager fm = getSupportFragmentManager();
        mFragmentProtokollList = (ProtokollListFragment) fm.findFragmentById(R.id.protokoll_list);


        // In two-pane mode the list fragment reports its activated item right away with
        // startDetail false, so onItemSelected below fills the detail pane without a click.
        if (findViewById(R.id.protokoll_detail_container) != null) {
            mTwoPane = true;
            mFragmentProtokollList.setActivateOnItemClick(true);
        }

        // mTwoPane must already be set here, because the last argument depends on it.
        mMainNavigation = new MainNavigation(this
                ,R.id.navigation_drawer_layout_protokoll_list
                ,R.id.navigation_drawer_protokoll
                ,true
                ,!mTwoPane
        );
        // The header text is a template: each "#prjnr#" is replaced with the project number and
        // each "#tbdate#" with the report date the list fragment formats.
        TextView titleView = (TextView) findViewById(R.id.protokoll_list_header_Bezeichnung);
        String bez = titleView.getText().toString();
        bez = bez.replaceAll("#prjnr#",mInstanceState.getProjektNr());
        bez = bez.replaceAll("#tbdate#",mFragmentProtokollList.getTBDate());
        titleView.setText(bez);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean handled = false;

        // Only the open detail is saved; handled stays false, so super still processes the back
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK)  {
            // back pressed -> close activity
            if (mFragmentDetail != null) {
                mFragmentDetail.save();
            }
        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    protected void onResume()  {
        if (!mTwoPane && mFragmentProtokollList != null) {
            if (mReloadData) {
                mFragmentProtokollList.reloadData();
            } else {
                mReloadData = true;
            }
        }

        // An uploader, once created, has InitAccess called again on every resume.
        if (mTBUploader != null) {
            mTBUploader.InitAccess(this);
        }

        super.onResume();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent,name,context,attrs);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Runs after super, so the fields of mInstanceState are added to the same bundle.
        mInstanceState.toBundle(savedInstanceState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_protokoll_list, menu);

        mMenu = menu;
        UpdateMenu();

        return true;
    }

    /**
     * Both items need an activated row; duplication also needs that row to be an instruction. It
     * is called again on every selection, because the activated row changes what is allowed.
     */
    private void UpdateMenu() {
        if (mMenu != null && mFragmentProtokollList != null) {
            MenuItem mi;

            mi = mMenu.findItem(R.id.menu_protokoll_list_addProtokollAnweisung);
            if (mi != null) {
                mi.setEnabled(mFragmentProtokollList.canAddProtokollAnweisung());
            }

            mi = mMenu.findItem(R.id.menu_protokoll_list_dupProtokollAnweisung);
            if (mi != null) {
                mi.setEnabled(mFragmentProtokollList.canDupProtokollAnweisung());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        // The detail is saved before the navigation drawer is opened or closed.
        if (id == android.R.id.home) {
            if (mFragmentDetail != null) {
                mFragmentDetail.save();
            }
            mMainNavigation.OpenOrClose();
            handled = true;
        } else if (id == R.id.menu_tagesbericht_upload) {
            uploadTagesbericht();
            handled = true;
        } else if (id == R.id.menu_settings) {
            MainNavigation.startActivitySettings(this, mInstanceState);
            handled = true;
        } else if (id == R.id.menu_protokoll_list_addProtokoll) {
            mFragmentProtokollList.addProtokoll();
            handled = true;
        } else if (id == R.id.menu_protokoll_list_addProtokollAnweisung) {
            mFragmentProtokollList.addProtokollAnweisung();
            handled = true;
        } else if (id == R.id.menu_protokoll_list_dupProtokollAnweisung) {
            mFragmentProtokollList.dupProtokollAnweisung();
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onItemSelected(TBProtokollListe protokollListe,String id,boolean startDetail) {
        UpdateMenu();
        mInstanceState.setItemID(id);
        mInstanceState.setItemClassName(TBProtokollListe.TBProtokollItem.class.getName());
        // The previous detail is saved before it is replaced. An empty id hides the old detail
        // view and drops the reference, so later saves skip it.
        if (mTwoPane) {
            if (mFragmentDetail != null) {
                mFragmentDetail.save();
            }

            if (id != null && id.length() > 0) {
                Bundle arguments = new Bundle();
                mInstanceState.toBundle(arguments);

                mFragmentDetail = new ProtokollDetailFragment();
                mFragmentDetail.setTBProtokollListe(protokollListe);
                mFragmentDetail.setArguments(arguments);
                mFragmentDetail.setListenerCallbacks(this);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.protokoll_detail_container, mFragmentDetail)
                        .commit();
            } else {
                if (mFragmentDetail != null) {
                    mFragmentDetail.getView().setVisibility(View.INVISIBLE);
                    mFragmentDetail = null;
                }
            }
        } else {
            // In single-pane mode only a user selection with a non-empty id opens the detail
            // activity; automatic reports with startDetail false only update the menu and state.
            if (startDetail) {
                if (id != null && id.length() > 0) {
                    Intent detailIntent = new Intent(this, ProtokollDetailActivity.class);
                    mInstanceState.toIntent(detailIntent);
                    startActivity(detailIntent);
                }
            }
        }
    }

    /**
     * The uploader is created on first use and then kept, so onResume and onActivityResult can
     * reach it. The report folder comes from a TBDetails built from the project folder and report
     * guid.
     */
    public void uploadTagesbericht() {
        if (mFragmentProtokollList != null) {
            if (mFragmentDetail != null) {
                mFragmentDetail.save();
            }
            if (mTBUploader == null) {
                mTBUploader = new TBUploader(this,null);
            }
            if (mTBUploader != null) {
                TBDetails tbDetails = new TBDetails(mInstanceState.getFolderProjekt(),mInstanceState.getTBGuid());
                mTBUploader.uploadTagesbericht(tbDetails.getTBFolder());
            }
        }
    }

    @Override
    public void onLeaveActivity() {
        if (mFragmentDetail != null) {
            mFragmentDetail.save();
        }
    }

    @Override
    public void beforeAddNewFoto() {
    }

    /**
     * Set by setCameraDestinationView; when null, onActivityResult falls back to the detail
     * fragment's photo list.
     */
    private FotoListView mFotoListViewFotoDestination;

    @Override
    public void setCameraDestinationView(FotoListView fotoDestination) {
        mFotoListViewFotoDestination = fotoDestination;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean processed = false;

        // The uploader gets the result first; only results it does not process reach the photo
        // handling.
        if (mTBUploader != null) {
            processed = mTBUploader.setActivityResult(requestCode, resultCode, data);
        }

        if (!processed) {
            // 2: gallery pick, 1: camera picture
            if (requestCode == BTBConstants.FOTO_LISTVIEW_PICK_IMAGE && resultCode == RESULT_OK) {
                // Once taken from the detail fragment, the destination is kept for later results.
                if (mFotoListViewFotoDestination == null) {
                    mFotoListViewFotoDestination = mFragmentDetail.getFotoListView();
                }
                if (mFotoListViewFotoDestination != null) {
                    Uri fotoUri = data.getData();
                    mFotoListViewFotoDestination.AddGalleryFoto(fotoUri);
                    // Marking the detail as modified before saving stores the added photo.
                    mFragmentDetail.setModified(true);
                    mFragmentDetail.save();
                }
            } else if (requestCode == BTBConstants.FOTO_LISTVIEW_REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
                if (mFotoListViewFotoDestination == null) {
                    mFotoListViewFotoDestination = mFragmentDetail.getFotoListView();
                }
                if (mFotoListViewFotoDestination != null) {
                    // No data is read from the result intent here.
                    mFotoListViewFotoDestination.AddNewCameraFoto();
                    mFragmentDetail.setModified(true);
                    mFragmentDetail.save();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onItemDetailsModified(boolean modified) {
        // Unmodified notifications are ignored; modified ones redraw the list rows.
        if (modified && mFragmentProtokollList != null) {
            mFragmentProtokollList.notifyChanges();
        }
    }
}
