/*
 * Runs MainActivity under Robolectric with five installed packages, a su program chosen through
 * the "su" system property, and two SharedPreferences files, then checks the app list, its
 * filters, the ticks, uninstalling and the terms dialog. AsyncTask work is queued on a paused
 * executor, so nothing runs in the background until settle() drains it together with the main
 * looper. Each test picks rooted() or unrooted() and writes any preferences before start(), then
 * reads rows through list(), which lays the ListView out so its rows exist. reload() pauses and
 * resumes the activity so the list loads again from the current preferences.
 */
package exa.free.superuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the su script and its log; a new folder is made for each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Tasks given to this executor run only inside runAll(), which settle() calls, so a test can
     * look at the screen while background work is still pending.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the TermsAgreed, ShowSystemApps and ShowLauncherApps flags; as the tests show, both
     * filters count as on when unset.
     */
    private final SharedPreferences global =
            app.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
    /**
     * One true value per ticked package, keyed by package name; unticking removes the key rather
     * than writing false.
     */
    private final SharedPreferences checked =
            app.getSharedPreferences("CheckedApplications", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Must come before start() so the activity's AsyncTasks land on the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The five packages cover each mix of the two filters: Alpha and Beta are user apps with a
        // launcher, Plain is a user app without one, Sys is a system app with one and Core a
        // system app without.
        install("com.alpha", "Alpha", 0, true);
        install("com.beta", "Beta", 0, true);
        install("com.plain", "Plain", 0, false);
        install("com.sys", "Sys", ApplicationInfo.FLAG_SYSTEM, true);
        install("com.core", "Core", ApplicationInfo.FLAG_SYSTEM, false);
    }

    @After
    public void tearDown() {
        // The property is global to the JVM, so it is cleared to keep one test's su from reaching
        // the next.
        System.clearProperty("su");
    }

    private void install(String pack, String label, int flags, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A MAIN/LAUNCHER filter on an activity named pack + ".Main" is what makes a package count
        // as having a launcher entry.
        if (launcher) {
            ComponentName main = new ComponentName(pack, pack + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    private void unrooted() {
        // The file is never created, so starting the process fails and a_2.a() reports no root.
        System.setProperty("su", new File(tmp.getRoot(), "no-su").getPath());
    }

    /** A su that records each command it is given and answers as root. */
    private File rooted() throws Exception {
        File log = tmp.newFile("su.log");
        File su = tmp.newFile("su");
        // The script appends what it reads on stdin, each command followed by "exit", to the log
        // and prints a uid=0 line, which a_2.a() takes as root.
        Files.writeString(su.toPath(), "#!/bin/sh\ncat >> " + log + "\necho 'uid=0(root)'\n");
        // Without the execute bit ProcessBuilder could not start the script.
        assertTrue(su.setExecutable(true));
        System.setProperty("su", su.getPath());
        return log;
    }

    /** Runs queued background work and main-thread messages until both are done. */
    private void settle() {
        // A finished background task posts its result to the main thread, which may queue more
        // tasks, so the loop repeats while runAll() ran at least one; for example a load task
        // runs, the next idle delivers its result, and a second pass finds nothing and stops.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    private void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry is MainActivity, the screen these tests drive.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        settle();
    }

    private void reload() {
        // The list fragment reloads in onResume, so this redoes the load and, as the tick test
        // shows, clears the ticks.
        controller.pause().resume();
        settle();
    }

    private ListView list() {
        ListView list = activity.findViewById(R.id.listView);
        list.measure(0, 0);
        // Without a layout pass the ListView has no child rows and getChildAt returns null; 2000
        // pixels is tall enough for every row here.
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private List<String> labels() {
        ListAdapter adapter = list().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((AppEntry) adapter.getItem(i)).getName());
        }
        return labels;
    }

    private void clickRow(int position) {
        ListView list = list();
        // getChildAt(position) matches the adapter position only while the first row is on screen,
        // which holds since the list is never scrolled.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private CheckBox box(int position) {
        return list().getChildAt(position).findViewById(R.id.checkBox);
    }

    private Dialog showing() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so assertNull(showing()) means no dialog is on
        // screen.
        return latest != null && latest.isShowing() ? latest : null;
    }

    private void openSettings() {
        shadowOf(activity).clickMenuItem(R.id.settings);
        settle();
    }

    @Test
    public void startShowsTheUserAppsWithALauncherSortedByLabel() {
        unrooted();
        start();
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content)
                instanceof AppListFragment);
        assertNull(showing());
        // Plain has no launcher and Sys and Core are system apps, so only Alpha and Beta pass the
        // default filters, in label order.
        assertEquals(List.of("Alpha", "Beta"), labels());
    }

    @Test
    public void onARootedDeviceTheSettingsChooseSystemAndLauncherApps() throws Exception {
        rooted();
        // Saved before start() so the terms dialog does not appear on a rooted device.
        global.edit().putBoolean("TermsAgreed", true).commit();
        start();
        // With root, system apps show by default, but Core still lacks a launcher.
        assertEquals(List.of("Alpha", "Beta", "Sys"), labels());
        global.edit().putBoolean("ShowLauncherApps", false).commit();
        reload();
        // With the launcher filter off all five appear, still sorted by label.
        assertEquals(List.of("Alpha", "Beta", "Core", "Plain", "Sys"), labels());
        global.edit().putBoolean("ShowSystemApps", false).commit();
        reload();
        assertEquals(List.of("Alpha", "Beta", "Plain"), labels());
        global.edit().putBoolean("ShowLauncherApps", true).commit();
        reload();
        assertEquals(List.of("Alpha", "Beta"), labels());
    }

    @Test
    public void unrootedListIgnoresShowSystemApps() {
        unrooted();
        global.edit().putBoolean("ShowLauncherApps", false).commit();
        start();
        // Plain shows, but Sys and Core stay hidden although ShowSystemApps is unset, which lists
        // them when rooted.
        assertEquals(List.of("Alpha", "Beta", "Plain"), labels());
    }

    @Test
    public void rowTapsAndTheBoxTickAndUntickUntilAReload() {
        unrooted();
        start();
        // A row tap toggles the box, and the box's listener writes or removes the tick.
        clickRow(0);
        assertTrue(box(0).isChecked());
        assertTrue(checked.getBoolean("com.alpha", false));
        clickRow(0);
        assertFalse(box(0).isChecked());
        assertFalse(checked.contains("com.alpha"));
        box(1).performClick();
        assertTrue(checked.getBoolean("com.beta", false));
        box(1).performClick();
        assertFalse(checked.contains("com.beta"));

        // A recycled row takes the state of its new app without writing a tick.
        box(0).performClick();
        ListView list = list();
        list.getAdapter().getView(1, list.getChildAt(0), list);
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.checkBox)).isChecked());
        assertTrue(checked.contains("com.alpha"));
        assertFalse(checked.contains("com.beta"));

        reload();
        // After a reload the store is empty and the box is unticked.
        assertTrue(checked.getAll().isEmpty());
        assertFalse(box(0).isChecked());
    }

    @Test
    public void settingsStartFromAndSaveTheFiltersAndTheListFollowsAfterBack() {
        unrooted();
        start();
        openSettings();
        // switch1 is the system filter and switch2 the launcher filter.
        Switch system = activity.findViewById(R.id.switch1);
        Switch launcher = activity.findViewById(R.id.switch2);
        assertFalse(system.isEnabled());
        assertEquals(activity.getString(R.string.not_available), system.getText().toString());
        assertTrue(launcher.isChecked());
        // The click saves the new value at once, before the screen is left.
        launcher.performClick();
        assertFalse(global.getBoolean("ShowLauncherApps", true));

        // Back pops the settings, and the list's reload picks up the launcher filter now off,
        // adding Plain.
        activity.onBackPressed();
        settle();
        assertEquals(List.of("Alpha", "Beta", "Plain"), labels());

        // With TermsAgreed saved the system switch is enabled even though su still fails, and both
        // switches start from the saved values.
        global.edit().putBoolean("TermsAgreed", true).putBoolean("ShowSystemApps", false).commit();
        openSettings();
        system = activity.findViewById(R.id.switch1);
        assertTrue(system.isEnabled());
        assertFalse(system.isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.switch2)).isChecked());
        system.performClick();
        assertTrue(global.getBoolean("ShowSystemApps", false));
    }

    @Test
    public void unrootedUninstallOpensTheSystemScreenForEachTickedApp() {
        unrooted();
        start();
        clickRow(1);
        ListAdapter before = list().getAdapter();
        // The dialog shown by the fab stays up until the queued work runs in settle().
        activity.findViewById(R.id.fab).performClick();
        assertNotNull(showing());
        settle();
        // One ACTION_UNINSTALL_PACKAGE intent with a "package:" URI is started per ticked app;
        // only Beta was ticked, so there is no second one.
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.beta", uninstall.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(showing());
        // After uninstalling, the list gets a new adapter and the ticks are cleared.
        assertNotSame(before, list().getAdapter());
        assertTrue(checked.getAll().isEmpty());
    }

    @Test
    public void progressDialogsCloseWhenTheListIsNoLongerShown() {
        unrooted();
        start();
        clickRow(1);
        activity.findViewById(R.id.fab).performClick();
        // Opening the settings before settle() lets the uninstall work finish while the list is
        // hidden.
        shadowOf(activity).clickMenuItem(R.id.settings);
        settle();
        // The uninstall intent is still sent, but no dialog shows over the settings.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertNull(showing());

        activity.onBackPressed();
        // Going back to the list shows a dialog again without settling, and leaving for the
        // settings closes it.
        assertNotNull(showing());
        openSettings();
        assertNull(showing());
        activity.onBackPressed();
        settle();
        // Both apps remain, since starting the intent leaves the installed packages unchanged.
        assertEquals(List.of("Alpha", "Beta"), labels());
    }

    @Test
    public void rootedUninstallRunsPmUninstallForEachTickedApp() throws Exception {
        File log = rooted();
        global.edit().putBoolean("TermsAgreed", true).commit();
        start();
        clickRow(0);
        activity.findViewById(R.id.fab).performClick();
        settle();
        String commands = Files.readString(log.toPath());
        // Each ticked package gets a "pm uninstall" line sent to su; the newline after it comes
        // from the command text written to su.
        assertTrue(commands.contains("pm uninstall com.alpha\n"));
        assertFalse(commands.contains("pm uninstall com.beta"));
        // On the rooted path no system screen is opened and no dialog remains.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(showing());
    }

    @Test
    public void rootedDeviceAsksForTheTermsOnceAndAgreeSavesThem() throws Exception {
        rooted();
        start();
        AlertDialog terms = (AlertDialog) showing();
        reload();
        // Reloading while the dialog is up does not show a second one.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        CheckBox agreement = terms.findViewById(R.id.checkBox);
        // Agree stays disabled until the agreement box is ticked; ticking it also disables
        // Decline.
        assertFalse(terms.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        agreement.performClick();
        assertTrue(terms.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertFalse(terms.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Agreeing closes the dialog and saves TermsAgreed, so the next reload asks nothing and
        // the system switch is enabled.
        assertFalse(terms.isShowing());
        assertTrue(global.getBoolean("TermsAgreed", false));

        reload();
        assertNull(showing());
        openSettings();
        assertTrue(activity.findViewById(R.id.switch1).isEnabled());
    }

    @Test
    public void declineClosesTheApp() throws Exception {
        rooted();
        start();
        ((AlertDialog) showing()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // Declining the terms finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
