/*
 * Every helper that acts on the UI ends with settle, which lets AsyncTask work and the main looper
 * finish, so a test can assert straight after the call. Rows are found by the name the list shows.
 * The app list is a ListView read through its adapter items, and the backups list is a
 * RecyclerView read through its visible children's text views. backupFolder builds the same path
 * AppManager.getApkFiles reads.
 */
package com.tordarel.simpleappmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tordarel.simpleappmanager.entities.App;
import com.tordarel.simpleappmanager.entities.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Test helper: the phone the app runs on under Robolectric. It makes real APK files with aapt,
 * installs apps on Robolectric's package manager, lays backups down and starts MainActivity.
 */
public class Phone {
    /**
     * Android framework resources passed to aapt with -I, so the manifest's android: attributes
     * resolve.
     */
    public static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    public static File backupFolder() {
        return new File(Environment.getExternalStorageDirectory(), Config.AppName);
    }

    /** A real APK of about the given size: aapt packs a manifest and that many KB of random bytes. */
    public static File apk(String packageName, String label, int kb) throws Exception {
        // A fresh temp directory per call keeps APKs of the same package from overwriting each
        // other.
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\"><application android:label=\"" + label + "\"/></manifest>").getBytes("UTF-8"));
        File assets = new File(dir, "assets");
        assets.mkdir();
        byte[] padding = new byte[kb * 1024];
        // Seeded with kb, so the same size always gives the same bytes. Random bytes barely
        // compress, so a 120 KB call gives a file whose length divided by 1024 is still 120.
        new Random(kb).nextBytes(padding);
        Files.write(new File(assets, "padding").toPath(), padding);
        File apk = new File(dir, packageName + ".apk");
        // inheritIO lets aapt's messages show in the test output; a non-zero exit fails the setup
        // at once.
        Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-A", assets.getPath(),
                "-I", FRAMEWORK_RES, "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed for " + packageName);
        }
        return apk;
    }

    /** Installs an app with its APK file and a launcher activity, first installed at the given time. */
    public static void install(String packageName, String label, boolean system, int kb, long installTime) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM marks the app as a system app; with no flags set it is a user app.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // sourceDir points at the built APK; the shared file and the backup copy in AppManagerTest
        // come out with its name and size.
        info.applicationInfo.sourceDir = apk(packageName, label, kb).getPath();
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        // A MAIN/LAUNCHER activity named package.Main lets getLaunchIntentForPackage find one, so
        // openApp starts it.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    /** Two user apps and a system app, each of its own size and install day. */
    public static void installApps() throws Exception {
        // Sizes 120, 200 and 2048 KB, and install times in this order: Clock earliest, then Notes,
        // then Alarm.
        install("com.example.notes", "Notes", false, 120, 1500033600000L);
        install("com.example.alarm", "Alarm", false, 200, 1560000000000L);
        install("com.example.clock", "Clock", true, 2048, 1460000000000L);
    }

    /** Lays an APK of that package into the backup folder, as an earlier backup would have. */
    public static File backup(String packageName, String label) throws Exception {
        File folder = backupFolder();
        folder.mkdirs();
        File file = new File(folder, packageName + ".apk");
        // A 1 KB APK, so backup rows read 1 KB; without a replace option the copy fails if that
        // file already exists.
        Files.copy(apk(packageName, label, 1).toPath(), file.toPath());
        return file;
    }

    public static ListView appList(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.container);
    }

    /** The app names in the order the list shows them. */
    public static List<String> names(MainActivity activity) {
        ListView list = appList(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are read from the adapter, so names off screen count too.
            names.add(((App) list.getItemAtPosition(i)).getAppName());
        }
        return names;
    }

    public static int position(MainActivity activity, String name) {
        // -1 when no app of that name is listed.
        return names(activity).indexOf(name);
    }

    /** The row of that app, scrolled into view. */
    public static View appRow(MainActivity activity, String name) {
        ListView list = appList(activity);
        int position = position(activity, name);
        // Scrolling first and settling lets the ListView lay the row out. getChildAt counts from
        // the first visible row, so position 5 with row 3 first visible is child 2.
        list.setSelection(position);
        settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row of that app, which opens its popup menu. */
    public static void tapApp(MainActivity activity, String name) {
        int position = position(activity, name);
        // The position is passed as the id too.
        appList(activity).performItemClick(appRow(activity, name), position, position);
        settle();
    }

    /** Ticks the check box of that app's row. */
    public static void checkApp(MainActivity activity, String name) {
        appRow(activity, name).findViewById(R.id.chbRemove).performClick();
        settle();
    }

    /** Shows the backups screen. */
    public static RecyclerView backups(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        settle();
        return (RecyclerView) activity.findViewById(R.id.recycleView);
    }

    /** Each backup row as "title, size, status". */
    public static List<String> backupRows(MainActivity activity) {
        RecyclerView list = backups(activity);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so rows scrolled out of view are not returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.title) + ", " + text(row, R.id.tvSize) + ", " + text(row, R.id.tvStatus));
        }
        return rows;
    }

    /** Taps the backup row with that title as a finger does: down, then up at its centre. */
    public static void tapBackup(MainActivity activity, String title) {
        RecyclerView list = backups(activity);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.title).equals(title)) {
                row = list.getChildAt(i);
            }
        }
        // The touch point is the row's centre in the list's coordinates, where findChildViewUnder
        // looks.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, a short press the gesture detector takes as a single
        // tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks an item of the options menu in the toolbar. */
    public static void optionsItem(MainActivity activity, int id) {
        // performIdentifierAction runs the item as if picked, without opening the overflow menu.
        activity.getToolBar().getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Picks an item of the popup menu shown last. */
    public static void popupItem(int id) {
        // Acts on whichever popup Robolectric recorded last, so it must follow the tap that opened
        // it.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Presses the confirm button of the dialog shown last. */
    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        settle();
    }

    public static MainActivity start() {
        // setup runs the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the AsyncTasks' background threads and the looper are both idle. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Runs up to 1000 rounds. Each round moves the main looper's clock on 500 ms and runs what
        // falls due, checks the four idle conditions, then sleeps 10 ms so background threads can
        // progress. That is about 10 s of real waiting before it gives up.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !workerStarting()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    /** A worker that has just been handed a task runs before the pool counts it as active. */
    private static boolean workerStarting() {
        // Idle pool threads wait on the task queue and are not RUNNABLE, so a RUNNABLE AsyncTask
        // thread is one taking or running work.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTask #") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }
}
