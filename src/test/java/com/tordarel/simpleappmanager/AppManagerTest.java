/*
 * Drives the apps screen end to end under Robolectric. Each test starts MainActivity through Phone
 * and acts through rows, popups, the floating button and dialogs. It then checks the intents the
 * activity started and the list it shows. Uninstaller results are played back with receiveResult
 * after the package has left Robolectric's package manager, so the app sees what a finished
 * uninstall leaves.
 */
package com.tordarel.simpleappmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The apps screen's jobs through helpers.AppManager: list, uninstall, backup and the hand-offs. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    /**
     * Set by each test before the helpers at the bottom read its started intents.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every test starts the activity only after this, so the three apps are already installed
        // when the list is read.
        Phone.installApps();
    }

    @Test
    public void listsInstalledAppsWithInstallDateAndSize() {
        activity = Phone.start();
        View notes = Phone.appRow(activity, "Notes");
        assertEquals("14/07/2017", ((TextView) notes.findViewById(R.id.installDate)).getText().toString());
        assertEquals("120 KB", ((TextView) notes.findViewById(R.id.tvSize)).getText().toString());
        // Clock is a system app, so it appears only after switching the spinner to position 1; its
        // 2048 KB shows as 2MB, while Notes' 120 KB keeps the space.
        activity.getSpiner().setSelection(1);
        Phone.settle();
        assertEquals("2MB", ((TextView) Phone.appRow(activity, "Clock").findViewById(R.id.tvSize)).getText().toString());
    }

    @Test
    public void uninstallingOneAppGoesStraightToTheSystemAndKeepsAppsStillInstalled() {
        activity = Phone.start();
        Phone.checkApp(activity, "Notes");
        // One checked app goes straight to the uninstaller; no dialog is confirmed before
        // uninstallRequest finds the intent.
        activity.getFloatingButton().performClick();
        Phone.settle();
        Intent cancelled = uninstallRequest("com.example.notes");
        // A cancelled uninstall leaves the package installed, so Notes must stay in the list.
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        Phone.settle();
        assertTrue(Phone.names(activity).contains("Notes"));

        Phone.tapApp(activity, "Alarm");
        Phone.popupItem(R.id.action_remove);
        Intent removed = uninstallRequest("com.example.alarm");
        // The package leaves Robolectric's package manager before RESULT_OK is delivered, as on a
        // device once the uninstaller has finished.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.alarm");
        shadowOf(activity).receiveResult(removed, Activity.RESULT_OK, null);
        Phone.settle();
        assertEquals(Arrays.asList("Simple App Manager", "Notes"), Phone.names(activity));
        // After the removal, the app itself and Notes are the 2 user apps, and all apps drop from
        // 4 to 3.
        assertEquals("User apps (2)", activity.getSpiner().getItemAtPosition(0));
        assertEquals("All apps (3)", activity.getSpiner().getItemAtPosition(2));
    }

    @Test
    public void uninstallingSeveralAppsAsksFirstAndMarksTheirBackupsNotInstalled() throws Exception {
        // Laid down before the start so the backups screen lists it when it loads.
        Phone.backup("com.example.notes", "Notes");
        activity = Phone.start();
        Phone.checkApp(activity, "Notes");
        Phone.checkApp(activity, "Alarm");
        activity.getFloatingButton().performClick();
        Phone.settle();
        assertEquals("Are you sure you want to uninstall 2 apps?", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
        Phone.confirm();
        // Alarm's uninstall was started before Notes', and uninstallRequest takes intents in start
        // order; the results below come back in the other order.
        Intent alarm = uninstallRequest("com.example.alarm");
        Intent notes = uninstallRequest("com.example.notes");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.notes");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.alarm");
        shadowOf(activity).receiveResult(notes, Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(alarm, Activity.RESULT_OK, null);
        Phone.settle();
        assertEquals(Arrays.asList("Simple App Manager"), Phone.names(activity));
        assertEquals("User apps (1)", activity.getSpiner().getItemAtPosition(0));
        assertEquals(Arrays.asList("Notes, 1 KB, Not installed"), Phone.backupRows(activity));
    }

    @Test
    public void backupCopiesTheApkAndTheBackupsScreenListsIt() {
        // Granting storage up front lets the backup run without the permission request
        // MainActivityTest covers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Phone.start();
        Phone.backups(activity);
        // The text view is shown while the backups screen has no rows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(0);
        Phone.tapApp(activity, "Notes");
        Phone.popupItem(R.id.action_backup);
        assertEquals("Notes has been backed up", ShadowToast.getTextOfLatestToast());
        // The copy is the installed APK with 120 KB of random padding, so its length divided by
        // 1024 comes to 120.
        assertEquals(120, new File(Phone.backupFolder(), "com.example.notes.apk").length() / 1024);
        assertEquals(View.GONE, Phone.appRow(activity, "Notes").findViewById(R.id.progressBar).getVisibility());
        assertEquals(Arrays.asList("Notes, 120 KB, Installed"), Phone.backupRows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.textView).getVisibility());
    }

    @Test
    public void rowPopupHandsTheAppOnToTheSystem() {
        activity = Phone.start();
        Phone.tapApp(activity, "Notes");
        Phone.popupItem(R.id.action_share_file);
        Intent share = startedChooser();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The path ends in the package name because Phone.apk names the installed APK that way; it
        // leaves as a content URI, not a file path.
        assertTrue(stream.getPath().endsWith("com.example.notes.apk"));

        Phone.tapApp(activity, "Notes");
        Phone.popupItem(R.id.action_view_googlelay);
        assertEquals(Uri.parse("market://details?id=com.example.notes"), shadowOf(activity).getNextStartedActivity().getData());

        Phone.tapApp(activity, "Notes");
        Phone.popupItem(R.id.action_information);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.parse("package:com.example.notes"), info.getData());

        Phone.tapApp(activity, "Notes");
        Phone.popupItem(R.id.action_launch);
        // Phone.install registered this launcher activity, so a launch intent exists for Notes.
        assertEquals("com.example.notes.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Phone.tapApp(activity, "Notes");
        Phone.popupItem(R.id.action_share_link);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.notes",
                startedChooser().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Takes the next started activity, checks it is a chooser and returns the intent it wraps.
     */
    private Intent startedChooser() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Takes the next activity started for a result, so calls have to follow the order the app
     * started them. The intent is returned for use with receiveResult.
     */
    private Intent uninstallRequest(String packageName) {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, intent.getAction());
        assertEquals(Uri.parse("package:" + packageName), intent.getData());
        return intent;
    }
}
