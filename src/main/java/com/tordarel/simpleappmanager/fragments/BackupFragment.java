/*
 * Shows the backed-up APK files in a list and lets the user install, share, delete or look up each
 * one, or delete all of them. A background LoadApkTask builds the adapter, and until that adapter
 * is set the broadcast receiver and the delete-all action do nothing. The receiver keeps the list
 * in step with other screens: a local broadcast from a finished backup adds the new file, and a
 * regular DELETE_APP_ACTION broadcast marks that package's APK as not installed. Tapping an item
 * opens a popup menu whose handler acts on the tapped position.
 */
package com.tordarel.simpleappmanager.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.tordarel.simpleappmanager.R;
import com.tordarel.simpleappmanager.adapters.BackupAdapter;
import com.tordarel.simpleappmanager.entities.RecyclerItemClickListener;
import com.tordarel.simpleappmanager.helpers.AppManager;

import es.dmoral.toasty.Toasty;

import java.lang.reflect.Field;

public class BackupFragment extends Fragment implements RecyclerItemClickListener.OnItemClickListener,
        BackupAdapter.OnCardItemClickListener {
    /**
     * onCreateView registers BACKUP_APK_ACTION through LocalBroadcastManager and DELETE_APP_ACTION
     * through the activity's registerReceiver, so a delete must be sent as a regular broadcast to
     * reach this receiver.
     */
    public static final String DELETE_APP_ACTION = "com.zeptoapps.simpleappmanager.fragments.BackupFragment.DELETE_APP";
    public static final String BACKUP_APK_ACTION = "com.zeptoapps.simpleappmanager.fragments.BackupFragment.BACKUP_APK";
    /**
     * The receiver reads these extras: the package name for a delete and the file path for a new
     * backup.
     */
    public static final String EXTRA_PACKAGE = "app_package";
    public static final String EXTRA_PATH = "apk_path";
    public static final int INSTALL_APK_REQUEST = 2;
    private RecyclerView recyclerView;
    private BackupAdapter adapter;
    private View loadingView;
    private View mainView;
    private Activity activity;
    private TextView tvEmpty;
    /**
     * One receiver object serves both registrations, and onDestroyView removes it from both.
     */
    private BroadcastReceiver apkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Until LoadApkTask has built the adapter there is no list to change; the load itself
            // reads the files and install states as they are then.
            if (adapter == null) {
                return;
            }
            // A new backup is appended to the list and the empty-list text is hidden.
            if (intent.getAction().equals(BACKUP_APK_ACTION)) {
                String path = intent.getStringExtra(EXTRA_PATH);
                adapter.addItem(path);
                tvEmpty.setVisibility(View.GONE);
            } else if (intent.getAction().equals(DELETE_APP_ACTION)) {
                String packageName = intent.getStringExtra(EXTRA_PACKAGE);
                adapter.updateApkInstallStatus(packageName, false);
            }
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        mainView = inflater.inflate(R.layout.fragment_backup, container, false);
        // activity must be set before initViews, which uses it for the layout manager, the touch
        // listener and the adapter that LoadApkTask builds.
        activity = getActivity();
        initViews();
        // Registration comes after the load has started, and the receiver's null check drops any
        // broadcast that arrives before the adapter exists.
        LocalBroadcastManager.getInstance(activity).registerReceiver(apkReceiver, new IntentFilter(BACKUP_APK_ACTION));
        activity.registerReceiver(apkReceiver, new IntentFilter(DELETE_APP_ACTION));
        return mainView;
    }

    @Override
    public void onDestroyView() {
        // Both unregister calls run together, matching the two registrations made in onCreateView.
        if (apkReceiver != null && activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(apkReceiver);
            activity.unregisterReceiver(apkReceiver);
        }
        super.onDestroyView();
    }

    private void initViews() {
        tvEmpty = (TextView) mainView.findViewById(R.id.textView);
        loadingView = mainView.findViewById(R.id.loadingView);
        recyclerView = (RecyclerView) mainView.findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(activity, this));
        // The task starts last because its onPostExecute sets the adapter on the RecyclerView
        // configured above.
        new LoadApkTask().execute();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        activity.getMenuInflater().inflate(R.menu.backup_activity_context_menu, menu);
        // The header shows the app name at the position given by the menu info, so menuInfo is
        // expected to be an AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(adapter.getAppName(info.position));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.backup_activity_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only delete-all is handled here, and the superclass result is returned for every item.
        switch (item.getItemId()) {
            case R.id.action_delete_all:
                deleteAllBackups();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deleteAllBackups() {
        // Nothing happens while the backups are still loading. With nothing to delete, the user is
        // informed instead of being asked to confirm.
        if (adapter == null) {
            return;
        }
        if (adapter.getItemCount() == 0) {
            Toasty.info(getContext(), getString(R.string.no_backup_available), Toast.LENGTH_SHORT).show();
        } else {
            // This asks for confirmation first. On yes the dialog closes, the adapter deletes
            // every backup and the empty-list text is shown.
            new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.delete_all_backup_app))
                    .setContentText(getString(R.string.delete_all_backup_app))
                    .setCancelText(getString(R.string.no))
                    .setConfirmText(getString(R.string.yes))
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            adapter.deleteAllItems();
                            tvEmpty.setVisibility(View.VISIBLE);
                            Toasty.success(activity, getString(R.string.all_backup_app_deleted), Toast.LENGTH_SHORT).show();
                        }
                    }).show();
        }
    }

    @Override
    public void onItemClick(View view, final int position) {
        // A new popup is built for each tap, and its listener keeps the tapped position for the
        // chosen action.
        PopupMenu pm = new PopupMenu(activity, view);
        pm.setOnMenuItemClickListener(new MyPopupMenuItemClickListener(position));
        pm.inflate(R.menu.backup_activity_context_menu);
        // Force the popup menu to show item icons via its hidden helper
        try {
            Field fMenuHelper = PopupMenu.class.getDeclaredField("mPopup");
            fMenuHelper.setAccessible(true);
            Object menuHelper = fMenuHelper.get(pm);
            Class<?>[] argTypes = new Class[]{boolean.class};
            menuHelper.getClass().getDeclaredMethod("setForceShowIcon", argTypes).invoke(menuHelper, true);
        } catch (Exception e) {
            // If the helper field or method can't be reached, the menu is still shown, only
            // without icons.
            Log.w("ContentValues", "error forcing menu icons to show", e);
            pm.show();
            return;
        }
        pm.show();
    }

    /**
     * The name is read before the dialog opens so the success toast can still show it after the
     * item is deleted. The position is the one fixed when the menu item was chosen.
     */
    private void removeItem(final int position) {
        final String name = adapter.getAppName(position);
        new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.delete_backup_app))
                .setContentText(getString(R.string.confirm_delete_message, name))
                .setCancelText(getString(R.string.no))
                .setConfirmText(getString(R.string.yes))
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                        adapter.deleteItem(position);
                        Toasty.success(activity, getString(R.string.apk_has_been_removed, name), Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    @Override
    public void onCardItemOverflowClicked(int position) {
    }

    class LoadApkTask extends AsyncTask<Void, Void, Void> {

        /**
         * Builds the adapter from AppManager.getApkFiles() and assigns the field directly, and the
         * receiver and deleteAllBackups start acting only once it is non-null.
         */
        @Override
        protected Void doInBackground(Void... params) {
            adapter = new BackupAdapter(activity, AppManager.getApkFiles(), BackupFragment.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            recyclerView.setAdapter(adapter);
            loadingView.setVisibility(View.GONE);
            // When no backups are found, the empty-list text is shown.
            if (adapter.getItemCount() <= 0) {
                tvEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps each popup item to its action for the stored position, and returning false leaves the
     * click marked as not consumed.
     */
    private class MyPopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private int position;

        MyPopupMenuItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_install:
                    AppManager.installApk(BackupFragment.this, adapter.getItem(position));
                    break;
                case R.id.action_share_file:
                    AppManager.shareApkFile(activity, adapter.getItem(position));
                    break;
                case R.id.action_remove:
                    removeItem(position);
                    break;
                case R.id.action_view_googlelay:
                    AppManager.viewInGooglePlay(activity, adapter.getPackage(position));
                    break;
            }
            return false;
        }
    }
}
