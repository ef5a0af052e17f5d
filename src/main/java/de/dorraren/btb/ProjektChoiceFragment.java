package de.dorraren.btb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import de.dorraren.btb.AvaProjektListe.AvaProjektItem;
import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.FileHelper;
import de.dorraren.btb.helper.NetworkHelper;
import de.dorraren.btb.helper.NumericHelper;

/**
 * Project chooser above the report list: a spinner with the downloaded projects (projekte.xml in
 * the app root). It also downloads the projects from the cloud account and deletes a project.
 */
public class ProjektChoiceFragment extends Fragment implements AdapterView.OnItemSelectedListener, CloudDrive.CloudDriveDownloadListener
{
	public interface Callbacks
	{
		/** A project was chosen; null when no project is left. */
		public void projektSelected(AvaProjektItem btbProjektItem);
	}

	private Callbacks mCallbacks;
	private AvaProjektListe mProjektListe;
	private ArrayAdapter<AvaProjektItem> mAdapter;
	private Spinner mSpinner;
	/** Folder of the shown project; projektSelected is only fired when it changes. */
	private String mProjektFolder;
	private CloudDrive mCloudDrive;
	private ProgressDialog mProgressDialog;


	public ProjektChoiceFragment()
	{
		super();
	}

	public void setCallbacksListener(Object callbacksListener)
	{
		if (callbacksListener instanceof ProjektChoiceFragment.Callbacks)
			mCallbacks = (ProjektChoiceFragment.Callbacks) callbacksListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The report list keeps the current project folder in the activity's intent.
		BTBInstanceState instanceState = new BTBInstanceState();
		instanceState.fromIntent(getActivity().getIntent());
		mProjektFolder = instanceState.getFolderProjekt();

		// Load alone leaves Nummer and Bezeichnung empty; they come from each Projekt.xml.
		mProjektListe = new AvaProjektListe(getAppRootDir());
		mProjektListe.Load();
		mProjektListe.updateProjektProperties();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_projekt_choice, container, false);

		mAdapter = new ArrayAdapter<AvaProjektItem>(getActivity(), R.layout.spinner_item_textview, mProjektListe.ITEMS);
		mAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
		mSpinner = (Spinner) v.findViewById(R.id.projekt_choice_spinner);
		mSpinner.setAdapter(mAdapter);

		// Preselect the project of the intent, else the default project of the settings, else the
		// first. The spinner reports it after layout, when the report list is ready.
		String strFolder = mProjektFolder.length() > 0 ? mProjektFolder : new BTBSettings(getActivity()).getCurrentProjektFolder();
		for (int i = 0; i < mProjektListe.ITEMS.size(); i++)
			if (getProjektFolder(mProjektListe.ITEMS.get(i)).equals(strFolder))
				mSpinner.setSelection(i);
		mSpinner.setOnItemSelectedListener(this);

		return v;
	}

	@Override
	public void onResume()
	{
		if (mCloudDrive != null)
			mCloudDrive.InitAccess(getActivity());

		super.onResume();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		AvaProjektItem item = mProjektListe.ITEMS.get(position);
		String strFolder = getProjektFolder(item);

		// The project already shown keeps its selected report.
		if (!strFolder.equals(mProjektFolder))
		{
			mProjektFolder = strFolder;
			if (mCallbacks != null)
				mCallbacks.projektSelected(item);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	public boolean existProjekte()
	{
		return mProjektListe != null && mProjektListe.ITEMS.size() > 0;
	}

	/**
	 * Deletes the chosen project's folder and its entry, after confirmation; the next project is
	 * then shown.
	 */
	public void deleteProjekt()
	{
		final AvaProjektItem item = (AvaProjektItem) mSpinner.getSelectedItem();
		if (item != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.projekt_delete_msgbox_title);
			builder.setMessage(getResources().getString(R.string.projekt_delete_msgbox_message).replace("#bez#", item.getNummerUndBezeichnung()));
			builder.setNegativeButton(R.string.projekt_delete_msgbox_Cancel, null);
			builder.setPositiveButton(R.string.projekt_delete_msgbox_OK, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					new FileHelper().deleteFolder(getProjektFolder(item));
					mProjektListe.deleteAvaProjektItem(item);
					mAdapter.notifyDataSetChanged();

					AvaProjektItem next = null;
					mProjektFolder = "";
					if (existProjekte())
					{
						next = mProjektListe.ITEMS.get(0);
						mProjektFolder = getProjektFolder(next);
						mSpinner.setSelection(0);
					}
					if (mCallbacks != null)
						mCallbacks.projektSelected(next);
				}
			});
			builder.show();
		}
	}

	public void downloadProjekt()
	{
		downloadProjekt(false);
	}

	/**
	 * @param bAuto the automatic download at start: it asks for no date and uses the last import
	 *              date.
	 */
	public void downloadProjekt(boolean bAuto)
	{
		final Resources resources = getResources();

		if (!NetworkHelper.IsConnected(getActivity()))
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(resources.getString(R.string.projekt_download_dialag_error_no_inet_titel));
			dialog.setMessage(resources.getString(R.string.projekt_download_dialag_error_message_no_internet_access));
			dialog.show();
			return;
		}

		// Datei Import am Stichtag erfragen (as in BTBOptionsFragment)
		final java.util.Date lastImportDate = new BTBSettings(getActivity()).getLastImportDate();
		if (bAuto || DateHelper.isDateUndef(lastImportDate))
		{
			runDownloadProjekt();
			return;
		}

		DownLoadDateDialog downLoadDateDialog = new DownLoadDateDialog(getActivity(), resources.getString(R.string.dialog_download_date_title_prj));
		downLoadDateDialog.setDateDialogListener(new DownLoadDateDialog.DateDialogListener()
		{
			@Override
			public void onOK(java.util.Date selectedDate)
			{
				BTBSettings btbSettings = new BTBSettings(getActivity());
				if (DateHelper.CompareDates(selectedDate, lastImportDate) < 0)
				{
					btbSettings.setLastImportDate(selectedDate);
					btbSettings.save();
				}
				runDownloadProjekt();
			}
		});
		downLoadDateDialog.setDate(lastImportDate);
		downLoadDateDialog.show();
	}

	private void runDownloadProjekt()
	{
		if (mCloudDrive == null)
			mCloudDrive = new CloudDrive(getActivity(), this);

		mCloudDrive.reInit(); // Credentials und Listeners neu
		mCloudDrive.setCloudDriveDownloadListener(this);

		if (mProgressDialog == null)
			mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getResources().getString(R.string.projekt_downloading));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		mCloudDrive.DownLoad(); // OnDownloadCompleted wird aufgerufen wenn der Download abgeschlossen ist
	}

	@Override
	public void OnDownloadProgress(CloudDrive cd, int nFileNumber, int nCount, String sFileName)
	{
		if (mProgressDialog != null)
		{
			Resources resources = getActivity().getResources();
			final String sanzeige = ((nCount > 0) ? (resources.getString(R.string.projekt_downloading_file))
					: (resources.getString(R.string.projekt_downloading_file_onlynr)))
					.replace("#download_file#", sFileName)
					.replaceAll("#datei_nr#", NumericHelper.IntToString(nFileNumber, 0))
					.replaceAll("#datei_anzahl#", NumericHelper.IntToString(nCount, 0));
			mProgressDialog.setMessage(sanzeige);
		}
	}

	@Override
	public void OnDownloadCompleted(CloudDrive cd)
	{
		if (cd == mCloudDrive)
		{
			if (mProgressDialog != null)
				mProgressDialog.dismiss();

			if (mCloudDrive.hasErrors())
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(getResources().getString(R.string.projekt_download_dialog_error_title));
				dialog.setMessage(mCloudDrive.getErrorMessage());
				dialog.show();
			}
			else
			{
				// As after the report download: the screen starts again with the new projects; the
				// restart marker keeps it from downloading again.
				BTBInstanceState instanceState = new BTBInstanceState();
				instanceState.fromIntent(getActivity().getIntent());
				instanceState.setMainActivityRestarted("true");
				Intent intent = new Intent(getActivity(), TagesberichtListActivity.class);
				instanceState.toIntent(intent);
				startActivity(intent);
				getActivity().finish();
			}
		}
	}

	private String getAppRootDir()
	{
		return new FileHelper().getAppRootDir(getActivity(), true).getPath();
	}

	/** Same folder as TagesberichtListFragment.projektSelected uses. */
	private String getProjektFolder(AvaProjektItem item)
	{
		return getAppRootDir() + "/Projekt_" + item.getId();
	}
}
