/*
 * Tests the blacklist screen and the listener service's skipping of blacklisted packages. Three
 * fake packages are installed, two with launcher activities, and the screen groups them under an
 * "all apps" header and a "normal apps" header. Rows are read by measuring and laying out the
 * RecyclerView so each position has a bound view holder, then described by title or name, with "
 * [x]" after ticked apps. Saving writes the ticked packages, each followed by '#', into the
 * critical info row with id 1. After that, notifications posted to the service store no row for
 * those packages. Waits poll the main looper up to 100 times at 50 ms.
 */
package com.ixdevex.notificationhistorylog.views.blacklistApps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.TestState;
import com.ixdevex.notificationhistorylog.service.NotificationsListenerServicee;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.NotificationItem;
import models.AppCriticalInfo;
import notification.database.NotificationDbHelper;

/** The blacklist screen and the listener service skipping the blacklisted apps. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationDbHelper db;

    @After
    public void tearDown() {
        TestState.reset();
    }

    @Before
    public void setUp() throws Exception {
        // Mail and Chat get launcher activities; Sync does not, so it falls into the other group.
        install("com.example.mail", "Mail", true);
        install("com.example.chat", "Chat", true);
        install("com.example.sync", "Sync", false);
        // The host's package manager has no icons of its own
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable());
        // The same helper later reads the saved blacklist and the stored notification rows.
        db = NotificationDbHelper.getInstance(app);
        // As the intro saves it on the first run
        db.saveCriticalInfo(new AppCriticalInfo(1, "notYetSaved", false, ""));
    }

    /**
     * The label is non-localized so loadLabel returns it directly, and each package gets an icon
     * for the list to load.
     */
    private void install(String pkg, String label, boolean launchable) throws Exception {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        info.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.applicationInfo = info;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(packageInfo);
        packageManager.setApplicationIcon(pkg, new ColorDrawable());
        // A MAIN/LAUNCHER filter on "<pkg>.Main" makes the package show up in launcher-activity
        // queries.
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            packageManager.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packageManager.addIntentFilterForActivity(main, filter);
        }
    }

    /** Opens the screen and waits for its apps to load. */
    private BlackListAppsActivity open() throws Exception {
        BlackListAppsActivity screen = Robolectric.buildActivity(BlackListAppsActivity.class).setup().get();
        View save = screen.findViewById(R.id.fab_blacklist_apps);
        // The save button becomes visible once the apps have loaded, so it serves as the ready
        // signal.
        for (int i = 0; i < 100 && save.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, save.getVisibility());
        return screen;
    }

    /** The list's rows as shown: group titles and app names, with "[x]" after a ticked app. */
    private List<String> rows(BlackListAppsActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerview_blacklist);
        // Lays the list out 1080×5000 so all these rows fit; otherwise
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView group = row.findViewById(R.id.group_title);
            // Only header rows have group_title; app rows are read from their name and checkbox.
            if (group != null) {
                rows.add(group.getText().toString());
            } else {
                boolean ticked = ((CheckBox) row.findViewById(R.id.app_selected)).isChecked();
                rows.add(((TextView) row.findViewById(R.id.app_name)).getText() + (ticked ? " [x]" : ""));
            }
        }
        return rows;
    }

    private void tap(BlackListAppsActivity screen, String row) {
        RecyclerView list = screen.findViewById(R.id.recyclerview_blacklist);
        // indexOf matches the exact row text, so a ticked app must be tapped as "Name [x]"; an
        // absent row gives -1 and a null holder.
        list.findViewHolderForAdapterPosition(rows(screen).indexOf(row)).itemView.performClick();
    }

    /** Taps save and waits for the screen's success dialog. */
    private void save(BlackListAppsActivity screen) throws Exception {
        screen.findViewById(R.id.fab_blacklist_apps).performClick();
        // The success dialog appearing is taken as the sign that the save has finished.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Posts one notification from each package; waits until the rows number expected. */
    private List<String> titlesOfRowsAfterPosting(int expected, String... packages) throws Exception {
        // The service is built without binding, and posts are delivered by calling
        // onNotificationPosted directly.
        NotificationsListenerServicee service = Robolectric.buildService(NotificationsListenerServicee.class).create().get();
        long now = System.currentTimeMillis();
        for (String pkg : packages) {
            Notification notification = new Notification.Builder(app, "test").setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("From " + pkg).setContentText("Hello " + now).build();
            // Every post uses id 1 and tag null; the packages differ, so each is a separate
            // notification, with this process's uid and the current time.
            service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0,
                    notification, Process.myUserHandle(), null, now));
        }
        // Waits until at least the expected number of rows exist; one more idle then runs any
        // remaining posted work before the titles are read.
        for (int i = 0; i < 100 && db.getAllNotifications(app).size() < expected; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        for (NotificationItem row : db.getAllNotifications(app)) titles.add(row.getTitle());
        return titles;
    }

    @Test
    public void theScreenListsTheInstalledAppsInTheirGroups() throws Exception {
        BlackListAppsActivity screen = open();
        String self = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        String others = app.getString(R.string.all_apps), launchable = app.getString(R.string.normal_apps);
        // The "all apps" group starts collapsed, and the launchable apps follow their header by
        // name, including this app itself.
        assertEquals(Arrays.asList(others, launchable, "Chat", "Mail", self), rows(screen));

        // Tapping the header expands it to show Sync, the one app without a launcher activity.
        tap(screen, others);
        assertEquals(Arrays.asList(others, "Sync", launchable, "Chat", "Mail", self), rows(screen));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tickingAnAppAndSavingWritesItToTheCriticalInfoRow() throws Exception {
        BlackListAppsActivity screen = open();
        tap(screen, "Mail");
        assertTrue(rows(screen).contains("Mail [x]"));
        save(screen);
        // One ticked package is saved as its name followed by '#'.
        assertEquals("com.example.mail#", db.getCriticalInfoList(1).get(0).getBlacklistedApps());
    }

    @Test
    public void selectAllTicksEveryAppOfItsGroupOnlyAndUntickingItClearsThem() throws Exception {
        BlackListAppsActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.recyclerview_blacklist);
        // Position 1 is the launchable-apps header; its select-all ticks only that group's apps,
        // so Sync is not in the saved string.
        View selectAll = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.group_select_all);
        selectAll.performClick();
        String self = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        assertEquals(Arrays.asList(app.getString(R.string.all_apps), app.getString(R.string.normal_apps),
                "Chat [x]", "Mail [x]", self + " [x]"), rows(screen));
        save(screen);
        assertEquals("com.example.chat#com.example.mail#" + app.getPackageName() + "#",
                db.getCriticalInfoList(1).get(0).getBlacklistedApps());

        // A second click on select-all unticks every app in the group.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.group_select_all).performClick();
        assertEquals(Arrays.asList(app.getString(R.string.all_apps), app.getString(R.string.normal_apps),
                "Chat", "Mail", self), rows(screen));
    }

    @Test
    public void aBlacklistedAppLeavesNoRowUntilItIsUnticked() throws Exception {
        BlackListAppsActivity screen = open();
        tap(screen, "Mail");
        save(screen);
        // Mail is blacklisted, so of the two posts only Chat's is stored.
        assertEquals(Arrays.asList("From com.example.chat"), titlesOfRowsAfterPosting(1, "com.example.mail", "com.example.chat"));

        // Clears the recorded dialogs so save() waits for the new success dialog instead of
        // finding the old one.
        ShadowDialog.reset();
        BlackListAppsActivity again = open();
        assertTrue(rows(again).contains("Mail [x]"));
        tap(again, "Mail [x]");
        save(again);
        // With nothing ticked the saved blacklist is an empty string.
        assertEquals("", db.getCriticalInfoList(1).get(0).getBlacklistedApps());
        // Mail's post is stored now, giving two rows.
        assertEquals(Arrays.asList("From com.example.chat", "From com.example.mail"), titlesOfRowsAfterPosting(2, "com.example.mail"));
    }
}
