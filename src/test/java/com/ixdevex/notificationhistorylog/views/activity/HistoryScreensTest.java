/*
 * Drives the notification history screens end to end under Robolectric. setUp turns on
 * notification-listener access, installs three labelled packages and inserts six rows. Each test
 * then opens AdvancedHistoryMergedNotifications or AdvancedHistoryActivity and acts through
 * toolbar menus, dialogs, clicks or synthetic touches. It checks what the RecyclerViews show or
 * what the notificationHistory table holds. Loading is asynchronous, so every check on the screen
 * goes through await, which polls a supplier while advancing the main looper until the expected
 * value appears or its tries run out. titles, counts and rowsOf force a measure and layout on a
 * list before reading its children, so rows exist without a real window.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.TestDocuments;
import com.ixdevex.notificationhistorylog.TestRows;
import com.ixdevex.notificationhistorylog.TestState;
import com.ixdevex.notificationhistorylog.service.NotificationsListenerServicee;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.telriro.premiumhelper.PremiumHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import app.history.adapter.NotificationHistoryAdapter;
import jxl.Sheet;
import jxl.Workbook;
import model.FooterState;
import model.NotificationItem;
import models.AppCriticalInfo;
import notification.database.NotificationDbHelper;

/** The history screens: grouped by app, and the full history with search, filters, export and deletion. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured once per test instance, since JUnit creates a new instance for each test, so every
     * row that setUp dates today sits 1 to 4 seconds before the same reference time.
     */
    private final long now = System.currentTimeMillis();
    /**
     * Twelve hours after the value getYesterdayStartMillis returns, so the two rows at yesterday
     * and yesterday + 1000 are the two the yesterday filter test expects, whatever the time of day
     * the test runs.
     */
    private final long yesterday = CommonUtils.getYesterdayStartMillis() + 12 * 3600_000L;

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, because JUnit always calls @After methods.
        TestState.reset();
    }

    /** Notification access on, and rows from three installed apps, oldest first as they are logged; one row of Beta is starred. */
    @Before
    public void setUp() {
        // Stores this app's listener service in the enabled_notification_listeners secure setting,
        // in package/class form, which is the form the setup's own comment takes as notification
        // access being on.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationsListenerServicee.class.getName());
        // Installs com.example.alpha, beta and gamma in the shadow package manager.
        // nonLocalizedLabel gives each the label Alpha, Beta or Gamma, which counts() later reads
        // back as the grouped list's titles.
        for (String name : new String[]{"Alpha", "Beta", "Gamma"}) {
            String pkg = "com.example." + name.toLowerCase();
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.nonLocalizedLabel = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Rows per app are Alpha 3 (one of them yesterday), Beta 2 (Build passed starred) and
        // Gamma 1 (yesterday). Shown newest first, the full list reads Lunch, Invoice, Build
        // passed, Build failed, Weather, Old news.
        insert("com.example.alpha", "Old news", "Read yesterday", yesterday, false);
        insert("com.example.gamma", "Weather", "Rain tomorrow", yesterday + 1000, false);
        insert("com.example.beta", "Build failed", "Two tests red", now - 4000, false);
        insert("com.example.beta", "Build passed", "All green", now - 3000, true);
        insert("com.example.alpha", "Invoice", "Your invoice is ready", now - 2000, false);
        insert("com.example.alpha", "Lunch", "Meet at noon", now - 1000, false);
    }

    @Test
    public void groupedHistoryShowsOneRowPerAppWithItsCount() throws Exception {
        Activity merged = Robolectric.buildActivity(AdvancedHistoryMergedNotifications.class).setup().get();
        // counts builds a TreeMap, and Map equality ignores order, so only the pairs matter. The
        // values are strings because they are read from a TextView: 3, 2 and 1 rows from setUp.
        await(() -> counts(merged), Map.of("Alpha", "3", "Beta", "2", "Gamma", "1"));
    }

    /** A reload of the grouped list tells its adapter about the rows once they are loaded. */
    @Test
    public void aReloadOfTheGroupedListTellsItsAdapterOfTheLoadedRows() throws Exception {
        ActivityController<AdvancedHistoryMergedNotifications> controller = Robolectric.buildActivity(AdvancedHistoryMergedNotifications.class).setup();
        AdvancedHistoryMergedNotifications merged = controller.get();
        // Waits for the first load to fill the list before the observer is registered, so only
        // notifications from the reload are recorded.
        await(() -> counts(merged).size(), 3);
        List<Integer> notified = new ArrayList<>();
        // Records the adapter's item count at each onChanged call. The test expects the last
        // recorded count to be 3, one row per app.
        merged.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notified.add(merged.adapter.getItemCount());
            }
        });
        // The static flag is set before the pause and resume cycle; the test expects the resumed
        // screen to reload because of it.
        AdvancedHistoryMergedNotifications.needsReload = true;
        controller.pause().resume();
        // Takes the latest count reported, or 0 before any onChanged, so await keeps polling until
        // the reload has reported all 3 app rows.
        await(() -> notified.isEmpty() ? 0 : notified.get(notified.size() - 1), 3);
    }

    @Test
    public void hiddenAppsAreLeftOutOfBothLists() throws Exception {
        // Saves a record for the Gamma package before either screen opens. Both lists are then
        // expected to leave out Gamma's only row, Weather: the grouped map drops Gamma, and the
        // full list keeps the other five rows in order.
        NotificationDbHelper.getInstance(app).saveCriticalInfo(new AppCriticalInfo(1, "com.example.gamma#", false, ""));
        Activity merged = Robolectric.buildActivity(AdvancedHistoryMergedNotifications.class).setup().get();
        await(() -> counts(merged), Map.of("Alpha", "3", "Beta", "2"));
        Activity history = open(allApps());
        await(() -> titles(history), List.of("Lunch", "Invoice", "Build passed", "Build failed", "Old news"));
    }

    @Test
    public void tappingAnAppInTheGroupedListShowsOnlyItsRows() throws Exception {
        Activity merged = Robolectric.buildActivity(AdvancedHistoryMergedNotifications.class).setup().get();
        await(() -> counts(merged).size(), 3);
        RecyclerView list = merged.findViewById(R.id.list);
        // The list's children exist here because counts(), called inside await, laid the list out.
        // Only the row titled Alpha gets the click.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.textViewTitle_rowItem).equals("Alpha")) list.getChildAt(i).performClick();
        }
        // The click starts the history screen through an intent. open rebuilds that activity from
        // the recorded intent, so its extras select Alpha's three rows.
        Activity history = open(shadowOf(merged).getNextStartedActivity());
        await(() -> titles(history), List.of("Lunch", "Invoice", "Old news"));
    }

    @Test
    public void searchingAWordNarrowsTheList() throws Exception {
        Activity history = open(allApps());
        await(() -> titles(history).size(), 6);
        // The lower-case word is expected to match both titles that begin with Build, newest
        // first.
        search(history, "build");
        await(() -> titles(history), List.of("Build passed", "Build failed"));
    }

    @Test
    public void aSwipeRemovesARowAndUndoBringsItBack() throws Exception {
        // Swipe to delete is premium-only (the settings tests show a free user sent to the premium
        // screen), so premium and the swipe preference are both on before the screen opens.
        PremiumHelper.setPremiumForTests(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_swipe_to_delete), true).commit();
        Activity history = open(allApps());
        // Index 0 waits until Lunch, the newest row, is at the top, which is the row the swipe
        // will hit.
        await(() -> titles(history).indexOf("Lunch"), 0);

        swipeFirstRow(history.findViewById(R.id.recyclerViewNotification));
        await(() -> titles(history).indexOf("Lunch"), -1);
        // The row is already gone from the table, not only from the screen: 6 rows minus the one
        // swiped.
        assertEquals(5, rows());

        // The Undo action is looked up by its text anywhere under the window's decor view, since
        // it is not inside the list.
        find(history.getWindow().getDecorView(), app.getString(R.string.undo)).performClick();
        await(() -> titles(history).indexOf("Lunch"), 0);
        assertEquals(6, rows());
    }

    /** While search results are shown, a swipe deletes the result swiped, not the row at its place in the full list. */
    @Test
    public void aSwipeOnASearchResultDeletesThatResult() throws Exception {
        PremiumHelper.setPremiumForTests(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_swipe_to_delete), true).commit();
        Activity history = open(allApps());
        await(() -> titles(history).size(), 6);
        search(history, "build");
        await(() -> titles(history), List.of("Build passed", "Build failed"));

        // The first result on screen is Build passed, which is third in the full list. The later
        // check that Lunch still has one row makes sure the swipe was not applied to position 0 of
        // the full list.
        swipeFirstRow(history.findViewById(R.id.recyclerViewNotification));
        await(() -> titles(history), List.of("Build failed"));
        assertEquals(0, rows("Build passed"));
        assertEquals(1, rows("Lunch"));
    }

    /** On a phone-wide bar the actions are named in words, not shown as placeholder shapes. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void theBarNamesSearchAndFavouritesInWords() throws Exception {
        Activity history = open(allApps());
        // Runs pending main-looper work so the toolbar has inflated its menu and laid out its
        // actions before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        View bar = history.findViewById(R.id.toolbar_advance_history);
        // find matches a TextView by its exact text, so each action must be shown as a titled
        // view. isShown also requires the view and all of its ancestors to be visible.
        assertTrue(find(bar, app.getString(R.string.history_menu_search)).isShown());
        assertTrue(find(bar, app.getString(R.string.favourites)).isShown());
    }

    @Test
    public void favouritesShowOnlyStarredRows() throws Exception {
        Activity history = open(allApps());
        // Favourites opens a separate activity. open rebuilds it from the intent the history
        // screen started.
        tapMenu(history, R.id.action_favourites);
        Activity favourites = open(shadowOf(history).getNextStartedActivity());
        await(() -> titles(favourites), List.of("Build passed"));
    }

    /**
     * In the favourites, unstarring a row from its options removes it, and starring it again from
     * the sheet still open puts it back in its place: the first row, then the last.
     */
    @Test
    public void starringARowAgainFromItsOptionsPutsItBackInTheFavourites() throws Exception {
        // A second starred row, newer than Build passed, so the favourites read Sunny and then
        // Build passed, and each round of the loop works on a different position.
        insert("com.example.gamma", "Sunny", "Clear sky", now - 500, true);
        Activity favourites = open(new Intent(app, AdvancedHistoryActivity.class).putExtra("incoming_source", "incoming_source_favorites")
                .putExtra("incoming_package_name", "incoming_package_name_all"));
        // Each round waits for both rows and taps the named row to open its options sheet. It taps
        // the star to unstar the row and waits for the row to leave the list, then taps the same
        // star again on the sheet that is still open.
        for (String title : new String[]{"Sunny", "Build passed"}) {
            await(() -> titles(favourites), List.of("Sunny", "Build passed"));
            for (View row : rowsOf(favourites.findViewById(R.id.recyclerViewNotification))) {
                if (text(row, R.id.t_nh_sub_title).equals(title)) row.findViewById(R.id.t_views_history_item_layout).performClick();
            }
            // The options sheet is the latest dialog. Its star view is kept, so the second click
            // goes to the same sheet after the list has changed under it.
            View star = ShadowDialog.getLatestDialog().findViewById(R.id.bs_nho_favourite_layout);
            star.performClick();
            await(() -> titles(favourites).contains(title), false);
            star.performClick();
        }
        await(() -> titles(favourites), List.of("Sunny", "Build passed"));
        // Both rows are back in their old order, and the table counts exactly two favourites, so
        // starring again left no duplicate favourite.
        assertEquals(2, NotificationDbHelper.getInstance(app).countFavourites());
    }

    /** The footer of a list built without a layout type tells how many of all the rows are loaded. */
    @Test
    public void theFooterOfAListWithoutALayoutTypeTellsHowManyRowsAreLoaded() throws Exception {
        Activity history = open(allApps());
        List<NotificationItem> items = new ArrayList<>(List.of(
                new NotificationItem(1, "com.example.alpha", "", "Lunch", "Meet at noon", "", "7", "notification_not_favourite")));
        // The adapter is built directly rather than taken from the screen. An empty string sits in
        // the position the test's name calls the layout type.
        NotificationHistoryAdapter adapter = new NotificationHistoryAdapter(history, app, items, "",
                "incoming_source_home_activity", false, null, null, null);
        // The footer state carries 20 as the total. With one item loaded, the expected message is
        // the singular form filled with 1 and 20.
        adapter.setFooterState(new FooterState(false, "App", "", 20, "Alpha", false));
        // Position 1 comes right after the single item, so getItemViewType(1) gives the footer's
        // type. A bare FrameLayout serves as the parent because the holder is never attached.
        RecyclerView.ViewHolder footer = adapter.createViewHolder(new FrameLayout(history), adapter.getItemViewType(1));
        adapter.bindViewHolder(footer, 1);
        assertEquals(app.getString(R.string.footer_message_loaded_singular, 1, 20), text(footer.itemView, R.id.t_nhf_message));
        assertEquals(View.VISIBLE, footer.itemView.findViewById(R.id.t_nhbm_row_layout).getVisibility());
    }

    @Test
    public void aFilterForYesterdayShowsOnlyYesterdaysRows() throws Exception {
        PremiumHelper.setPremiumForTests(true);
        Activity history = open(allApps());
        await(() -> titles(history).size(), 6);
        tapMenu(history, R.id.action_Notifications_filter);
        Dialog filters = ShadowDialog.getLatestDialog();
        // Picks the option under forwarded_time_label, which this test expects to limit the list
        // to yesterday, then presses apple_filters_button to apply the dialog.
        filters.findViewById(R.id.forwarded_time_label).performClick();
        filters.findViewById(R.id.apple_filters_button).performClick();
        // Only the rows inserted at noon yesterday and one second later remain, newest first.
        await(() -> titles(history), List.of("Weather", "Old news"));
    }

    /** Oldest first orders the rows by their time, with the 12-hour and with the 24-hour format. */
    @Test
    public void oldestFirstListsTheRowsByTheirTime() throws Exception {
        PremiumHelper.setPremiumForTests(true);
        // Empties the table so that only the five rows inserted below are listed.
        NotificationDbHelper.getInstance(app).getWritableDatabase().delete("notificationHistory", null, null);
        // The rows sit 555 minutes (09:15) and 810 minutes (13:30) after the start of yesterday.
        // One is in the morning and one in the afternoon, so in 12-hour form they show as 9:15 and
        // 1:30, and the order must come from the stored times, not from the times as shown.
        long before = CommonUtils.getYesterdayStartMillis(), minute = 60_000L;
        // 40 days back, as 40 × 1440 minutes.
        insert("com.example.beta", "40 days ago", "", now - 40 * 1440 * minute, false);
        insert("com.example.alpha", "Yesterday 09:15", "", before + 555 * minute, false);
        insert("com.example.gamma", "Yesterday 13:30", "", before + 810 * minute, false);
        insert("com.example.beta", "Ten minutes ago", "", now - 10 * minute, false);
        insert("com.example.alpha", "A minute ago", "", now - minute, false);
        // Runs the whole check once for each time format, opening a new screen each time so it
        // reads the changed preference.
        for (boolean is24h : new boolean[]{false, true}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.nhl_24_hour_time_key), is24h).commit();
            Activity history = open(allApps());
            await(() -> titles(history).size(), 5);
            tapMenu(history, R.id.action_Notifications_filter);
            Dialog filters = ShadowDialog.getLatestDialog();
            filters.findViewById(R.id.old_first_label).performClick();
            filters.findViewById(R.id.apple_filters_button).performClick();
            // Oldest first means the 40-day row, then yesterday's two rows, then today's two.
            await(() -> titles(history), List.of("40 days ago", "Yesterday 09:15", "Yesterday 13:30", "Ten minutes ago", "A minute ago"));
        }
    }

    /** The first export asks for the storage folder (Android/media), then writes the file. */
    @Test
    public void exportWritesAnExcelAndATextFileHoldingTheRows() throws Exception {
        PremiumHelper.setPremiumForTests(true);
        // Grants the storage permissions the app reports as required, and adds a mounted, primary,
        // emulated volume with an Android/media folder, so the folder picker flow can finish.
        shadowOf(app).grantPermissions(CommonUtils.getRequiredStoragePermissions());
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                Environment.getExternalStorageDirectory(), "Internal storage", UserHandle.getUserHandleForUid(0), "mounted")
                .setIsPrimary(true).setIsEmulated(true).build());
        new File(Environment.getExternalStorageDirectory(), "Android/media").mkdirs();
        TestDocuments.install();
        Activity history = open(allApps());
        await(() -> titles(history).size(), 6);

        tapMenu(history, R.id.action_Notifications_filter);
        // Choosing Excel export while no folder has been granted starts the system tree picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.export_excel_label).performClick();
        Intent picker = shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Answers the picker with the tree URI for primary:Android/media from the external storage
        // documents provider.
        shadowOf(history).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Android/media")));
        // Once a folder is granted no second picker starts, and the export goes on from the dialog
        // that is still shown.
        assertNull(shadowOf(history).getNextStartedActivityForResult());
        ShadowDialog.getLatestDialog().findViewById(R.id.apple_filters_button).performClick();
        // Waits for the shimmer view to be gone, which the test takes as the end of the export.
        await(() -> history.findViewById(R.id.shimmerAdvancedHistory).getVisibility(), View.GONE);
        File excel = new File(Environment.getExternalStorageDirectory(), "Download/Notification History Log/Excel");
        // Exactly one file is expected under Download/Notification History Log/Excel on external
        // storage.
        assertEquals(1, excel.list().length);
        Sheet sheet = Workbook.getWorkbook(excel.listFiles()[0]).getSheet(0);
        List<String> cells = new ArrayList<>();
        // Row 0 is skipped as a header. Column 0 of each later row holds a title, in the list's
        // newest-first order.
        for (int i = 1; i < sheet.getRows(); i++) cells.add(sheet.getCell(0, i).getContents());
        assertEquals(List.of("Lunch", "Invoice", "Build passed", "Build failed", "Weather", "Old news"), cells);

        tapMenu(history, R.id.action_Notifications_filter);
        ShadowDialog.getLatestDialog().findViewById(R.id.export_text_label).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.apple_filters_button).performClick();
        await(() -> history.findViewById(R.id.shimmerAdvancedHistory).getVisibility(), View.GONE);
        File text = new File(Environment.getExternalStorageDirectory(), "Download/Notification History Log/Text");
        assertEquals(1, text.list().length);
        String written = new String(Files.readAllBytes(text.listFiles()[0].toPath()));
        // Each title must follow ": " and end its line, so it is matched as a whole field and not
        // as part of other text.
        for (String title : cells) assertTrue(title, written.contains(": " + title + "\n"));
    }

    @Test
    public void deleteAllLeavesAnEmptyListAndTheEmptyView() throws Exception {
        PremiumHelper.setPremiumForTests(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.nhl_default_notification_prefs_key), false).commit();
        Activity history = open(allApps());
        await(() -> titles(history).size(), 6);
        tapMenu(history, R.id.action_clear_all);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Ticks the delete_feeds_too box, which the settings test shows makes a clear remove
        // favourites as well. The starred Build passed therefore goes too, and no rows remain.
        find(dialog, app.getString(R.string.delete_feeds_too)).performClick();
        find(dialog, app.getString(R.string.delete)).performClick();
        // There is no await here: the screen is already finishing and the table is already empty
        // once the click returns.
        assertTrue(history.isFinishing());
        assertEquals(0, rows());

        Activity again = open(allApps());
        // A new screen over the empty table shows the empty view with the no-notifications text
        // and hides the list.
        await(() -> again.findViewById(R.id.layoutEmptyView).getVisibility(), View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.recyclerViewNotification).getVisibility());
        assertEquals(app.getString(R.string.no_active_notifications), text(again.findViewById(R.id.layoutEmptyView), R.id.text_empty));
    }

    /** From the grouped list, Delete all without the box clears that app but its starred row, and the list reloads. */
    @Test
    public void deleteAllOfOneAppKeepsItsFavouritesAndReloadsTheGroupedList() throws Exception {
        PremiumHelper.setPremiumForTests(true);
        ActivityController<AdvancedHistoryMergedNotifications> controller = Robolectric.buildActivity(AdvancedHistoryMergedNotifications.class).setup();
        Activity merged = controller.get();
        await(() -> counts(merged).size(), 3);
        // Pauses the grouped screen while the Beta history is used, so that its later resume acts
        // on the deletion, as returning to it would.
        controller.pause();
        Activity history = open(new Intent(app, AdvancedHistoryActivity.class).putExtra("incoming_source", "incoming_source_home_activity")
                .putExtra("incoming_package_name", "com.example.beta"));
        tapMenu(history, R.id.action_clear_all);
        // Delete runs without ticking the box. Beta's unstarred Build failed goes and the starred
        // Build passed stays, so Beta's count drops from 2 to 1.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.delete)).performClick();
        assertTrue(history.isFinishing());
        controller.resume();
        await(() -> counts(merged), Map.of("Alpha", "3", "Beta", "1", "Gamma", "1"));
    }

    @Test
    public void deleteAllOpensThePremiumScreenForAnUnpaidUser() throws Exception {
        Activity history = open(allApps());
        // Without premium, Delete all is expected to open the premium screen with this source and
        // to delete nothing, so all 6 rows remain.
        tapMenu(history, R.id.action_clear_all);
        assertEquals("clear_all_notifications", PremiumHelper.lastPremiumScreenSource);
        assertEquals(6, rows());
    }

    private void insert(String pkg, String title, String text, long time, boolean favourite) {
        // Maps the favourite flag to the two status strings the rows store.
        TestRows.insert(app, pkg, title, text, time, favourite ? "notification_favourite" : "notification_not_favourite");
    }

    private long rows() {
        return DatabaseUtils.queryNumEntries(NotificationDbHelper.getInstance(app).getReadableDatabase(), "notificationHistory");
    }

    private long rows(String title) {
        // Counts only the rows whose title equals this exactly; the title is bound as a query
        // argument.
        return DatabaseUtils.queryNumEntries(NotificationDbHelper.getInstance(app).getReadableDatabase(), "notificationHistory",
                "notificationTitle = ?", new String[]{title});
    }

    /** Opens the search from the bar and types the word into it. */
    private void search(Activity history, String word) throws InterruptedException {
        tapMenu(history, R.id.action_search);
        ViewGroup searchView = history.findViewById(R.id.search_view_advanced_history);
        ((EditText) searchView.getChildAt(0)).setText(word);
        Thread.sleep(150);
    }

    /** Drags the first row of the list leftwards across its whole width, as a finger does. */
    private static void swipeFirstRow(RecyclerView list) {
        View row = list.getChildAt(0);
        // Starts 5 px inside the right edge, at the row's vertical middle. Each of the ten moves
        // goes one tenth of the width further left, and the up lands one full width left of the
        // start. On a 1080 px list that runs from x 1075, through 967, to -5.
        float x = list.getWidth() - 5f, y = row.getTop() + row.getHeight() / 2f;
        // All the events share one down time and are spaced 10 ms apart, so they read as a single
        // fast drag.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - list.getWidth(), y, 0));
    }

    /** The full history of all apps, as Home opens it. */
    private Intent allApps() {
        return new Intent(app, AdvancedHistoryActivity.class).putExtra("incoming_source", "incoming_source_home_activity")
                .putExtra("incoming_package_name", "incoming_package_name_all");
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void tapMenu(Activity activity, int itemId) {
        // Idles before the action so the toolbar menu exists, and after it so that dialogs or
        // activities the action posts are in place before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar_advance_history)).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (running the main looper) until the value is the expected one, then asserts it. */
    private <T> void await(Supplier<T> actual, T expected) throws InterruptedException {
        // Makes up to 150 tries. Each sleeps 30 ms of real time for background threads and
        // advances the looper clock by 100 ms, which is at most about 4.5 s of real time. The
        // final assertEquals then reports the last value if it never matched.
        for (int i = 0; i < 150 && !expected.equals(actual.get()); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(expected, actual.get());
    }

    /** The titles of the history rows on screen (ad and footer rows have none). */
    private List<String> titles(Activity history) {
        List<String> titles = new ArrayList<>();
        for (View row : rowsOf(history.findViewById(R.id.recyclerViewNotification))) {
            // Rows without the t_nh_sub_title view, such as ad and footer rows, are skipped.
            if (row.findViewById(R.id.t_nh_sub_title) != null) titles.add(text(row, R.id.t_nh_sub_title));
        }
        return titles;
    }

    /** The grouped list: app label to its count. */
    private Map<String, String> counts(Activity merged) {
        // A TreeMap keeps the labels sorted, so a failure message prints them in a stable order.
        Map<String, String> counts = new TreeMap<>();
        for (View row : rowsOf(merged.findViewById(R.id.list))) {
            counts.put(text(row, R.id.textViewTitle_rowItem), text(row, R.id.textViewDate_rowItem));
        }
        return counts;
    }

    private List<View> rowsOf(RecyclerView list) {
        // A hidden list, as when the empty view is shown, counts as having no rows.
        if (list.getVisibility() != View.VISIBLE) return new ArrayList<>();
        // Measures and lays out at 1080 × 6000 px so the RecyclerView binds children for every row
        // these tests insert, without a window. Only rows bound as children are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String text(View parent, int id) {
        // Throws if the id is missing or the view is not a TextView, so a wrong id fails the test
        // at once.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View find(View view, String text) {
        // Depth-first search that returns the first TextView whose text equals the string exactly,
        // or null if there is none.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
