package models;

/**
 * The choices of the history filters dialog. time, sort and export hold the dialog's option keys
 * ("defaultTime", "time_today", ...; "sort_new_first", "oldFirst", "sort_a_z", "sort_z_a";
 * "defaultExport", "exportExcel", "exportTextFile"). startTime and endTime bound the rows shown, in
 * milliseconds.
 *
 * changed is true once the user picked a time range: the database helper then drops the row
 * limit for premium users, and the history screen hides its load-more footer.
 */
public class FilterSettings {

    private String time;
    private String sort;
    private String export;
    private long startTime;
    private long endTime;
    private boolean changed;

    public FilterSettings(String time, String sort, String export, long startTime, long endTime, boolean changed) {
        this.time = time;
        this.sort = sort;
        this.export = export;
        this.startTime = startTime;
        this.endTime = endTime;
        this.changed = changed;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getExport() {
        return export;
    }

    public void setExport(String export) {
        this.export = export;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
