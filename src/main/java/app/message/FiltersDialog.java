/*
 * Drives the modal filter sheet for the advanced history screen. initialize builds the dialog,
 * binds its views and click handlers, and hands default settings to the activity; showDialog later
 * displays the sheet and repaints the selections from the shared FilterSettings. Each click
 * handler paints one option as selected, resets its siblings and writes a string code into the
 * settings, while premium-only options show a toast to free users instead. The date pickers
 * dismiss the sheet, and their listeners write the picked times back through the static accessors
 * and reopen it. Applying computes the final time range, passes the settings to the activity and
 * calls startExport.
 */
package app.message;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.ixdevex.notificationhistorylog.views.activity.AdvancedHistoryActivity;

import java.util.Calendar;

import models.FilterSettings;

import r3.PremiumUtils;
import r3.StorageAccessHelper;

/**
 * Instances work only after initialize, which creates every view, the settings object and the
 * calendar that the other methods read.
 */
public class FiltersDialog {

		private TextView todayLabel;
		private TextView yesterdayLabel;
		private TextView thisWeekLabel;
		private TextView thisMonthLabel;
		private TextView customTimeLabel;
		private TextView oldFirstLabel;
		private TextView newFirstLabel;
		private TextView sortAzLabel;
		private TextView sortZaLabel;
		private TextView exportExcelLabel;
		private TextView exportTextFileLabel;
		private TextView titleText;
		private LinearLayout customTimeLayout;
		private LinearLayout closeButtonLayout;
		private LinearLayout resetLayout;
		private LinearLayout freeVersionLayout;
		/**
		 * Built once in initialize and reused by showProRequiredMessage for every blocked premium
		 * action.
		 */
		private Toast toast;
		private Dialog dialog;
		/**
		 * Shared with the activity through applyFilterSettings; the time, sort and export codes
		 * stored here drive restoreSelections and applyTimeFilter.
		 */
		private FilterSettings filters;
		/**
		 * Created on the first start-date click and reused after that, as is endDatePicker.
		 */
		private DatePickerDialog startDatePicker;
		private DatePickerDialog endDatePicker = null;
		private TextView startDateText;
		private TextView endDateText;
		private TextView headerText;
		private TextView subHeaderText;
		private Button appleFiltersProButton;
		private Button appleFiltersFreeButton;
		private Button upgradeButton;
		/**
		 * Year, month and day read from calendar in initialize; they are the initial date of both
		 * pickers.
		 */
		private int year;
		private int month;
		private int dayOfMonth;
		/**
		 * A value of 1 means no start date has been picked. StartDateListener replaces it with the
		 * chosen day's start, and onEndDateClick then uses it as the end picker's lower bound.
		 */
		private long startTime = 1;
		/**
		 * A value of 1 means no end date has been picked. EndDateListener replaces it, and
		 * onStartDateClick then uses it as the start picker's upper bound.
		 */
		private long endTime = 1;
		/**
		 * Earliest selectable time set by initialize; a value of 1 makes both pickers use the
		 * initialize moment as their lower bound instead.
		 */
		private long minTime;
		/**
		 * Captured once in initialize and never refreshed, so it stands for that moment in the
		 * default end time, the reset end time and the pickers' bounds.
		 */
		private Calendar calendar;
		/**
		 * Both activity fields get the same object in initialize; this one serves resources and
		 * theme, historyActivity serves filters, export and permission checks.
		 */
		private AdvancedHistoryActivity activity;
		private AdvancedHistoryActivity historyActivity;


		/**
		 * Reset export Excel to default style
		 */
		private void resetExportExcelStyle() {
				// Only restyles the label; the export code already stored in filters is left as it
				// is, as with every reset method.
				exportExcelLabel.setTextColor(activity.getResources().getColor(R.color.ceil_label));
				exportExcelLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_unselected_crystal));
		}

		/**
		 * Chooses the Excel export option
		 */
		private void chooseExportExcel() {
				// Each choose method paints its label as selected and writes its code into
				// filters, but unselects nothing, so callers pair it with the matching reset
				// calls.
				exportExcelLabel.setTextColor(activity.getResources().getColor(R.color.selected_text));
				exportExcelLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_selected_crystal));
				// restoreSelections matches these exact strings, including the differently spelled
				// "oldFirst" sort code, so a code changed in a choose method must change there
				// too.
				filters.setExport("exportExcel");
		}

		/**
		 * Chooses the text file export option
		 */
		private void chooseExportTextFile() {
				exportTextFileLabel.setTextColor(activity.getResources().getColor(R.color.selected_text));
				exportTextFileLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_selected_crystal));
				filters.setExport("exportTextFile");
		}

		/**
		 * Reset export text file to default style
		 */
		private void resetExportTextFileStyle() {
				exportTextFileLabel.setTextColor(activity.getResources().getColor(R.color.ceil_label));
				exportTextFileLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_unselected_crystal));
		}

		/**
		 * Chooses the A - Z option of the message sort
		 */
		private void chooseSortAZ() {
				sortAzLabel.setTextColor(activity.getResources().getColor(R.color.selected_text));
				sortAzLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_selected_crystal));
				filters.setSort("sort_a_z");
		}

		/**
		 * Reset sort A - Z to default style
		 */
		private void resetSortAZStyle() {
				sortAzLabel.setTextColor(activity.getResources().getColor(R.color.ceil_label));
				sortAzLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_unselected_crystal));
		}

		/**
		 * Chooses the new first option of the sort messages based on the arrival
		 */
		private void chooseSortNewFirst() {
				newFirstLabel.setTextColor(activity.getResources().getColor(R.color.selected_text));
				newFirstLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_selected_crystal));
				filters.setSort("sort_new_first");
		}

		/**
		 * Reset sort new first to default style
		 */
		private void resetSortNewFirstStyle() {
				newFirstLabel.setTextColor(activity.getResources().getColor(R.color.ceil_label));
				newFirstLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_unselected_crystal));
		}

		/**
		 * Chooses the old first option of the messages based on the arrival
		 */
		private void chooseSortOldFirst() {
				oldFirstLabel.setTextColor(activity.getResources().getColor(R.color.selected_text));
				oldFirstLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_selected_crystal));
				filters.setSort("oldFirst");
		}

		/**
		 * Reset old first to default style
		 */
		private void resetSortOldFirstStyle() {
				oldFirstLabel.setTextColor(activity.getResources().getColor(R.color.ceil_label));
				oldFirstLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_unselected_crystal));
		}

		/**
		 * Chooses the Z - A option of the message sort
		 */
		private void chooseSortZA() {
				sortZaLabel.setTextColor(activity.getResources().getColor(R.color.selected_text));
				sortZaLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_selected_crystal));
				filters.setSort("sort_z_a");
		}

		/**
		 * Reset sort Z - A to default style
		 */
		private void resetSortZAStyle() {
				sortZaLabel.setTextColor(activity.getResources().getColor(R.color.ceil_label));
				sortZaLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_unselected_crystal));
		}

		/**
		 * Chooses the time month option of the filters time
		 */
		private void chooseTimeMonth() {
				thisMonthLabel.setTextColor(activity.getResources().getColor(R.color.selected_text));
				thisMonthLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_selected_crystal));
				filters.setTime("time_month");
		}

		/**
		 * Reset time month to default style
		 */
		private void resetTimeMonthStyle() {
				thisMonthLabel.setTextColor(activity.getResources().getColor(R.color.ceil_label));
				thisMonthLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_unselected_crystal));
		}

		/**
		 * Reset time week to default style
		 */
		private void resetTimeWeekStyle() {
				thisWeekLabel.setTextColor(activity.getResources().getColor(R.color.ceil_label));
				thisWeekLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_unselected_crystal));
		}

		/**
		 * Chooses the week option of the dialog filters
		 */
		private void chooseTimeWeek() {
				thisWeekLabel.setTextColor(activity.getResources().getColor(R.color.selected_text));
				thisWeekLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_selected_crystal));
				filters.setTime("time_week");
		}

		/**
		 * Reset time custom to default style
		 */
		private void resetTimeCustomStyle() {
				customTimeLabel.setTextColor(activity.getResources().getColor(R.color.ceil_label));
				customTimeLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_unselected_crystal));
		}

		/**
		 * Choose time custom option
		 */
		private void chooseTimeCustom() {
				customTimeLabel.setTextColor(activity.getResources().getColor(R.color.selected_text));
				customTimeLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_selected_crystal));
				filters.setTime("time_custom");
		}

		/**
		 * reset today time style
		 */
		private void resetTimeTodayStyle() {
				todayLabel.setTextColor(activity.getResources().getColor(R.color.ceil_label));
				todayLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_unselected_crystal));
		}

		/**
		 * Chooses today time option of notification filters dialog
		 */
		private void chooseTimeToday() {
				todayLabel.setTextColor(activity.getResources().getColor(R.color.selected_text));
				todayLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_selected_crystal));
				filters.setTime("time_today");
		}

		/**
		 * Choose yesterday time option
		 */
		private void chooseTimeYesterday() {
				yesterdayLabel.setTextColor(activity.getResources().getColor(R.color.selected_text));
				yesterdayLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_selected_crystal));
				filters.setTime("time_yesterday");
		}

		/**
		 * reset yesterday time style
		 */
		private void resetTimeYesterdayStyle() {
				yesterdayLabel.setTextColor(activity.getResources().getColor(R.color.ceil_label));
				yesterdayLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_unselected_crystal));
		}

		/**
		 * Apply time filter: sets the selected time range on the filter settings, hands them to the activity and closes the dialog
		 */
		private void applyTimeFilter() {
				// These locals shadow the startTime and endTime fields. The default time code
				// matches no case, so it leaves the range running from minTime to the current
				// moment.
				long startTime = minTime;
				long endTime = System.currentTimeMillis();
				// Switches on the time code written by a choose method or by onResetClick.
				switch (filters.getTime()) {
						case "time_today":
								startTime = CommonUtils.getTodayStartMillis();
								break;
						case "time_yesterday":
								startTime = CommonUtils.getYesterdayStartMillis();
								// Yesterday is a fixed one-day window: a start of 1,000,000,000 ms
								// gives an end of 1,086,400,000 ms.
								endTime = startTime + (24L * 60L * 60L * 1000L);
								break;
						case "time_week":
								// Week and month, like today, keep the current moment as their
								// end.
								startTime = CommonUtils.getWeekStartMillis();
								break;
						case "time_month":
								startTime = CommonUtils.getMonthStartMillis();
								break;
						case "time_custom":
								// Custom takes the values that the date listeners stored in
								// filters. The checks below compare the displayed texts with their
								// placeholder strings, because a date that was never picked still
								// shows its placeholder.
								startTime = filters.getStartTime();
								endTime = filters.getEndTime();

								//validate user provided inputs
								if (startDateText.getText().toString().equals(activity.getResources().getString(R.string.start_date))
										&& endDateText.getText().toString().equals(activity.getResources().getString(R.string.end_date))) {
										// Returning here leaves filters untouched and the dialog
										// open, so the user can pick the missing date and apply
										// again.
										Toast.makeText(historyActivity, activity.getResources().getString(R.string.both_time_errors), Toast.LENGTH_SHORT).show();
										CommonUtils.logEvent("Filters Helper", "Validation", "Both Start and End Ignored");
										return; //discard filters if both time value is not provided.
								}
								// Reached only when at least one date was picked, so each of the
								// next two checks reports a single missing date.
								if (startDateText.getText().toString().equals(activity.getResources().getString(R.string.start_date))) {
										Toast.makeText(historyActivity, activity.getResources().getString(R.string.start_time_error), Toast.LENGTH_SHORT).show();
										CommonUtils.logEvent("Filters Helper", "Validation", "Start Date Ignored");
										return; //discard custom time filter
								}
								if (endDateText.getText().toString().equals(activity.getResources().getString(R.string.end_date))) {
										Toast.makeText(historyActivity, activity.getResources().getString(R.string.end_time_error), Toast.LENGTH_SHORT).show();
										CommonUtils.logEvent("Filters Helper", "Validation", "End Date Ignored");
										return; //discard custom time filter
								}
								break;
				}

				//apply filter
				filters.setStartTime(startTime);
				filters.setEndTime(endTime);
				// The activity receives the settings first, and only then is startExport called.
				historyActivity.applyFilterSettings(filters);
				historyActivity.startExport();
				// The exit animation is chosen by writing windowAnimations before cancel: here it
				// is the upward variant, while dismissWithAnimation uses the plain one.
				dialog.getWindow().getAttributes().windowAnimations = R.style.DialogScaleAnimationUp;
				dialog.cancel();
		}

		/**
		 * Set the export setting with the provided code
		 * @param exportCode Provided code
		 */
		private void applyExport(int exportCode) {
				// Only 11 (Excel) and 12 (text file) change anything, and any other code leaves
				// style and setting untouched; each branch leaves exactly one export label
				// selected.
				if (exportCode == 12) {
						//text file format
						chooseExportTextFile();
						resetExportExcelStyle();
				} else if (exportCode == 11) {
						//excel file format
						chooseExportExcel();
						resetExportTextFileStyle();
				}
		}

		/**
		 * Click listener for the close button
		 * @param view View
		 */
		private void onCloseClick(View view) {
				// Cancels the dialog and clears changed; no settings reach the activity from this
				// path.
				dialog.cancel();
				filters.setChanged(false);

				CommonUtils.logEvent("Filters Helper", "Clicked", "Close Filters (X)");
		}

		/**
		 * On today click
		 * @param view View
		 */
		private void onTodayClick(View view) {
				// Premium status is checked on every click, so a change in status takes effect
				// without calling initialize again. A free user gets the shared toast and nothing
				// else changes.
				if (!PremiumUtils.isPremium()) {
						showProRequiredMessage();

						CommonUtils.logEvent("Filters Helper", "Clicked", "Today (Free User)");
						return;
				}
				// Preset times hide the custom date row; only onCustomClick and restoreSelections
				// make it visible.
				customTimeLayout.setVisibility(View.GONE);
				chooseTimeToday();
				resetTimeYesterdayStyle();
				resetTimeWeekStyle();
				resetTimeMonthStyle();
				resetTimeCustomStyle();
				// changed records that a time option was picked; onCloseClick and onResetClick
				// clear it again.
				filters.setChanged(true);

				CommonUtils.logEvent("Filters Helper", "Clicked", "Today");
		}

		/**
		 * On Messages sort a-z button click listener
		 * @param view View
		 */
		private void onSortAZClick(View view) {
				// Sort options are open to free users too, since no premium check guards them.
				chooseSortAZ();
				resetSortOldFirstStyle();
				resetSortNewFirstStyle();
				resetSortZAStyle();

				CommonUtils.logEvent("Filters Helper", "Clicked", "A-Z");
		}

		/**
		 * On Messages sort z-a button click listener
		 * @param view View
		 */
		private void onSortZAClick(View view) {
				chooseSortZA();
				resetSortOldFirstStyle();
				resetSortNewFirstStyle();
				resetSortAZStyle();

				CommonUtils.logEvent("Filters Helper", "Clicked", "Z-A");
		}

		/**
		 * Request data export in excel format.
		 * @param view View
		 */
		private void onExportExcelClick(View view) {
				// Free users stop here. Premium users go through requestExport, which may ask for
				// storage access before the option gets selected.
				if (!PremiumUtils.isPremium()) {
						showProRequiredMessage();
						return;
				}
				requestExport(11);
		}

		/**
		 * Request data export in text format.
		 * @param view View
		 */
		private void onExportTextFileClick(View view) {
				if (!PremiumUtils.isPremium()) {
						showProRequiredMessage();

						CommonUtils.logEvent("Filters Helper", "Clicked", "Text File (Free User)");
						return;
				}
				requestExport(12);

				CommonUtils.logEvent("Filters Helper", "Clicked", "Text File");
		}

		/**
		 * This method applies the selected filters
		 * @param view View
		 */
		private void onAppleFiltersClick(View view) {
				// Takes the same path as the free-user button; showFreeLayout and showProLayout
				// decide which button is visible.
				applyTimeFilter();

				CommonUtils.logEvent("Filters Helper", "Clicked", "Apple Filters");
		}

		/**
		 * This method applies the selected filters for free users
		 * @param view View
		 */
		private void onAppleFiltersFreeClick(View view) {
				applyTimeFilter();

				CommonUtils.logEvent("Filters Helper", "Clicked", "Apple Filters (Free User))");
		}

		/**
		 * Reset all filters to default values
		 * @param activity Activity
		 * @param view View
		 */
		private void onResetClick(AdvancedHistoryActivity activity, View view) {
				//reset data to default
				this.filters.setTime("defaultTime");
				this.filters.setSort("sort_new_first");
				this.filters.setExport("defaultExport");
				filters.setStartTime(0); //set minimum start time
				// The end is the moment captured by initialize, matching the defaults built there,
				// not the current time.
				filters.setEndTime(calendar.getTimeInMillis());

				//restore selections
				customTimeLayout.setVisibility(View.GONE);
				// Restoring the placeholder texts makes the custom checks in applyTimeFilter treat
				// both dates as unpicked again.
				startDateText.setText(R.string.start_date);
				endDateText.setText(R.string.end_date);
				// Repaints every group from the reset codes, which also reapplies the free or pro
				// layout.
				restoreSelections();

				//apply filters
				filters.setChanged(false);
				// The settings are handed over without startExport, and the dialog stays open.
				activity.applyFilterSettings(filters);

				CommonUtils.logEvent("Filters Helper", "Clicked", "Reset Filters - " + PremiumUtils.isPremium());
		}

		/**
		 * Open the premium page with the click of the upgrade button
		 * @param activity Activity
		 * @param view View
		 */
		private static void onUpgradeClick(AdvancedHistoryActivity activity, View view) {
				PremiumUtils.openPremiumActivity(activity, "notification_history_filters");
		}

		/**
		 * On yesterday
		 * @param view View
		 */
		private void onYesterdayClick(View view) {
				if (!PremiumUtils.isPremium()) {
						showProRequiredMessage();
						CommonUtils.logEvent("Filters Helper", "Clicked", "Yesterday (Free User)");
						return;
				}
				customTimeLayout.setVisibility(View.GONE);
				chooseTimeYesterday();
				resetTimeTodayStyle();
				resetTimeWeekStyle();
				resetTimeMonthStyle();
				resetTimeCustomStyle();
				filters.setChanged(true);

				CommonUtils.logEvent("Filters Helper", "Clicked", "Yesterday");
		}

		/**
		 * This method is called when the user clicks on the this week option
		 *
		 * @param view View
		 */
		private void onThisWeekClick(View view) {
				if (!PremiumUtils.isPremium()) {
						showProRequiredMessage();

						CommonUtils.logEvent("Filters Helper", "Clicked", "This Week (Free User)");
						return;
				}
				customTimeLayout.setVisibility(View.GONE);
				chooseTimeWeek();
				resetTimeCustomStyle();
				resetTimeTodayStyle();
				resetTimeMonthStyle();
				resetTimeYesterdayStyle();
				filters.setChanged(true);

				CommonUtils.logEvent("Filters Helper", "Clicked", "This Week");
		}

		/**
		 * This method is called when the user clicks on the this month option
		 *
		 * @param view View
		 */
		private void onThisMonthClick(View view) {
				if (!PremiumUtils.isPremium()) {
						showProRequiredMessage();

						CommonUtils.logEvent("Filters Helper", "Clicked", "This Month (Free User)");
						return;
				}
				customTimeLayout.setVisibility(View.GONE);
				chooseTimeMonth();
				resetTimeCustomStyle();
				resetTimeWeekStyle();
				resetTimeTodayStyle();
				resetTimeYesterdayStyle();
				filters.setChanged(true);

				CommonUtils.logEvent("Filters Helper", "Clicked", "This Month");
		}

		/**
		 * On custom time select
		 *
		 * @param view View
		 */
		private void onCustomClick(View view) {
				if (!PremiumUtils.isPremium()) {
						showProRequiredMessage();

						CommonUtils.logEvent("Filters Helper", "Clicked", "Custom (Free User)");
						return;
				}
				customTimeLayout.setVisibility(View.VISIBLE);
				chooseTimeCustom();
				resetTimeMonthStyle();
				resetTimeWeekStyle();
				resetTimeYesterdayStyle();
				resetTimeTodayStyle();
				filters.setChanged(true);

				CommonUtils.logEvent("Filters Helper", "Clicked", "Custom");
		}

		/**
		 * On start time click
		 *
		 * @param activity Activity
		 * @param view     View
		 */
		private void onStartDateClick(AdvancedHistoryActivity activity, View view) {
				if (!PremiumUtils.isPremium()) {
						showProRequiredMessage();

						CommonUtils.logEvent("Filters Helper", "Clicked", "Start Date (Free User)");
						return;
				}
				// Built with the date read in initialize; the listener holds this dialog object so
				// it can write the pick back.
				if (startDatePicker == null) {
						startDatePicker =
								new DatePickerDialog(activity, new StartDateListener(this),
										year, month, dayOfMonth);
						// A tap outside the picker does not close it, so leaving the picker takes
						// an explicit button while the filter sheet is dismissed.
						startDatePicker.setCanceledOnTouchOutside(false);
				}
				// With a minTime of 1 the earliest date is 1 ms before the initialize moment,
				// which keeps that day selectable; otherwise minTime itself is the lower bound.
				if (minTime == 1) {
						startDatePicker.getDatePicker().setMinDate(calendar.getTimeInMillis() - 1);
				} else {
						startDatePicker.getDatePicker().setMinDate(minTime);
				}

				// Until an end date exists, the latest start is the initialize moment + 1 ms.
				// Otherwise it is endTime - 1 ms, the last moment of the chosen end day, since
				// endTime is already the start of the day after it.
				if (endTime == 1) {
						startDatePicker.getDatePicker().setMaxDate(calendar.getTimeInMillis() + 1);
				} else {
						startDatePicker.getDatePicker().setMaxDate(endTime - 1);
				}
				// The picker is shown before the filter sheet is dismissed; setting a date makes
				// the listener call showDialog, which brings the sheet back.
				startDatePicker.show();
				dismissWithAnimation();

				CommonUtils.logEvent("Filters Helper", "Clicked", "Start Date");
		}

		/**
		 * On end date click
		 *
		 * @param activity Activity
		 * @param view     View
		 */
		private void onEndDateClick(AdvancedHistoryActivity activity, View view) {
				if (!PremiumUtils.isPremium()) {
						showProRequiredMessage();

						CommonUtils.logEvent("Filters Helper", "Clicked", "End Date (Free User)");
						return;
				}
				if (endDatePicker == null) {
						endDatePicker = new DatePickerDialog(activity, new EndDateListener(this),
								year, month, dayOfMonth);
						endDatePicker.setCanceledOnTouchOutside(false);
				}

				// Without a start date the lower bound follows the same minTime rule as the start
				// picker. With one, it is startTime minus 1 ms, so the start day can also be the
				// end day.
				if (startTime == 1) {
						if (minTime == 1) {
								endDatePicker.getDatePicker().setMinDate(calendar.getTimeInMillis() - 1);
						} else {
								endDatePicker.getDatePicker().setMinDate(minTime);
						}
				} else {
						endDatePicker.getDatePicker().setMinDate(startTime - 1);
				}
				// The upper bound is the initialize moment plus 2 ms, so no day after that moment
				// can be picked as the end.
				endDatePicker.getDatePicker().setMaxDate(calendar.getTimeInMillis() + 2);
				endDatePicker.show();
				dismissWithAnimation();

				CommonUtils.logEvent("Filters Helper", "Clicked", "End User");
		}

		/**
		 * On sort by old first click
		 *
		 * @param view View
		 */
		private void onOldFirstClick(View view) {
				chooseSortOldFirst();
				resetSortZAStyle();
				resetSortAZStyle();
				resetSortNewFirstStyle();

				CommonUtils.logEvent("Filters Helper", "Clicked", "Old First");
		}

		/**
		 * On sort by new first click
		 *
		 * @param view View
		 */
		private void onNewFirstClick(View view) {
				chooseSortNewFirst();
				resetSortOldFirstStyle();
				resetSortAZStyle();
				resetSortZAStyle();

				CommonUtils.logEvent("Filters Helper", "Clicked", "New First");
		}

		/**
		 * These package-level accessors let StartDateListener and EndDateListener reach private
		 * state: they read the date texts, filters and times here and write the times through
		 * setStartTime and setEndTime.
		 */
		static TextView getEndDateText(FiltersDialog filtersDialog) {
				return filtersDialog.endDateText;
		}

		static long getEndTime(FiltersDialog filtersDialog) {
				return filtersDialog.endTime;
		}

		static FilterSettings getFilters(FiltersDialog filtersDialog) {
				return filtersDialog.filters;
		}

		static TextView getStartDateText(FiltersDialog filtersDialog) {
				return filtersDialog.startDateText;
		}

		static long getStartTime(FiltersDialog filtersDialog) {
				return filtersDialog.startTime;
		}

		/**
		 * Show a message displaying that the provided feature requires pro features
		 */
		private void showProRequiredMessage() {
				// Shows the one toast built in initialize, so every blocked click shows the same
				// message object.
				toast.show();
		}

		/**
		 * Restore the preferred selections selected by the user
		 */
		private void restoreSelections() {
				// A code outside the listed cases in any of the three switches leaves that group's
				// styles as they were.
				switch (filters.getTime()) {
						case "time_today":
								chooseTimeToday();
								resetTimeYesterdayStyle();
								resetTimeMonthStyle();
								resetTimeWeekStyle();
								resetTimeCustomStyle();
								break;
						case "time_yesterday":
								resetTimeTodayStyle();
								chooseTimeYesterday();
								resetTimeMonthStyle();
								resetTimeWeekStyle();
								resetTimeCustomStyle();
								break;
						case "time_week":
								resetTimeTodayStyle();
								resetTimeYesterdayStyle();
								resetTimeMonthStyle();
								chooseTimeWeek();
								resetTimeCustomStyle();
								break;
						case "time_month":
								resetTimeTodayStyle();
								resetTimeYesterdayStyle();
								chooseTimeMonth();
								resetTimeWeekStyle();
								resetTimeCustomStyle();
								break;
						case "time_custom":
								resetTimeTodayStyle();
								resetTimeYesterdayStyle();
								resetTimeMonthStyle();
								resetTimeWeekStyle();
								chooseTimeCustom();
								// Custom is the only time code here that makes the date row
								// visible.
								customTimeLayout.setVisibility(View.VISIBLE);
								break;
						case "defaultTime":
								resetTimeTodayStyle();
								resetTimeYesterdayStyle();
								resetTimeMonthStyle();
								resetTimeWeekStyle();
								resetTimeCustomStyle();
								break;
				}
				// The sort group has no default case; onResetClick and initialize both use the
				// new-first code.
				switch (filters.getSort()) {
						case "oldFirst":
								chooseSortOldFirst();
								resetSortNewFirstStyle();
								resetSortAZStyle();
								resetSortZAStyle();
								break;
						case "sort_new_first":
								resetSortOldFirstStyle();
								chooseSortNewFirst();
								resetSortAZStyle();
								resetSortZAStyle();
								break;
						case "sort_a_z":
								resetSortOldFirstStyle();
								resetSortNewFirstStyle();
								chooseSortAZ();
								resetSortZAStyle();
								break;
						case "sort_z_a":
								resetSortOldFirstStyle();
								resetSortNewFirstStyle();
								resetSortAZStyle();
								chooseSortZA();
								break;
				}
				switch (filters.getExport()) {
						case "exportExcel":
								chooseExportExcel();
								resetExportTextFileStyle();
								break;
						case "defaultExport":
								resetExportTextFileStyle();
								resetExportExcelStyle();
								break;
						case "exportTextFile":
								resetExportExcelStyle();
								chooseExportTextFile();
								break;
				}

				// This order matters: showFreeLayout runs after the selection styling and repaints
				// the time, date and export labels in the free style, overriding any selected
				// look.
				if (!PremiumUtils.isPremium()) {
						showFreeLayout();
				} else {
						showProLayout();
				}
		}

		/**
		 * Show free layout
		 */
		private void showFreeLayout() {
				headerText.setText(CommonUtils.fromHtmlText(activity.getResources().getString(R.string.filter_text)));
				subHeaderText.setText(CommonUtils.fromHtmlText(activity.getResources().getString(R.string.export_text)));

				//start and end time free style
				todayLabel.setTextColor(activity.getResources().getColor(R.color.free_pro_text));
				todayLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_free_crystal));
				yesterdayLabel.setTextColor(activity.getResources().getColor(R.color.free_pro_text));
				yesterdayLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_free_crystal));
				thisWeekLabel.setTextColor(activity.getResources().getColor(R.color.free_pro_text));
				thisWeekLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_free_crystal));
				thisMonthLabel.setTextColor(activity.getResources().getColor(R.color.free_pro_text));
				thisMonthLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_free_crystal));
				customTimeLabel.setTextColor(activity.getResources().getColor(R.color.free_pro_text));
				customTimeLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_free_crystal));
				startDateText.setTextColor(activity.getResources().getColor(R.color.free_pro_text));
				startDateText.setBackground(activity.getResources().getDrawable(R.drawable.ceil_free_crystal));
				endDateText.setTextColor(activity.getResources().getColor(R.color.free_pro_text));
				endDateText.setBackground(activity.getResources().getDrawable(R.drawable.ceil_free_crystal));

				//exporting free styles
				exportTextFileLabel.setTextColor(activity.getResources().getColor(R.color.free_pro_text));
				exportTextFileLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_free_crystal));
				exportExcelLabel.setTextColor(activity.getResources().getColor(R.color.free_pro_text));
				exportExcelLabel.setBackground(activity.getResources().getDrawable(R.drawable.ceil_free_crystal));

				//show the free version layout and hide the pro apply button
				freeVersionLayout.setVisibility(View.VISIBLE);
				// showProLayout reverses both of these visibility changes.
				appleFiltersProButton.setVisibility(View.GONE);

				CommonUtils.logEvent("Filters Helper", "Message", "Showing Free version Layout");
		}

		/**
		 * Show pro layout
		 */
		private void showProLayout() {
				headerText.setText(CommonUtils.fromHtmlText(activity.getResources().getString(R.string.pro_filters_text)));
				subHeaderText.setText(CommonUtils.fromHtmlText(activity.getResources().getString(R.string.pro_export_text)));
				freeVersionLayout.setVisibility(View.GONE);
				appleFiltersProButton.setVisibility(View.VISIBLE);

				CommonUtils.logEvent("Filters Helper", "Message", "Showing Pro version Layout");
		}

		static void setEndTime(FiltersDialog filtersDialog, long timeInMillis) {
				filtersDialog.endTime = timeInMillis;
		}

		static void setStartTime(FiltersDialog filtersDialog, long timeInMillis) {
				filtersDialog.startTime = timeInMillis;
		}

		/**
		 * Dismiss the filter dialog with animation
		 */
		private void dismissWithAnimation() {
				// windowAnimations is set before dismiss, so the closing uses the scale animation;
				// the dialog object is kept for showDialog to show again.
				dialog.getWindow().getAttributes().windowAnimations = R.style.DialogScaleAnimation;
				dialog.dismiss();
		}

		/**
		 * Request an export in the format given by the code
		 *
		 * @param exportCode Provided export code
		 */
		public void requestExport(int exportCode) {
				// Without the activity's permissions the request ends quietly, with no style or
				// setting change.
				if (!historyActivity.permissionManager.hasPermissions()) {
						return;
				}
				// From API 30 (VERSION_CODES.R) storage access is checked as well. When it is
				// missing, access is requested with the export code, and applyExport is not called
				// on this path.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !StorageAccessHelper.hasStorageAccess(historyActivity)) {
						StorageAccessHelper.requestStorageAccessWithCode(historyActivity, exportCode);
				} else {
						applyExport(exportCode);
				}
		}

		/**
		 * Initialize the variable of the object
		 *
		 * @param toDisplayActivity the activity which triggered this dialog
		 * @param ctx               Context
		 * @param minimumTime       Earliest selectable time
		 */
		public void initialize(AdvancedHistoryActivity toDisplayActivity, Context ctx, long minimumTime) {
				// Must run before showDialog or requestExport, since those read the views,
				// settings and calendar created here.
				this.historyActivity = toDisplayActivity;
				this.activity = toDisplayActivity;
				this.minTime = minimumTime;

				calendar = Calendar.getInstance();
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH); //month starts from zero (0)
				dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
				// A minimum at or after the initialize moment, such as one in the future, is
				// replaced by the fixed value below. A minimum of 1 passes this check and is kept,
				// so the pickers' sentinel branches can apply.
				if (this.minTime >= calendar.getTimeInMillis()) {
						this.minTime =
								1509194340000L; //fall back to a fixed earliest time
				}

				//default filter settings
				filters = new FilterSettings("defaultTime", "sort_new_first"
						, "defaultExport", 0, calendar.getTimeInMillis(), false);
				// The activity receives these defaults at once, before the dialog is ever shown;
				// onResetClick later restores the same values.
				historyActivity.applyFilterSettings(filters);
				//create dialog window
				dialog = new Dialog(toDisplayActivity);
				// requestFeature has to come before setContentView, because Android throws once
				// content has been added to the window.
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setContentView(R.layout.dialog_filters);
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// Back presses do not close the dialog; in this class it closes only through
				// onCloseClick, applyTimeFilter and dismissWithAnimation.
				dialog.setCancelable(false);
				customTimeLayout = dialog.findViewById(R.id.time_filters_layout);
				customTimeLayout.setVisibility(View.GONE);
				closeButtonLayout = dialog.findViewById(R.id.dialog_close_layout);
				resetLayout = dialog.findViewById(R.id.reset_layout);
				freeVersionLayout = dialog.findViewById(R.id.free_version_layout);
				titleText = dialog.findViewById(R.id.title_text);
				todayLabel = dialog.findViewById(R.id.recommended_time_label);
				yesterdayLabel = dialog.findViewById(R.id.forwarded_time_label);
				thisWeekLabel = dialog.findViewById(R.id.weekly_label);
				thisMonthLabel = dialog.findViewById(R.id.montly_label);
				customTimeLabel = dialog.findViewById(R.id.custom_time_label);
				oldFirstLabel = dialog.findViewById(R.id.old_first_label);
				newFirstLabel = dialog.findViewById(R.id.new_first_label);
				sortAzLabel = dialog.findViewById(R.id.a_z_label);
				sortZaLabel = dialog.findViewById(R.id.z_a_label);
				exportExcelLabel = dialog.findViewById(R.id.export_excel_label);
				exportTextFileLabel = dialog.findViewById(R.id.export_text_label);
				appleFiltersFreeButton = dialog.findViewById(R.id.apple_filters_free_user_button);
				appleFiltersProButton = dialog.findViewById(R.id.apple_filters_button);
				upgradeButton = dialog.findViewById(R.id.upgrade_button);
				headerText = dialog.findViewById(R.id.header_text);
				subHeaderText = dialog.findViewById(R.id.message_label);
				startDateText = dialog.findViewById(R.id.start_date_text);
				endDateText = dialog.findViewById(R.id.end_date_text);

				// Resolves the theme's borderless ripple at runtime and gives it to the close and
				// reset rows.
				TypedValue outValue = new TypedValue();
				activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless,
						outValue, true);
				closeButtonLayout.setBackgroundResource(outValue.resourceId);
				resetLayout.setBackgroundResource(outValue.resourceId);
				toast = Toast.makeText(activity, activity.getResources().getString(R.string.available_on_pro), Toast.LENGTH_SHORT);

				//set onclick listeners
				closeButtonLayout.setOnClickListener(this::onCloseClick);
				todayLabel.setOnClickListener(this::onTodayClick);
				yesterdayLabel.setOnClickListener(this::onYesterdayClick);
				thisWeekLabel.setOnClickListener(this::onThisWeekClick);
				thisMonthLabel.setOnClickListener(this::onThisMonthClick);
				customTimeLabel.setOnClickListener(this::onCustomClick);
				// The date, reset and upgrade handlers need the activity, so their lambdas capture
				// it; the other handlers are plain method references.
				startDateText.setOnClickListener(view -> onStartDateClick(toDisplayActivity, view));
				endDateText.setOnClickListener(view -> onEndDateClick(toDisplayActivity, view));
				oldFirstLabel.setOnClickListener(this::onOldFirstClick);
				newFirstLabel.setOnClickListener(this::onNewFirstClick);
				sortAzLabel.setOnClickListener(this::onSortAZClick);
				sortZaLabel.setOnClickListener(this::onSortZAClick);
				exportExcelLabel.setOnClickListener(this::onExportExcelClick);
				exportTextFileLabel.setOnClickListener(this::onExportTextFileClick);
				appleFiltersProButton.setOnClickListener(this::onAppleFiltersClick);
				appleFiltersFreeButton.setOnClickListener(this::onAppleFiltersFreeClick);
				resetLayout.setOnClickListener(view -> onResetClick(toDisplayActivity, view));
				upgradeButton.setOnClickListener(view -> onUpgradeClick(toDisplayActivity, view));

				CommonUtils.logEvent("Filters Helper", "Message", "Initialize Filters");
		}

		/**
		 * This methods shows the filter dialog
		 */
		public void showDialog() {
				// show runs first and restoreSelections repaints after it, so every reopen,
				// including the one after a date pick, reflects the current codes in filters and
				// the current premium status.
				dialog.show();
				restoreSelections();
		}
}
