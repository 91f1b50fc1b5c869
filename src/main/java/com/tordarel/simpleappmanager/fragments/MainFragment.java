/*
 * Shows the installed apps in a ListView backed by an ApplicationAdapter, and lets the user
 * filter, search, sort and act on them. Creating the view borrows the host activity's spinner,
 * toolbar and floating button, then starts a LoadAppTask. The header spinner, search view and sort
 * popup each call adapter filter or sort methods, and they skip the call while the adapter is
 * still null. Tapping a row opens a per-app popup. Checked rows drive a snackbar and the floating
 * button, which starts a batch uninstall. Uninstalls carry UNINSTALL_REQUEST_CODE so that
 * onActivityResult can drop apps that are gone, and a storage-permission result comes back later
 * through a broadcast receiver.
 */
package com.tordarel.simpleappmanager.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.tordarel.simpleappmanager.MainActivity;
import com.tordarel.simpleappmanager.R;
import com.tordarel.simpleappmanager.adapters.ApplicationAdapter;
import com.tordarel.simpleappmanager.adapters.HeaderSpinerAdapter;
import com.tordarel.simpleappmanager.asyntask.BackupApkTask;
import com.tordarel.simpleappmanager.asyntask.LoadAppTask;
import com.tordarel.simpleappmanager.entities.App;
import com.tordarel.simpleappmanager.helpers.AppManager;
import com.tordarel.simpleappmanager.helpers.MiscTask;

import es.dmoral.toasty.Toasty;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, ApplicationAdapter.AppSelectionChangedListener, AdapterView.OnItemSelectedListener {

    /**
     * Intent action that permissionReceiver filters on. A grant result is only seen here if
     * something broadcasts this action with an int array under EXTRA_GRANT_RESULT.
     */
    public static final String ACTION_PERMISSION
            = "com.zeptoapps.simpleappmanager.fragmentsMainFragment.ACTION_PERMISSION";
    public static final String EXTRA_GRANT_RESULT = "EXTRA_GRANT_RESULT";
    /**
     * Request code passed to ActivityCompat.requestPermissions. The result goes to the activity,
     * not to this fragment, which is why it is relayed back by broadcast.
     */
    public static final int STORAGE_PERMISSION_CODE = 2;
    /**
     * Links AppManager.removePackage calls to onActivityResult. Only results carrying this code
     * trigger pruning of removed apps.
     */
    private static final int UNINSTALL_REQUEST_CODE = 1;

    private ListView listView;
    public ApplicationAdapter adapter;
    private FloatingActionButton fab;
    Toolbar toolbar;
    private Context context;
    /**
     * Apps whose uninstall was started, kept so onActivityResult can check which ones are really
     * gone. A batch replaces the whole list, while a single popup removal appends to it.
     */
    private List<App> beingRemoveApps;
    Spinner spinnerHeader;
    private View loadingView;
    private View mainView;
    private MainActivity activity;

    /**
     * Row index of the last backup request, held so that a backup waiting on permission can
     * resume. -1 means no row has been chosen yet.
     */
    private int appPosition = -1;

    /**
     * Registered only while a storage-permission request is pending. It unregisters itself first
     * so each request is handled once, and the swallowed exception covers the case where it was
     * never registered.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("TAG", "onRequestPermissionsResult FR");
            try {
                getActivity().unregisterReceiver(permissionReceiver);
            } catch (Exception e) {
            }

            int[] grantResults = intent.getIntArrayExtra(EXTRA_GRANT_RESULT);
            // Only the first result is read, because the request asks for a single permission. An
            // empty array counts as a denial and shows the warning toast.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Resumes the backup for the row stored in appPosition, using the same arguments
                // as the direct path in AppContextMenuListener.
                if (appPosition != -1) {
                    new BackupApkTask(activity,
                            adapter.getApkFile(appPosition),
                            adapter.getName(appPosition),
                            MiscTask.getSubViewFromListView(appPosition, R.id.progressBar, listView)
                    ).execute();
                }
            } else {
                Toasty.warning(context, getString(R.string.storage_required_to_backup), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for later toasts, dialogs, popups and the PackageManager lookup. The host activity
        // is captured separately in onCreateView.
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the host to be a MainActivity, because initViews calls its getters for
        // the shared spinner, toolbar and button.
        activity = (MainActivity) getActivity();
        mainView = inflater.inflate(R.layout.fragment_main, container, false);
        initViews();

        return mainView;
    }

    private void initViews() {
        // Without this, onCreateOptionsMenu would not be called and the search and sort actions
        // would not appear.
        setHasOptionsMenu(true);

        spinnerHeader = activity.getSpiner();
        toolbar = activity.getToolBar();
        fab = activity.getFloatingButton();
        // The button belongs to the activity, so this fragment takes over its click listener and
        // hides it until at least one app is checked.
        fab.setOnClickListener(this);
        fab.hide();
        beingRemoveApps = new ArrayList<>();

        listView = (ListView) mainView.findViewById(R.id.container);
        listView.setOnItemClickListener(this);
        loadingView = mainView.findViewById(R.id.loadingView);
        // The adapter field may still be null at this point, which is why every filter, sort and
        // search path checks it for null.
        new LoadAppTask(this, loadingView, listView, adapter).execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_activity_option_menu, menu);
        // Must run after inflation, because handleSearch looks up the search item in the menu that
        // was just inflated.
        handleSearch(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_search:
                //Call this to clear all apps checked by the user before using search. Like the sort
                // handlers, it waits for loading to set the adapter.
                if (adapter != null) {
                    adapter.clearAll();
                }
                break;
            case R.id.action_sort:
                displaySortPopup();
                break;
        }
        // The super call still runs for handled items, so the selection is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    private void handleSearch(Menu menu) {
        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling. Filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query restores the full list and clears any text filter left on the
                // ListView. Before loading has set the adapter there is no list to filter yet.
                if (adapter == null) {
                    return true;
                }
                if (TextUtils.isEmpty(newText)) {
                    adapter.filter("");
                    listView.clearTextFilter();
                } else {
                    adapter.filter(newText);
                }
                return true;
            }
        });
    }

    private void displaySortPopup() {
        // The popup is anchored to the toolbar's sort action view, which is looked up in the
        // activity's layout.
        PopupMenu menu = new PopupMenu(context, getActivity().findViewById(R.id.action_sort));
        menu.setOnMenuItemClickListener(new SortContextMenuListener());
        menu.inflate(R.menu.main_activity_sort_menu);
        try {
            // Reads the popup's private helper field by reflection and calls its
            // setForceShowIcon(true), so menu icons are drawn. Any failure, such as the field or
            // method being absent, is logged and the menu is shown without icons.
            Field fMenuHelper = PopupMenu.class.getDeclaredField("mPopup");
            fMenuHelper.setAccessible(true);
            Object menuHelper = fMenuHelper.get(menu);
            Class[] argTypes = new Class[]{boolean.class};
            menuHelper.getClass().getDeclaredMethod("setForceShowIcon", argTypes).invoke(menuHelper, true);
            menu.show();
        } catch (Exception e) {
            Log.w("ContentValues", "error forcing menu icons to show", e);
            menu.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored. Each app is instead checked against the package manager, so
        // cancelled or failed uninstalls simply stay in the list.
        if (requestCode == UNINSTALL_REQUEST_CODE) {
            clearRemovedAppsFromListview();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                startBatchUninstaller();
                break;
        }
    }

    private void clearRemovedAppsFromListview() {
        PackageManager pm = context.getPackageManager();
        for (App app : beingRemoveApps) {
            // Only apps that are really uninstalled leave the adapter. Their package name is
            // broadcast with BackupFragment's action so that fragment can react to the removal.
            if (!AppManager.isAppExist(pm, app.getPackageName())) {
                adapter.deleteApp(app);
                Intent intent = new Intent(BackupFragment.DELETE_APP_ACTION);
                intent.putExtra(BackupFragment.EXTRA_PACKAGE, app.packageName);
                activity.sendBroadcast(intent);
            }
        }

        // Runs after pruning so that the user, system and all counts in the spinner labels match
        // the adapter.
        updateDropdownFilterOnHeader();
    }

    private void startBatchUninstaller() {
        beingRemoveApps.clear();
        // The checked apps replace the tracking list. Exactly one app is uninstalled without
        // confirmation, and any other count, zero included, goes through the warning dialog
        // showing that count.
        beingRemoveApps = adapter.getCheckedApps();
        if (beingRemoveApps.size() == 1) {
            AppManager.removePackage(this, beingRemoveApps.get(0), UNINSTALL_REQUEST_CODE);
        } else {
            new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.delete_multiple_apps))
                    .setContentText(getString(R.string.are_you_sure_remove_apps, beingRemoveApps.size()))
                    .setCancelText(getString(R.string.no))
                    .setConfirmText(getString(R.string.yes))
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            // Starts one uninstall per checked app, all with the same request
                            // code, so each result triggers another existence check over the whole
                            // list.
                            for (App app : beingRemoveApps) {
                                AppManager.removePackage(MainFragment.this, app, UNINSTALL_REQUEST_CODE);
                            }
                        }
                    }).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The captured position lets the listener act on the tapped row after the popup closes.
        PopupMenu menu = new PopupMenu(context, view);
        menu.setOnMenuItemClickListener(new AppContextMenuListener(position));
        menu.inflate(R.menu.main_activity_app_pop_up_menu);
        try {
            // Uses the same reflective icon trick as the sort popup. Here the catch shows the menu
            // and returns, so the menu is shown exactly once on either path.
            Field fMenuHelper = PopupMenu.class.getDeclaredField("mPopup");
            fMenuHelper.setAccessible(true);
            Object menuHelper = fMenuHelper.get(menu);
            Class[] argTypes = new Class[]{boolean.class};
            menuHelper.getClass().getDeclaredMethod("setForceShowIcon", argTypes).invoke(menuHelper, true);
        } catch (Exception e) {
            Log.w("ContentValues", "error forcing menu icons to show", e);
            menu.show();
            return;
        }
        menu.show();
    }

    @Override
    public void onAppSelectionChanged(int selectionCount) {
        // A positive count shows an indefinite snackbar with the count and a clear action. The
        // clear action resets the adapter and hides the button, which is the same outcome as a
        // count of zero.
        if (selectionCount > 0) {
            Snackbar.make(fab, getString(R.string.apps_selected, selectionCount), Snackbar.LENGTH_INDEFINITE)
                    .setAction("clear", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adapter.clearAll();
                            Snackbar.make(fab, getString(R.string.no_app_selected), Snackbar.LENGTH_SHORT).show();
                            fab.hide();
                        }
                    }).show();
            // Only shown when hidden, so repeated selection changes do not call show again.
            if (!fab.isShown()) {
                fab.show();
            }
        } else {
            Snackbar.make(fab, getString(R.string.no_app_selected), Snackbar.LENGTH_SHORT).show();
            fab.hide();
        }
    }

    /**
     * Public and unused in this class. It appends the adapter's counts to the first three labels
     * of the app_type array, so the array needs at least three entries and the adapter must be
     * set. For example, a label "X" with 12 user apps becomes "X (12)".
     */
    public void initDropdownFilterOnHeader() {
        String[] spinnerData = getResources().getStringArray(R.array.app_type);
        spinnerData[0] = spinnerData[0] + " (" + adapter.getUserAppCount() + ")";
        spinnerData[1] = spinnerData[1] + " (" + adapter.getSystemAppCount() + ")";
        spinnerData[2] = spinnerData[2] + " (" + adapter.getAllAppCount() + ")";

        spinnerHeader.setAdapter(new HeaderSpinerAdapter(toolbar.getContext(), spinnerData));
        // The listener is set once here. updateDropdownFilterOnHeader only swaps the adapter and
        // relies on the listener already being attached.
        spinnerHeader.setOnItemSelectedListener(this);
    }

    /**
     * Rebuilds the labels with the current counts after removals. For example, if the all-apps
     * count drops from 40 to 38, that label now ends with "(38)".
     */
    private void updateDropdownFilterOnHeader() {
        String[] spinnerData = getResources().getStringArray(R.array.app_type);
        spinnerData[0] = spinnerData[0] + " (" + adapter.getUserAppCount() + ")";
        spinnerData[1] = spinnerData[1] + " (" + adapter.getSystemAppCount() + ")";
        spinnerData[2] = spinnerData[2] + " (" + adapter.getAllAppCount() + ")";
        spinnerHeader.setAdapter(new HeaderSpinerAdapter(toolbar.getContext(), spinnerData));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions are matched against HeaderSpinerAdapter's index constants, which assumes the
        // app_type array lists its entries in that same order.
        switch (position) {
            case HeaderSpinerAdapter.INDEX_USER_APPS:
                if (adapter != null) {
                    adapter.filterByUserApps();
                }
                break;
            case HeaderSpinerAdapter.INDEX_SYSTEM_APPS:
                if (adapter != null) {
                    adapter.filterBySystemApps();
                }
                break;
            case HeaderSpinerAdapter.INDEX_ALL_APPS:
                if (adapter != null) {
                    adapter.filterByAllApps();
                }
                break;
        }
        // Jumps back to the top of the list after the content has been re-filtered.
        listView.setSelectionAfterHeaderView();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Covers the case where the fragment is destroyed while a permission request is still
            // pending. The exception is swallowed when the receiver is not registered.
            getActivity().unregisterReceiver(permissionReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when the backup can start right away, meaning the SDK is below M or the
     * permission is already granted. Otherwise it returns false, and the backup can only resume
     * through permissionReceiver.
     */
    private boolean requestStoragePermission(int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //checking if permission is available or not
            if (ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //if permission is not available showing the below dialog to open settings page

                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //If permission is denied by user then, open setting page to grant permission
                    new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.permission_required))
                            .setContentText(getString(R.string.permission_required_summary))
                            .setCancelText(getString(R.string.close)).setConfirmText(getString(R.string.setting)).showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            AppManager.openAppInfoActivity(activity, context.getPackageName());
                        }
                    }).show();
                } else {
                    // Or for the first time, ask for the permission
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            STORAGE_PERMISSION_CODE);
                    // Registered right after the request so the broadcast can be caught. A second
                    // request before a result would register the same receiver again.
                    getActivity().registerReceiver(permissionReceiver,
                            new IntentFilter(ACTION_PERMISSION));
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private class AppContextMenuListener implements PopupMenu.OnMenuItemClickListener {
        private int position;

        AppContextMenuListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_backup:
                    // Stored before asking for permission, so permissionReceiver knows which row
                    // to back up once access is granted.
                    appPosition = position;
                    if (requestStoragePermission(position)) {
                        new BackupApkTask(activity,
                                adapter.getApkFile(position),
                                adapter.getName(position),
                                MiscTask.getSubViewFromListView(position, R.id.progressBar, listView)
                        ).execute();
                    }
                    break;
                case R.id.action_share_file:
                    AppManager.shareApkFile(activity, adapter.getFile(position));
                    break;
                case R.id.action_remove:
                    // Appended without clearing, so earlier pending entries are checked again when
                    // this uninstall returns.
                    App app = adapter.getItem(position);
                    beingRemoveApps.add(app);
                    AppManager.removePackage(MainFragment.this, app, UNINSTALL_REQUEST_CODE);
                    break;
                case R.id.action_view_googlelay:
                    AppManager.viewInGooglePlay(activity, adapter.getPackage(position));
                    break;
                case R.id.action_information:
                    AppManager.openAppInfoActivity(activity, adapter.getPackage(position));
                    break;
                case R.id.action_launch:
                    AppManager.openApp(activity, adapter.getPackage(position));
                    break;
                case R.id.action_share_link:
                    AppManager.shareLinkApp(activity, adapter.getPackage(position));
                    break;
            }
            // Returning false leaves the click reported as not consumed for every item.
            return false;
        }
    }

    private class SortContextMenuListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                // Each sort is guarded because the popup can be opened before loading has set the
                // adapter.
                case R.id.action_sort_name:
                    if (adapter != null) {
                        adapter.sortByName();
                    }
                    break;
                case R.id.action_sort_install_date:
                    if (adapter != null) {
                        adapter.sortByInstalledDate();
                    }
                    break;
                case R.id.action_sort_size:
                    if (adapter != null) {
                        adapter.sortBySize();
                    }
                    break;
            }
            return false;
        }
    }
}
