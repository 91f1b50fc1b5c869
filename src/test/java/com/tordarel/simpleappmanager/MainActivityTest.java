/*
 * Checks the apps page and the activity's toolbar under Robolectric. Before every test, the three
 * apps from Phone.installApps are installed alongside the app under test and MainActivity is
 * started. Each action goes through the visible controls: the spinner, the search view, the sort
 * popup, row check boxes, the snackbar action and the row popup's backup entry. Each assertion
 * reads what the list, toolbar or toast shows afterwards.
 */
package com.tordarel.simpleappmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordarel.simpleappmanager.fragments.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The start and the apps screen's toolbar: filter, search, sort, check, and the permission result. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Label of the app under test, which Robolectric installs itself. It counts as a user app, so
     * there are 3 user apps, 1 system app (Clock) and 4 in all.
     */
    private static final String SELF = "Simple App Manager";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Phone.installApps();
        activity = Phone.start();
    }

    @Test
    public void startsWithBothScreensAndTheSpinnerCounts() {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals("Apps", tabs.getTabAt(0).getText());
        assertEquals("Backups", tabs.getTabAt(1).getText());
        Spinner spinner = activity.getSpiner();
        assertEquals("User apps (3)", spinner.getItemAtPosition(0));
        assertEquals("System apps (1)", spinner.getItemAtPosition(1));
        assertEquals("All apps (4)", spinner.getItemAtPosition(2));
        assertEquals(Arrays.asList(SELF, "Notes", "Alarm"), Phone.names(activity));
        // After settle the loading view is hidden, and the floating button stays hidden while no
        // app is checked.
        assertEquals(View.GONE, activity.findViewById(R.id.loadingView).getVisibility());
        assertEquals(View.GONE, activity.getFloatingButton().getVisibility());
    }

    @Test
    public void spinnerFiltersUserSystemAndAllApps() {
        // Spinner positions: 0 user apps, 1 system apps, 2 all apps.
        activity.getSpiner().setSelection(1);
        Phone.settle();
        assertEquals(Arrays.asList("Clock"), Phone.names(activity));
        activity.getSpiner().setSelection(2);
        Phone.settle();
        assertEquals(4, Phone.names(activity).size());
        activity.getSpiner().setSelection(0);
        Phone.settle();
        assertEquals(Arrays.asList(SELF, "Notes", "Alarm"), Phone.names(activity));
    }

    @Test
    public void searchMatchesNamesIgnoringCaseAndEmptyTextRestores() {
        MenuItem search = activity.getToolBar().getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // The mixed-case query NoT matches Notes only.
        searchView.setQuery("NoT", false);
        Phone.settle();
        assertEquals(Arrays.asList("Notes"), Phone.names(activity));
        // Changing the filter while the query is still typed shows the whole user list again, not
        // only the matches.
        activity.getSpiner().setSelection(2);
        Phone.settle();
        activity.getSpiner().setSelection(0);
        Phone.settle();
        assertEquals(Arrays.asList(SELF, "Notes", "Alarm"), Phone.names(activity));
        // An empty query also gives back the whole list.
        searchView.setQuery("", false);
        Phone.settle();
        assertEquals(Arrays.asList(SELF, "Notes", "Alarm"), Phone.names(activity));
    }

    @Test
    public void sortPopupSortsAndEachEntryTogglesTheDirection() {
        // Each entry, picked twice, reverses the order it gave the first time. The first pick
        // sorts by name A to Z, by size Notes (120 KB) before Alarm (200 KB), and by install date
        // Notes before Alarm, which was installed later.
        assertEquals(Arrays.asList("Alarm", "Notes", SELF), sort(R.id.action_sort_name));
        assertEquals(Arrays.asList(SELF, "Notes", "Alarm"), sort(R.id.action_sort_name));
        assertEquals(Arrays.asList("Notes", "Alarm", SELF), sort(R.id.action_sort_size));
        assertEquals(Arrays.asList(SELF, "Alarm", "Notes"), sort(R.id.action_sort_size));
        assertEquals(Arrays.asList(SELF, "Notes", "Alarm"), sort(R.id.action_sort_install_date));
        assertEquals(Arrays.asList("Alarm", "Notes", SELF), sort(R.id.action_sort_install_date));
    }

    /**
     * Opens the sort popup from the toolbar, picks the entry and returns the names in their new
     * order.
     */
    private List<String> sort(int by) {
        Phone.optionsItem(activity, R.id.action_sort);
        Phone.popupItem(by);
        return Phone.names(activity);
    }

    @Test
    public void checkingAppsShowsTheSnackbarAndTheButtonUntilCleared() {
        Phone.checkApp(activity, "Notes");
        Phone.checkApp(activity, "Alarm");
        assertEquals("2 apps selected", snackbarText());
        assertEquals(View.VISIBLE, activity.getFloatingButton().getVisibility());

        // The snackbar's action clears every check, resets the text and hides the button again.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Phone.settle();
        assertEquals("No app selected", snackbarText());
        assertFalse(((CheckBox) Phone.appRow(activity, "Notes").findViewById(R.id.chbRemove)).isChecked());
        assertEquals(View.GONE, activity.getFloatingButton().getVisibility());
    }

    @Test
    public void backupWaitsForTheStoragePermissionResult() {
        Phone.tapApp(activity, "Notes");
        Phone.popupItem(R.id.action_backup);
        // Nothing granted storage in this test, so picking backup makes the app ask for it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The system callback is invoked directly; MainActivity turns it into the broadcast
        // MainFragment waits for.
        activity.onRequestPermissionsResult(MainFragment.STORAGE_PERMISSION_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        Phone.settle();
        assertEquals("Storage permission is required to back up apps", ShadowToast.getTextOfLatestToast());
        // A denial ends with a toast and no file in the backup folder.
        assertFalse(new File(Phone.backupFolder(), "com.example.notes.apk").exists());

        Phone.tapApp(activity, "Notes");
        Phone.popupItem(R.id.action_backup);
        // A grant given only through this callback is enough for the backup to run and write the
        // file.
        activity.onRequestPermissionsResult(MainFragment.STORAGE_PERMISSION_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Phone.settle();
        assertEquals("Notes has been backed up", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Phone.backupFolder(), "com.example.notes.apk").exists());
    }

    @Test
    public void backupExplainsAndOpensTheAppSettingsWhenAccessWasRefusedBefore() {
        // With the rationale flag set, backup first shows an explaining dialog, and confirming it
        // opens this app's own settings page.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Phone.tapApp(activity, "Notes");
        Phone.popupItem(R.id.action_backup);
        Phone.confirm();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.tordarel.simpleappmanager"), settings.getData());
    }

    /**
     * Reads the snackbar's message text from the activity's views.
     */
    private String snackbarText() {
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }
}
