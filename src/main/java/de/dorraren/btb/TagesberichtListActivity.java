/*
 * Hosts a project choice fragment and a daily report list fragment, with the choice fragment
 * reporting to the list, plus a report detail fragment when the layout has a detail container
 * (two-pane). Creation restores BTBInstanceState from the launch intent or the saved bundle,
 * decides whether projects download automatically, builds the navigation drawer and requests
 * missing permissions. A list selection goes through onItemSelected into the shared instance
 * state, which is written back to the intent and handed either to a new detail fragment or to a
 * detail activity. Back, home and onLeaveActivity save the current detail fragment first.
 */
package de.dorraren.btb;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.dorraren.btb.helper.ActivityHelper;

public class TagesberichtListActivity extends AppCompatActivity
    implements TagesberichtListFragment.Callbacks, MainNavigation.Callbacks, TagesberichtDetailFragment.Callbacks
{
  /**
   * True only when the layout contains the detail container; it decides whether selections open a
   * fragment or an activity, whether upload is offered and whether onResume reloads the list.
   */
  private boolean mTwoPane;
  private MainNavigation mMainNavigation;
  private TagesberichtListFragment mFragmentTagesberichtList;
  private ProjektChoiceFragment mFragmentProjektChoice;
  /**
   * Only assigned in two-pane mode, so in single-pane mode it stays null and every Save or upload
   * call below is skipped.
   */
  private TagesberichtDetailFragment mFragmentDetail;
  /**
   * Starts from the settings value and is cleared on a fresh start whose intent already names a
   * project folder or a restart; read in onCreateOptionsMenu.
   */
  private boolean mAutoDownload = true;
  /**
   * Starts false so the first onResume, right after onCreate, skips the reload; each later resume
   * reloads the list.
   */
  private boolean mReloadData = false;
  private BTBInstanceState mInstanceState = new BTBInstanceState();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Init runs before the state is filled from the intent or the bundle.
    mInstanceState.Init();
    mAutoDownload = new BTBSettings(getApplicationContext()).getImportAutoDownloadProjekt();

    // Only a fresh start reads the intent and may turn off auto download; a recreated activity
    // keeps the settings value.
    if (savedInstanceState == null) {
      // Retrieve status
      Intent intent = getIntent();

      mInstanceState.fromIntent(intent);
      if ((mInstanceState.getFolderProjekt().length() > 0) || (mInstanceState.getMainActivityRestarted().length() > 0))
        mAutoDownload = false;
    } else
      mInstanceState.fromBundle(savedInstanceState);

    ActivityHelper.setScreenOrientation(this);
    setContentView(R.layout.activity_tagesbericht_list);
    mFragmentProjektChoice = (ProjektChoiceFragment)getSupportFragmentManager().findFragmentById(R.id.projekt_choice);
    mFragmentTagesberichtList = (TagesberichtListFragment)getSupportFragmentManager().findFragmentById(R.id.tagesbericht_list);
    // Both fragments are looked up by id, so the layout must contain them; this line dereferences
    // the choice fragment directly.
    mFragmentProjektChoice.setCallbacksListener(mFragmentTagesberichtList);

    // If the detail container view is present in the layout, then the
    // activity should be in two-pane mode.
    if (findViewById(R.id.tagesbericht_detail_container) != null) {
      mTwoPane = true;

      // In two-pane mode, list items should be given the
      // 'activated' state when touched.
      mFragmentTagesberichtList.setActivateOnItemClick(true);
    }

    mMainNavigation = new MainNavigation(this, R.id.navigation_drawer_layout_tagesbericht_list, R.id.navigation_drawer_tagesbericht, true, false);

    CheckPermissions();
  }

  /**
   * Storage is checked first and location only when storage is granted, so at most one request is
   * made per call, each with its own request code.
   */
  private void CheckPermissions()
  {
    // Check for permissions
    boolean neededPermissionStorage = false;
    boolean neededPermissionLocation = false;

    if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
        (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
      neededPermissionStorage = true;
    if (!neededPermissionStorage && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
      neededPermissionLocation = true;

    if (neededPermissionStorage || neededPermissionLocation) {
      if (neededPermissionStorage) {
        // Request Both for Read and Write:
        // Fast reload the current activity, if permission are granted
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, BTBConstants.MY_PERMISSION_ACCESS_STORAGE);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, BTBConstants.MY_PERMISSION_ACCESS_LOCATION);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      // Both read and write must be granted; the activity is then restarted with its current
      // intent, which onItemSelected may have updated with the selection.
      case BTBConstants.MY_PERMISSION_ACCESS_STORAGE: {
        // If request is canceled then grantResult arrays are empty.
        if ((grantResults.length > 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
          Intent intent = getIntent();

          finish();
          startActivity(intent);
        } else {
          // On denial the dialog's OK button and cancelling both finish the activity.
          Resources res = getResources();
          AlertDialog.Builder alertDialogBuilder;

          alertDialogBuilder = new AlertDialog.Builder(this);
          alertDialogBuilder.setTitle(res.getString(R.string.app_permissions_title));
          alertDialogBuilder.setMessage(res.getString(R.string.app_permission_no_storage_access) + res.getString(R.string.app_permission_no_storage_access_hint));
          alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          });
          alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              finish();
            }
          });
          alertDialogBuilder.show();
        }
        return;
      }
      // Location denial only shows an explanation when the system says a rationale should be
      // shown; a grant or a cancelled request does nothing and the activity keeps running.
      case BTBConstants.MY_PERMISSION_ACCESS_LOCATION: {
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
          // permission denied
          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Show an explanation to the user
            Resources res = getResources();
            AlertDialog.Builder alertDialogBuilder;

            alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(res.getString(R.string.app_permissions_title));
            alertDialogBuilder.setMessage(res.getString(R.string.app_permission_no_location_access));
            alertDialogBuilder.show();
          }
        }
        return;
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The detail fragment is saved before the default back handling runs.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (mFragmentDetail != null)
        mFragmentDetail.Save();
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onResume()
  {
    // Reloading is limited to single-pane mode; in two-pane mode the detail fragment reports
    // changes through onTBModified.
    if (!mTwoPane) {
      if (mFragmentTagesberichtList != null) {
        if (mReloadData) {
          mFragmentTagesberichtList.reloadData();
        } else {
          mReloadData = true;
        }
      }
    }

    super.onResume();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_tagesbericht_list, menu);
    // Upload acts through the detail pane, so only two-pane offers it; on the phone the report
    // detail uploads.
    menu.findItem(R.id.menu_tagesbericht_upload).setVisible(mTwoPane);

    // Navigation is enabled only when the choice fragment exists and has projects.
    boolean activated = (mFragmentProjektChoice != null) && mFragmentProjektChoice.existProjekte();

    mMainNavigation.setActivated(activated);
    // mAutoDownload is not cleared here, so every creation of the options menu while it is true
    // repeats this step.
    if (mAutoDownload && (mFragmentProjektChoice != null)) {
      // Download projekte, automatically
      BTBSettings settings;

      settings = new BTBSettings(getApplicationContext());
      // With an account name set, projects are downloaded; without one, settings open only when no
      // project exists, and with existing projects nothing happens.
      if (settings.getImportAccountName().length() > 0) {
        // Auto download projekte data
        mFragmentProjektChoice.downloadProjekt(true);
      } else if (!activated) {
        // Auto call Settings
        MainNavigation.startActivitySettings(this, mInstanceState);
      }
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    // Home saves the detail before toggling the drawer.
    if (id == android.R.id.home) {
      if (mFragmentDetail != null)
        mFragmentDetail.Save();
      mMainNavigation.OpenOrClose();
      return true;
    } else if (id == R.id.menu_tagesbericht_list_addTagesbericht) {
      if (mFragmentTagesberichtList != null)
        mFragmentTagesberichtList.addTagesbericht();
      return true;
    } else if (id == R.id.menu_tagesbericht_download) {
      if (mFragmentTagesberichtList != null)
        mFragmentTagesberichtList.downloadTagesbericht();
      return true;
    } else if (id == R.id.menu_tagesbericht_projekt_download) {
      if (mFragmentProjektChoice != null)
        mFragmentProjektChoice.downloadProjekt();
      return true;
    } else if (id == R.id.menu_tagesbericht_projekt_delete) {
      if (mFragmentProjektChoice != null)
        mFragmentProjektChoice.deleteProjekt();
      return true;
    } else if (id == R.id.menu_tagesbericht_upload) {
      // This item is visible only in two-pane mode, and the upload runs only when a detail
      // fragment is shown.
      if (mFragmentDetail != null)
        mFragmentDetail.uploadTagesbericht();
      return true;
    } else if (id == R.id.menu_settings) {
      MainNavigation.startActivitySettings(this, mInstanceState);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onLeaveActivity() {
    if (mFragmentDetail != null)
      mFragmentDetail.Save();
  }

  /**
   * Callback method from {@link TagesberichtListFragment.Callbacks}
   * indicating that the item with the given ID was selected.
   */
  @Override
  public void onItemSelected(BTBTagesberichtListe liste, String tbGuid, boolean openDetailActivity)
  {
    // Folder and project number come from the list fragment, the report id from the argument;
    // writing them into the activity's own intent lets the permission restart reopen the same
    // selection.
    BTBInstanceState instanceState = mFragmentTagesberichtList.getInstanceState();

    mInstanceState.setFolderProjekt(instanceState.getFolderProjekt());
    mInstanceState.setProjektNr(instanceState.getProjektNr());
    mInstanceState.setTBGuid(tbGuid);
    mInstanceState.toIntent(getIntent());

    // An empty report id deactivates navigation.
    if (mMainNavigation != null)
      if (tbGuid.length() == 0)
        mMainNavigation.setActivated(false);

    if (mTwoPane) {
      // The previous detail is saved before it is replaced.
      if (mFragmentDetail != null)
        mFragmentDetail.Save();

      if ((tbGuid != null) && (tbGuid.length() > 0)) {
        Bundle arguments = new Bundle();

        mInstanceState.toBundle(arguments);
        mFragmentDetail = new TagesberichtDetailFragment();
        mFragmentDetail.setArguments(arguments);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.tagesbericht_detail_container, mFragmentDetail)
                .commit();
        // Setting this activity as listener routes the detail fragment's changes back through
        // onTBModified.
        mFragmentDetail.setCallbacksListener(this);
      } else {
        // With no report selected the old detail view is hidden and the reference dropped, so
        // later Save and upload calls are skipped.
        if (mFragmentDetail != null) {
          mFragmentDetail.getView().setVisibility(View.INVISIBLE);
          mFragmentDetail = null;
        }
      }
    } else {
      // In single-pane mode the detail activity opens only when requested and the id is non-empty;
      // otherwise only the state is updated.
      if (openDetailActivity && (tbGuid != null) && (tbGuid.length() > 0)) {
        // In single-pane mode, simply start the detail activity
        // for the selected item ID.
        Intent detailIntent = new Intent(this, TagesberichtDetailActivity.class);

        mInstanceState.toIntent(detailIntent);
        startActivity(detailIntent);
      }
    }
  }

  @Override
  public void onTBModified(TBDetails details)
  {
    // Forwards a changed report to the list fragment so its entry reflects the edit.
    if (mFragmentTagesberichtList != null)
      mFragmentTagesberichtList.updateTB(details);
  }
}
