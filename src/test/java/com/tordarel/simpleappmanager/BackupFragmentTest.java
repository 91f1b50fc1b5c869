/*
 * Tests the backups page under Robolectric, and every test starts from the same phone. Notes is
 * installed, and 1 KB backups of Notes and of Weather, which is never installed, lie in the backup
 * folder. Rows are read and tapped through Phone, which switches to the backups page first and
 * taps rows with real down and up touches.
 */
package com.tordarel.simpleappmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.tordarel.simpleappmanager.fragments.BackupFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The backups screen: its list, the row popup reached by a tap, remove and delete all. */
@RunWith(RobolectricTestRunner.class)
public class BackupFragmentTest {
    private File notes;
    private File weather;

    @Before
    public void setUp() throws Exception {
        Phone.install("com.example.notes", "Notes", false, 120, 1500033600000L);
        notes = Phone.backup("com.example.notes", "Notes");
        weather = Phone.backup("com.example.weather", "Weather");
    }

    @Test
    public void listsOnlyApkFilesWithTheirInstallStatus() throws Exception {
        // Neither extra file may become a row: readme.txt fails the .apk name test, and broken.apk
        // passes it but holds plain text.
        Files.write(new File(Phone.backupFolder(), "readme.txt").toPath(), "not an apk".getBytes("UTF-8"));
        Files.write(new File(Phone.backupFolder(), "broken.apk").toPath(), "cut short".getBytes("UTF-8"));
        MainActivity activity = Phone.start();
        List<String> rows = Phone.backupRows(activity);
        // Sorted because the folder listing gives no fixed order.
        Collections.sort(rows);
        assertEquals(Arrays.asList("Notes, 1 KB, Installed", "Weather, 1 KB, Not installed"), rows);
    }

    @Test
    public void searchDeleteAllAndAnUninstallBeforeTheListsHaveLoadedLeaveThemWhole() {
        List<Runnable> loads = new ArrayList<>();
        // Background loads are collected here instead of run. The search, delete all and uninstall
        // broadcast below therefore all happen while both lists are still unloaded.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        MainActivity activity = Phone.start();
        Phone.optionsItem(activity, R.id.action_search);
        ((SearchView) activity.getToolBar().getMenu().findItem(R.id.action_search).getActionView()).setQuery("no", false);
        Phone.backups(activity);
        Phone.optionsItem(activity, R.id.action_delete_all);
        // The broadcast below names Notes, which has already left the package manager.
        shadowOf(activity.getPackageManager()).removePackage("com.example.notes");
        activity.sendBroadcast(new Intent(BackupFragment.DELETE_APP_ACTION)
                .putExtra(BackupFragment.EXTRA_PACKAGE, "com.example.notes"));
        Phone.settle();

        // The loads then run on the test thread in the order they were queued. Afterwards the apps
        // list holds only the app itself, Notes' backup reads not installed, and no file was
        // deleted.
        for (Runnable load : loads) {
            load.run();
        }
        Phone.settle();
        assertEquals(Arrays.asList("Simple App Manager"), Phone.names(activity));
        List<String> rows = Phone.backupRows(activity);
        Collections.sort(rows);
        assertEquals(Arrays.asList("Notes, 1 KB, Not installed", "Weather, 1 KB, Not installed"), rows);
        assertTrue(notes.exists() && weather.exists());
    }

    @Test
    public void tapOpensThePopupThatInstallsSharesAndShowsTheStorePage() {
        MainActivity activity = Phone.start();
        ShadowActivity shadow = shadowOf(activity);
        // The tap reaches the row through RecyclerItemClickListener's gesture detection.
        Phone.tapBackup(activity, "Weather");
        Phone.popupItem(R.id.action_install);
        ShadowActivity.IntentForResult install = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
        assertEquals("content", install.intent.getData().getScheme());
        assertTrue(install.intent.getData().getPath().endsWith("com.example.weather.apk"));
        // The installer can open the content URI only because of this read grant.
        assertTrue((install.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Phone.tapBackup(activity, "Weather");
        Phone.popupItem(R.id.action_share_file);
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("com.example.weather.apk"));

        Phone.tapBackup(activity, "Weather");
        Phone.popupItem(R.id.action_view_googlelay);
        assertEquals(Uri.parse("market://details?id=com.example.weather"), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void removeAsksThenDeletesTheFile() {
        MainActivity activity = Phone.start();
        Phone.tapBackup(activity, "Weather");
        Phone.popupItem(R.id.action_remove);
        Phone.confirm();
        // Only the chosen backup's file is deleted, and only after the confirm dialog.
        assertFalse(weather.exists());
        assertTrue(notes.exists());
        assertEquals("The backup of Weather has been removed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Notes, 1 KB, Installed"), Phone.backupRows(activity));
    }

    @Test
    public void deleteAllEmptiesTheFolderOrSaysThereIsNothing() {
        MainActivity activity = Phone.start();
        Phone.backups(activity);
        Phone.optionsItem(activity, R.id.action_delete_all);
        Phone.confirm();
        // Confirming deletes every file in the folder, and the empty-list text comes back.
        assertEquals(0, Phone.backupFolder().listFiles().length);
        assertEquals(0, Phone.backupRows(activity).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());

        // With nothing left, a second delete all shows only a toast; nothing is confirmed.
        Phone.optionsItem(activity, R.id.action_delete_all);
        assertEquals("No backup available", ShadowToast.getTextOfLatestToast());
    }
}
