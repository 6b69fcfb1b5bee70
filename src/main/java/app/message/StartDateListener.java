/*
 * Receives the start-date picker's result, shows it as day / month / year, and stores the start of
 * that day on the dialog and its filter settings. It then reopens the filter dialog.
 */
package app.message;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import java.util.Calendar;

/**
 * Listener for the start component
 */
class StartDateListener implements DatePickerDialog.OnDateSetListener {
		final FiltersDialog filtersDialog;

		/**
		 * Initialize the start date listener
		 *
		 * @param filtersDialog the filters dialog to update
		 */
		StartDateListener(FiltersDialog filtersDialog) {
				this.filtersDialog = filtersDialog;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// DatePicker months are zero-based, so month 0 is shown as 1.
				FiltersDialog.getStartDateText(filtersDialog).setText(dayOfMonth + " / " + (month + 1) + " / " + year);
				Calendar calendar = Calendar.getInstance();
				calendar.set(view.getYear(), view.getMonth(), view.getDayOfMonth());
				// No day is added here, unlike in the end listener.
				FiltersDialog.setStartTime(filtersDialog, CommonUtils.getDayStartMillis(calendar.getTimeInMillis()));
				FiltersDialog.getFilters(filtersDialog).setStartTime(FiltersDialog.getStartTime(filtersDialog));
				filtersDialog.showDialog();
		}
}
