/*
 * Hosts one FotoDetailFragment for editing a photo, with delete, undo and redo in the action bar.
 * The activity state comes from the intent on first start or from the saved bundle. It is passed
 * to the fragment as arguments and written back in onSaveInstanceState. The fragment reports edits
 * through onFotoModified, which refreshes the enabled state of undo and redo. Leaving by Up or
 * Back saves the photo before MainNavigation.backToCaller.
 */
package de.dorraren.btb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Diese Activity dient der Bearbeitung eines Fotos.
 */
public class FotoDetailActivity extends AppCompatActivity implements DialogInterface.OnClickListener, FotoDetailFragment.Callbacks
{
	/**
	 * Holds the hash code of the delete dialog's builder. onClick compares it with the hash code
	 * of the dialog it receives.
	 */
	private int						mHashCodeDialogDelete;

	private BTBInstanceState 		mInstanceState	= new BTBInstanceState();
	private FotoDetailFragment		mFragment;
	private Menu					mMenu;

	public FotoDetailActivity()
	{
		super();
		// Init runs at construction, before onCreate fills the state from the intent or the
		// bundle.
		mInstanceState.Init();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foto_detail);

		// Show the app icon and make it clickable
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.mipmap.ic_launcher);
		}
		if (savedInstanceState == null)
		{
			mInstanceState.fromIntent(getIntent());
		}
		else
		{
			mInstanceState.fromBundle(savedInstanceState);
			// The restored fragment is fetched again, so no second one is added and it gets the listener.
			mFragment = (FotoDetailFragment) getSupportFragmentManager().findFragmentById(R.id.foto_detail_container);
		}
		// On first start no fragment exists yet, so one is created with the current state as its
		// arguments.
		if(mFragment == null) {
			Bundle arguments = new Bundle();
			mInstanceState.toBundle(arguments);

			mFragment = new FotoDetailFragment();
			mFragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.foto_detail_container, mFragment).commit();
		}
		if(mFragment != null) {
			mFragment.setListenerCallbacks(this);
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
		// The menu is kept so that UpdateMenu can change undo and redo later, and the call below
		// sets their first enabled state.
		mMenu = menu;
		getMenuInflater().inflate(R.menu.menu_foto_detail, menu);
		UpdateMenu();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.menu_foto_detail_delete)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			mHashCodeDialogDelete = builder.hashCode();

			builder.setTitle(R.string.listitem_foto_delete_msgbox_title);
			builder.setPositiveButton(R.string.listitem_foto_delete_msgbox_OK, this);
			builder.setNegativeButton(R.string.listitem_foto_delete_msgbox_Cancel, this);
			builder.setMessage(R.string.listitem_foto_delete_msgbox_message);
			builder.show();
		}
		else if (id == R.id.menu_foto_detail_undo)
		{
			mFragment.undo();
		}
		else if (id == R.id.menu_foto_detail_redo)
		{
			mFragment.redo();
		}
		else if (id == android.R.id.home)
		{
			// Up returns the result of backToCaller directly, so the superclass handler is not run
			// for it.
			return backToCaller();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(DialogInterface dialog, int button)
	{
		// The delete branch runs only when the dialog's hash code differs from the stored builder
		// hash code.
		if (mHashCodeDialogDelete != dialog.hashCode())
		{
			switch (button)
			{
				case DialogInterface.BUTTON_POSITIVE:
					// After a successful delete, an empty photo list leaves nothing to show, so
					// the activity returns to its caller.
					if(mFragment.DeleteFoto())
					{
						if(mFragment.isEmptyTBFotoListe())
						{
							backToCaller();
						}
					}
					break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back returns as Up does, so the caller is rebuilt with the saved photo. Any other key
		// press saves the photo first as well.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return backToCaller();
		}
		if(mFragment != null) {
			mFragment.Save();
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean backToCaller()
	{
		if(mFragment != null) {
			mFragment.Save();
		}
		// The result of MainNavigation.backToCaller is passed on as the handled flag for the key
		// or menu event.
		return MainNavigation.backToCaller(this, mInstanceState);
	}

	@Override
	public void onFotoModified(boolean bModified)
	{
		// The flag is not read, and every report refreshes the menu.
		UpdateMenu();
	}

	private void UpdateMenu()
	{
		// The fragment can report changes before the menu exists. In that case nothing happens,
		// and onCreateOptionsMenu applies the state later.
		if(mMenu != null && mFragment != null) {
			MenuItem item = mMenu.findItem(R.id.menu_foto_detail_undo);
			if (item != null) {
				item.setEnabled(mFragment.canUndo());
			}
			item = mMenu.findItem(R.id.menu_foto_detail_redo);
			if (item != null) {
				item.setEnabled(mFragment.canRedo());
			}
		}
	}
}
