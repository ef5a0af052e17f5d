package de.dorraren.btb;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation drawer of the report screens. The drawer panel is the ListView whose id names the
 * current screen; it is filled here with the entries Tagesberichte, Tagesbericht, Personal, Mängel,
 * Protokoll and Einstellungen.
 */
public class MainNavigation implements AdapterView.OnItemClickListener
{
	public interface Callbacks
	{
		/** The activity is left through the drawer; it saves its data. */
		public void onLeaveActivity();
	}

	private static final int[] ENTRY_IDS = { R.id.navigation_drawer_tagesbericht, R.id.navigation_drawer_tagesbericht_detail,
			R.id.navigation_drawer_personal, R.id.navigation_drawer_maengel, R.id.navigation_drawer_protokoll, 0 };
	private static final int[] ENTRY_TITLES = { R.string.navigation_tagesberichte, R.string.navigation_tagesbericht_detail,
			R.string.navigation_personal, R.string.navigation_maengel, R.string.navigation_protokoll, R.string.navigation_einstellungen };
	private static final Class<?>[] ENTRY_ACTIVITIES = { TagesberichtListActivity.class, TagesberichtDetailActivity.class,
			FirmaListActivity.class, MangelListActivity.class, ProtokollListActivity.class, BTBOptionsActivity.class };

	private AppCompatActivity mActivity;
	private DrawerLayout mDrawerLayout;
	private ArrayAdapter<String> mAdapter;
	private List<Class<?>> mTargets = new ArrayList<Class<?>>();
	private boolean mActivated;

	/**
	 * @param navigationId the drawer's ListView, one per screen
	 * @param showTagesberichtDetail offer the report's detail screen (the single-pane item lists)
	 */
	public MainNavigation(AppCompatActivity activity, int drawerLayoutId, int navigationId, boolean activated, boolean showTagesberichtDetail)
	{
		mActivity = activity;
		mActivated = activated;
		mDrawerLayout = (DrawerLayout) activity.findViewById(drawerLayoutId);

		List<String> titles = new ArrayList<String>();
		int nCurrent = ListView.INVALID_POSITION;
		for (int i = 0; i < ENTRY_IDS.length; i++)
		{
			if (ENTRY_IDS[i] == R.id.navigation_drawer_tagesbericht_detail && !showTagesberichtDetail)
				continue;
			if (ENTRY_IDS[i] == navigationId)
				nCurrent = titles.size();
			titles.add(activity.getString(ENTRY_TITLES[i]));
			mTargets.add(ENTRY_ACTIVITIES[i]);
		}

		// Without an open report only the report list and the settings can be chosen.
		mAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_activated_1, titles)
		{
			@Override
			public boolean areAllItemsEnabled()
			{
				return false;
			}

			@Override
			public boolean isEnabled(int position)
			{
				return mActivated || mTargets.get(position) == TagesberichtListActivity.class || mTargets.get(position) == BTBOptionsActivity.class;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v = super.getView(position, convertView, parent);
				v.setEnabled(isEnabled(position));
				return v;
			}
		};
		ListView listView = (ListView) activity.findViewById(navigationId);
		listView.setAdapter(mAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemChecked(nCurrent, true);
		listView.setOnItemClickListener(this);

		// Home button of the action bar; the activities open the drawer with it through OpenOrClose.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		mDrawerLayout.addDrawerListener(drawerToggle);
		if (activity.getSupportActionBar() != null)
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		drawerToggle.syncState();
	}

	public void setActivated(boolean activated)
	{
		mActivated = activated;
		mAdapter.notifyDataSetChanged();
	}

	public void OpenOrClose()
	{
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
			mDrawerLayout.closeDrawer(GravityCompat.START);
		else
			mDrawerLayout.openDrawer(GravityCompat.START);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		mDrawerLayout.closeDrawer(GravityCompat.START);

		Class<?> target = mTargets.get(position);
		if (target == mActivity.getClass())
			return;

		if (mActivity instanceof Callbacks)
			((Callbacks) mActivity).onLeaveActivity();

		// The activity's intent holds the current project and report (the report list writes its
		// selection back into it); the item, foto and caller of this screen are not passed on.
		BTBInstanceState current = new BTBInstanceState();
		current.fromIntent(mActivity.getIntent());
		BTBInstanceState state = new BTBInstanceState();
		state.setFolderProjekt(current.getFolderProjekt());
		state.setProjektNr(current.getProjektNr());
		state.setTBGuid(current.getTBGuid());

		if (target == BTBOptionsActivity.class)
		{
			startActivitySettings(mActivity, state);
			return;
		}

		Intent intent = new Intent(mActivity, target);
		state.toIntent(intent);
		// The report list is the root screen: it is brought back, not stacked twice. Other screens
		// replace the current one, unless the current one is the root.
		if (target == TagesberichtListActivity.class)
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
		if (!(mActivity instanceof TagesberichtListActivity))
			mActivity.finish();
	}

	/**
	 * Opens the settings; they return to the calling activity through backToCaller.
	 */
	public static void startActivitySettings(Activity activity, BTBInstanceState instanceState)
	{
		instanceState.setCallerActivityClassName(activity.getClass().getName());

		Intent intent = new Intent(activity, BTBOptionsActivity.class);
		instanceState.toIntent(intent);
		activity.startActivity(intent);
	}

	/**
	 * Closes the activity and restarts the caller named in the state, with that state, so the
	 * caller opens the same project, report, item and foto again.
	 */
	public static boolean backToCaller(Activity activity, BTBInstanceState instanceState)
	{
		String strCaller = instanceState.getCallerActivityClassName();
		if (strCaller.length() > 0)
		{
			Intent intent = new Intent();
			intent.setClassName(activity, strCaller);
			instanceState.toIntent(intent);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}
		activity.finish();
		return true;
	}
}
