/*
 * Options screen that binds the cloud account, auto-download and weather switches plus a folder
 * field to BTBSettings, persists each change and redraws the controls from the stored values.
 * Logins and project downloads go through a CloudDrive, and its results come back through the
 * login and download listener methods, which show dialogs. The flag bDataSetting is shared by view
 * setup and the switch listener. It makes programmatic setChecked calls pass without writing
 * settings. onCreate must run before onCreateView, because the settings object it creates is read
 * during view setup.
 */
package de.dorraren.btb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.NetworkHelper;
import de.dorraren.btb.helper.NumericHelper;
import de.dorraren.btb.helper.ViewHelper;

/**
 * Acts as its own CloudDrive login and download listener. The callbacks match only the CloudDrive
 * currently held in mCloudDrive.
 */
public class BTBOptionsFragment extends Fragment implements CloudDrive.CloudDriveDownloadListener, CloudDrive.CloudDriveLoginListener
{
	public interface Callbacks
	{
		public void onOptionsModified(boolean sync);
	}

    /**
     * Created in onCreate. saveSettings sets it to null after a logout, and loginCloudAccount or
     * runDownloadProjekt then creates a new one when needed.
     */
    private CloudDrive mCloudDrive;
    private BTBSettings mBTBSettings;
	private Switch mSwitchOneDrive;
	private Switch mSwitchDropbox;
	private EditText mEditTextAccountFolder;
	private TextView mTextViewAccountName;
	private ImageView mImageViewDonwload;
	private Switch mSwitchAutoDownloadProjekt;
	private Switch mSwitchWheaterLocationRequest;
	private Switch mSwitchWheaterAddressRequest;
	private ImageView mImageViewExpandSyncAccount;
	private LinearLayout mLinearLayoutDataPanelSyncAccount;
	private ImageView mImageViewExpandWheather;
	private LinearLayout mLinearLayoutDataPanelWheather;

	/**
	 * Filled in onCreate, taking fragment arguments in preference to saved state.
	 */
	private BTBInstanceState mInstanceState = new BTBInstanceState();
	private ProgressDialog mProgressDialog;
	/**
	 * True while the controls are being set from code. The switch listener ignores events while it
	 * is true, so updateUI can call setChecked without storing or logging in again.
	 */
	private boolean bDataSetting;


	/**
	 * The flag starts false, so the first onCreateView binds and wires the views.
	 */
	public BTBOptionsFragment()
	{
		super();
		mInstanceState.Init();
		bDataSetting = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created only when missing, so an instance that runs onCreate again keeps its existing
		// settings and cloud drive.
		if (mBTBSettings == null)
			mBTBSettings = new BTBSettings(getActivity());

		if (mCloudDrive == null)
			mCloudDrive = new CloudDrive(getActivity(), this);

		Bundle arguments = getArguments();
		if (arguments != null)
		{
			mInstanceState.fromBundle(arguments);
		} else
			if (savedInstanceState != null)
				mInstanceState.fromBundle(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The flag is saved and set to true for the whole setup, then restored at the end. If
		// setup is already running, the layout is inflated but returned without bound views or
		// listeners.
		final boolean bSave = bDataSetting;

		View v = inflater.inflate(R.layout.fragment_btb_einstellungen, container, false);

		if (!bSave)
		{
			bDataSetting = true;

			mSwitchOneDrive = (Switch) v.findViewById(R.id.btb_options_sync_cloud_account_onedrive_switch);
			mSwitchDropbox = (Switch) v.findViewById(R.id.btb_options_sync_cloud_account_dropbox_switch);
			mEditTextAccountFolder = (EditText) v.findViewById(R.id.btb_options_sync_edit_cloud_sub_folder);
			mTextViewAccountName = (TextView) v.findViewById(R.id.btb_options_sync_cloud_folder_label);
			mImageViewDonwload = (ImageView) v.findViewById(R.id.projekt_download);
			mSwitchAutoDownloadProjekt = (Switch) v.findViewById(R.id.btb_options_sync_data_panel_auto_download_switch);
			mSwitchWheaterLocationRequest = (Switch) v.findViewById(R.id.btb_options_wheather_data_panel_location_request_switch);
			mSwitchWheaterAddressRequest = (Switch) v.findViewById(R.id.btb_options_wheather_data_panel_address_request_switch);


			// View Logik mit dem Expander
			mImageViewExpandSyncAccount = (ImageView)v.findViewById(R.id.btb_options_sync_header_expand);
			mLinearLayoutDataPanelSyncAccount = (LinearLayout)v.findViewById(R.id.btb_options_sync_data_panel);
			mImageViewExpandWheather = (ImageView)v.findViewById(R.id.btb_options_wheather_header_expand);
			mLinearLayoutDataPanelWheather = (LinearLayout)v.findViewById(R.id.btb_options_wheather_data_panel);


			// Ziel Verzeichnis der DORRAREN Dateien auf dem Account
			if (IsAccountDropbox())
			{
				mEditTextAccountFolder.setText("Apps");
				mEditTextAccountFolder.setEnabled(false); // nicht änderbar, da nur...Apps...
			}
			else
			{
				if (mBTBSettings != null)
				{
					mEditTextAccountFolder.setText(getAccountDORRARENParentFolder());
					mEditTextAccountFolder.setEnabled(true);
				}
			}


			// One listener serves all five switches and dispatches on the view id.
			CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
			{
				// Behandelt alle Switches der Optionen gleichermaßen
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (!bDataSetting)
					{
						boolean bLoginUsingNewAccoount = false;

						// The flag blocks re-entry from the setChecked calls below and in
						// updateUI. Without it, unchecking the other switch would store a second,
						// conflicting value.
						bDataSetting = true;

						final int nId = buttonView.getId();
						if (nId == R.id.btb_options_sync_data_panel_auto_download_switch)
						{
							// isChecked steht für die akutelle Umschaltung
							mBTBSettings.setImportAutoDownloadProjekt(isChecked);
						}
						else if (nId == R.id.btb_options_wheather_data_panel_location_request_switch)
						{
							mBTBSettings.setWheatherRequestByLocationRequest(isChecked);
							// The two weather switches are kept mutually exclusive. The event this
							// call fires on the address switch is swallowed by the flag.
							mSwitchWheaterAddressRequest.setChecked(!isChecked);
						}
						else  if (nId == R.id.btb_options_wheather_data_panel_address_request_switch)
						{
							// isChecked steht für die akutelle Umschaltung
							mBTBSettings.setWheatherRequestByLocationRequest(!isChecked);
						}
						else
						{
							// Account Switch
							String sAccountName = "";
							if (isChecked)
							{
								// Account man aktiviert...
								if (nId == R.id.btb_options_sync_cloud_account_onedrive_switch)
								{
									sAccountName = "OneDrive";
									bLoginUsingNewAccoount = true;
								}
								else if (nId == R.id.btb_options_sync_cloud_account_dropbox_switch)
								{
									sAccountName = "Dropbox";
									bLoginUsingNewAccoount = true;
								}
							}
							else
							{
								// Account man deaktiviert...
								sAccountName = "";
							}
							mBTBSettings.setImportAccountName(sAccountName);
						}
						// saveSettings runs before the login. If the account name changed, it logs
						// out and drops the old CloudDrive, so loginCloudAccount creates a fresh
						// one for the new account.
						saveSettings();
						updateUI();

						if (bLoginUsingNewAccoount)
							loginCloudAccount();

						bDataSetting = false;
					}
				}
			};

			mSwitchOneDrive.setOnCheckedChangeListener(onCheckedChangeListener);
			mSwitchDropbox.setOnCheckedChangeListener(onCheckedChangeListener);
			mSwitchAutoDownloadProjekt.setOnCheckedChangeListener(onCheckedChangeListener);
			mSwitchWheaterLocationRequest.setOnCheckedChangeListener(onCheckedChangeListener);
			mSwitchWheaterAddressRequest.setOnCheckedChangeListener(onCheckedChangeListener);


			// Expander initialisieren
			mImageViewExpandSyncAccount.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ViewHelper.ExpandLinearLayoutPanel(mLinearLayoutDataPanelSyncAccount, mImageViewExpandSyncAccount);
				}
			});
			mImageViewExpandWheather.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ViewHelper.ExpandLinearLayoutPanel(mLinearLayoutDataPanelWheather, mImageViewExpandWheather);
				}
			});

			// Daten herunterladen
			mImageViewDonwload.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Projekt vom Account herunterladen
					save();							// Einstellungen speichern
					downloadProjekt();
				}
			});

			updateUI();
		}

		bDataSetting = bSave;

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only results with the cloud login's request code go to the cloud drive, and all others go
		// to the base class.
		if (requestCode == BTBConstants.ACTIVITY_RESULT_LINK_DROPBOX)
		{
			if (mCloudDrive != null)
				mCloudDrive.setActivityResult(requestCode, resultCode, data);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume()
	{
		// Access is set up again on every resume, before the base class resumes.
		if (mCloudDrive != null)
			mCloudDrive.InitAccess(getActivity());

		super.onResume();
	}


	/**
	 * Without a connection this only shows an error dialog. Otherwise it reuses or creates the
	 * CloudDrive, resets it, registers this fragment and starts the login, whose result arrives in
	 * OnLoginCompleted.
	 */
	public void loginCloudAccount()
	{
		final Resources resources = getResources();

		boolean bInet = NetworkHelper.IsConnected(getActivity());
		if (!bInet)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(resources.getString(R.string.cloud_account_login_dialag_error_no_inet_titel));
			dialog.setMessage(resources.getString(R.string.cloud_account_login_dialag_error_message_no_internet_access));
			dialog.show();
		} else
		{
			if (mCloudDrive == null)
				mCloudDrive = new CloudDrive(getActivity(), this);

			if (mCloudDrive != null)
			{
				mCloudDrive.reInit(); // Credentials und Listeners neu
				mCloudDrive.setCloudDriveLoginListener(this);

				// Login beginnen...
				// OnLoginCompleted wird aufgerufen wenn der Login abgeschlossen ist
				mCloudDrive.login();
			}
		}
	}

	/**
	 * With no recorded last import date, the download starts at once. With one, a date dialog
	 * prefilled with that date appears, and only its OK button starts the download. Without a
	 * connection, nothing runs.
	 */
	public void downloadProjekt()
	{
		final Resources resources = getResources();

		boolean bRunDownloadProjekt = true;

		boolean bInet = NetworkHelper.IsConnected(getActivity());
		if (!bInet)
		{
			bRunDownloadProjekt = false;

			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(resources.getString(R.string.projekt_download_dialag_error_no_inet_titel));
			dialog.setMessage(resources.getString(R.string.projekt_download_dialag_error_message_no_internet_access));
			dialog.show();
		} else
		{
			// Datei Import am Stichtag erfragen
			BTBSettings cosobasettings = new BTBSettings(getActivity());
			final java.util.Date lastImportDate = cosobasettings.getLastImportDate();
			if (!DateHelper.isDateUndef(lastImportDate))
			{
				bRunDownloadProjekt = false;

				DownLoadDateDialog.DateDialogListener dateDialogListener = new DownLoadDateDialog.DateDialogListener()
				{
					@Override
					public void onOK(java.util.Date selectedDate)
					{
						BTBSettings cosobasettings = new BTBSettings(getActivity());
						// Only an earlier date is stored, which moves the import point back. An
						// equal or later choice leaves the stored date alone, but the download
						// still runs.
						if (DateHelper.CompareDates(selectedDate, lastImportDate) < 0)
						{
							cosobasettings.setLastImportDate(selectedDate);
							cosobasettings.save();
						}
						runDownloadProjekt();
					}
				};

				// This German title is used only when no resources are available.
				String sTitle = "Projektdaten herunterladen";
				if (resources != null)
					sTitle = resources.getString(R.string.dialog_download_date_title_prj);
				DownLoadDateDialog downloadDateDialog = new DownLoadDateDialog(getActivity(), sTitle);
				downloadDateDialog.setDateDialogListener(dateDialogListener);
				downloadDateDialog.setDate(lastImportDate);
				downloadDateDialog.show();
			}
		}

		if (bRunDownloadProjekt)
			runDownloadProjekt();
	}

	/**
	 * The progress dialog is reused across downloads. It cannot be cancelled and stays up until
	 * OnDownloadCompleted dismisses it.
	 */
	private void runDownloadProjekt()
	{
		if (mCloudDrive == null)
			mCloudDrive = new CloudDrive(getActivity(), this);

		if (mCloudDrive != null)
		{
			mCloudDrive.reInit(); // Credentials und Listeners neu
			mCloudDrive.setCloudDriveDownloadListener(this);

			if (mProgressDialog == null)
				mProgressDialog = new ProgressDialog(getActivity());

			Resources resources = getResources();
			if (resources != null)
				mProgressDialog.setMessage(resources.getString(R.string.projekt_downloading));

			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

			mCloudDrive.DownLoad(); // OnDownloadCompleted wird aufgerufen wenn der Download abgeschlossen ist
		}
	}

	/**
	 * Callbacks from any CloudDrive other than the current one are ignored, including one that
	 * saveSettings has dropped.
	 */
	@Override
	public void OnDownloadCompleted(CloudDrive cd)
	{
		if (mCloudDrive != null)
			if (cd == mCloudDrive)
			{
				if (mProgressDialog != null)
					mProgressDialog.dismiss();

				final Resources resources = getResources();

				String sTitle;
				String sMessage;
				if (mCloudDrive.hasErrors())
				{
					sTitle = resources.getString(R.string.projekt_download_dialog_error_title);
					sMessage = mCloudDrive.getErrorMessage();
				} else
				{
					sTitle = resources.getString(R.string.projekt_download_dialog_succes_title);
					sMessage = resources.getString(R.string.projekt_download_dialog_succes_message);
				}

				// The dialog appears only for a non-empty message, so an error with an empty
				// message closes the progress dialog silently.
				if (sMessage.length() > 0)
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
					dialog.setTitle(sTitle);
					dialog.setMessage(sMessage);
					dialog.show();
				}
			}
	}

	/**
	 * Progress updates only change the text of an existing progress dialog. Unlike the other
	 * methods, this one takes its resources from the activity.
	 */
	@Override
	public void OnDownloadProgress(CloudDrive cd, int nFileNumber, int nCount, String sFileName)
	{
		if (mProgressDialog != null)
		{
			Resources resources = getActivity().getResources();
			if (resources != null)
			{
				// A positive count picks the template with a total. Otherwise the number-only
				// template is used. For file 3 of 10, "#datei_nr#" is filled from 3 and
				// "#datei_anzahl#" from 10, each formatted by NumericHelper. The file name is put
				// in with a literal replace.
				final String sanzeige = ((nCount > 0) ? (resources.getString(R.string.projekt_downloading_file))
						: (resources.getString(R.string.projekt_downloading_file_onlynr)))
						.replace("#download_file#", sFileName)
						.replaceAll("#datei_nr#", NumericHelper.IntToString(nFileNumber, 0))
						.replaceAll("#datei_anzahl#", NumericHelper.IntToString(nCount, 0));
				mProgressDialog.setMessage(sanzeige);
			}
		}
	}

	@Override
	public void OnLoginCompleted(CloudDrive cd)
	{
		if (mCloudDrive != null)
			if (cd == mCloudDrive)
			{
				if (mProgressDialog != null)
					mProgressDialog.dismiss();

				final Resources resources = getResources();

				String sTitle = "";
				String sMessage = "";
				// A successful login leaves the message empty, so only failures produce a dialog.
				if (mCloudDrive.hasErrors())
				{
					sTitle = resources.getString(R.string.cloud_account_login_dialog_error_title);
					sMessage = mCloudDrive.getErrorMessage();
				}

				if (sMessage.length() > 0)
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
					dialog.setTitle(sTitle);
					dialog.setMessage(sMessage);
					dialog.show();
				}
			}
	}


	/**
	 * Sets every control from the stored settings. Callers must hold bDataSetting true, because
	 * the setChecked calls here would otherwise reach the switch listener. Account names match
	 * ignoring case, and any other name leaves both account switches off with the default label.
	 */
	private void updateUI()
	{
		String sAccountName = "";
		if (mBTBSettings != null)
			sAccountName = mBTBSettings.getImportAccountName();

		boolean bOneDrive = sAccountName.equalsIgnoreCase("OneDrive");
		boolean bDropbox = sAccountName.equalsIgnoreCase("Dropbox");

		mSwitchOneDrive.setChecked(bOneDrive);
		mSwitchDropbox.setChecked(bDropbox);

		boolean bAutoImport = false;
		if (mBTBSettings != null)
			bAutoImport = mBTBSettings.getImportAutoDownloadProjekt();
		mSwitchAutoDownloadProjekt.setChecked(bAutoImport);

		boolean bWheatherLocationRequest = false;
		if (mBTBSettings != null)
			bWheatherLocationRequest = mBTBSettings.getWheatherRequestByLocationRequest();
		mSwitchWheaterLocationRequest.setChecked(bWheatherLocationRequest);
		mSwitchWheaterAddressRequest.setChecked(!bWheatherLocationRequest);

		final Resources resources = getResources();


		String sNew = resources.getString(R.string.cloud_account_name_default);
		if (bOneDrive)
			sNew = resources.getString(R.string.cloud_account_name_onedrive);
		else if (bDropbox)
			sNew = resources.getString(R.string.cloud_account_name_dropbox);

		// Ziel Verzeichnis der DORRAREN Dateien auf dem Account
		if (IsAccountDropbox())
		{
			mEditTextAccountFolder.setText("Apps");
			mEditTextAccountFolder.setEnabled(false); // nicht änderbar, da nur...Apps...
		}
		else
		{
			if (mBTBSettings != null)
			{
				mEditTextAccountFolder.setText(getAccountDORRARENParentFolder());
				mEditTextAccountFolder.setEnabled(true);
			}
		}


		// Überschrift in optionen mit Namen des Accounts
		String sFolder = resources.getString(R.string.btb_options_sync_cloud_folder_label).replace("#cloud_account#", sNew);
		mTextViewAccountName.setText(sFolder);
	}


	/**
	 * The stored folder is always the fixed app path, with the user's parent folder in front when
	 * there is one. It is written only when that parent differs, ignoring case, from the parent
	 * already stored. For example, a stored "Docs/DORRAREN/SYNC/BTB" with "docs" typed writes
	 * nothing, while typing "Work" stores "Work/DORRAREN/SYNC/BTB".
	 */
	public void save()
	{
		String _sParentFolder = "";
		String _sPath = "DORRAREN/SYNC/BTB"; // immer fest, da immer eigener Bereich der APP


		boolean bDropbox = IsAccountDropbox();
			if (!bDropbox)
			{
				// nicht für Dropbox - nur für OneDrive
				_sParentFolder = mEditTextAccountFolder.getText().toString().trim();
				// Slashes are stripped at both ends. For example, " /Docs/ " becomes "Docs" and
				// the stored folder becomes "Docs/DORRAREN/SYNC/BTB". An empty entry stores just
				// "DORRAREN/SYNC/BTB".
				while (_sParentFolder.startsWith("/"))
					_sParentFolder = _sParentFolder.substring(1);
				while (_sParentFolder.endsWith("/"))
					_sParentFolder = _sParentFolder.substring(0, _sParentFolder.length() - 1);
			}
			// Trimming again removes spaces that sat inside the slashes. For example, "/ Docs /"
			// becomes " Docs " after stripping and "Docs" after this trim.
			_sParentFolder = _sParentFolder.trim();

			// For Dropbox the parent is always empty, so the bare app path is written only if a
			// parent was stored before.
			if (!_sParentFolder.equalsIgnoreCase(getAccountDORRARENParentFolder()))
			{
				if (_sParentFolder.length() > 0)
					_sPath = _sParentFolder + "/" + _sPath;

				mBTBSettings.setImportAccountFolder(_sPath);
				saveSettings();
			}
	}

	/**
	 * Persists the settings, then compares the account the CloudDrive was using with the newly
	 * stored name. A change from a non-empty account, including clearing it, logs out and drops
	 * the drive. If the drive had no account yet, it is kept.
	 */
	private void saveSettings()
	{
		if (mBTBSettings != null)
			mBTBSettings.save();

		if (mCloudDrive != null)
		{
			boolean bLoginUsingNewAccoount = false;

			String sOldAccount = mCloudDrive.getAccountName();
			String sNewAccount = mBTBSettings.getImportAccountName();
			if (sOldAccount.length() > 0)
				bLoginUsingNewAccoount = !sOldAccount.equalsIgnoreCase(sNewAccount);

			if (bLoginUsingNewAccoount)
			{
				// Alten Account abmelden, da neuer Account
				mCloudDrive.logout();
				mCloudDrive = null;
			}
		}
	}

	/**
	 * Returns false when no settings object exists, and otherwise compares the stored account name
	 * with "Dropbox", ignoring case.
	 */
	private boolean IsAccountDropbox()
	{
		boolean _bReturn = false;
		if (mBTBSettings != null)
			_bReturn = mBTBSettings.getImportAccountName().equalsIgnoreCase("Dropbox");
		return _bReturn;
	}

	/**
	 * Recovers the user's parent folder from the stored folder for display and for the comparison
	 * in save. It returns an empty string when there are no settings, no stored folder, or no
	 * usable marker.
	 */
	private String getAccountDORRARENParentFolder()
	{
		String _sReturn = "";
		if (mBTBSettings != null)
		{
			String sFolder = mBTBSettings.getImportAccountFolder();
			if (sFolder.length() > 0)
			{
				String sFolderLowerCase = sFolder.toLowerCase();
				// The marker must follow a parent. "Docs/DORRAREN/SYNC/BTB" yields "Docs" (index 4),
				// while "DORRAREN/SYNC/BTB" or "/DORRAREN/SYNC/BTB" (index -1 or 0) yield "". Matching
				// ignores case, and the result keeps the stored case.
				int nIndexDORRAREN = sFolderLowerCase.lastIndexOf("/dorraren/sync/btb");
				if (nIndexDORRAREN > 0)
				{
					_sReturn = sFolder.substring(0, nIndexDORRAREN);
				}
			}
		}
		return _sReturn;
	}

}
