/*
 * Receives the end-date picker's result, shows it as day / month / year, turns it into the start
 * of the following day, and stores that on both the dialog and its filter settings. It then
 * reopens the filter dialog.
 */
package app.message;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import java.util.Calendar;

/**
 * Listener for the end component
 */
class EndDateListener implements DatePickerDialog.OnDateSetListener {
		final FiltersDialog filtersDialog;

		/**
		 * Initialize the end date listener
		 * @param filtersDialog the filters dialog to update
		 */
		EndDateListener(FiltersDialog filtersDialog) {
				this.filtersDialog = filtersDialog;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				FiltersDialog.getEndDateText(filtersDialog).setText(dayOfMonth + " / " + (month + 1) + " / " + year);
				Calendar calendar = Calendar.getInstance();
				calendar.set(view.getYear(), view.getMonth(), view.getDayOfMonth());
				// Adding 86,400,000 ms moves the end to the next day, so the whole chosen day
				// falls inside the range.
				FiltersDialog.setEndTime(filtersDialog, CommonUtils.getDayStartMillis(calendar.getTimeInMillis()) + (24L * 60L * 60L * 1000L));
				FiltersDialog.getFilters(filtersDialog).setEndTime(FiltersDialog.getEndTime(filtersDialog));
				filtersDialog.showDialog();
		}
}
