package model;

/**
 * One backup file in the restore list: its modification time (in milliseconds, as text),
 * the number of notifications it holds, its formatted date and its path.
 */
public class BackupFileItem {

    private final String modifiedTime;
    private final String count;
    private final String date;
    private final String path;

    public BackupFileItem(String modifiedTime, String count, String date, String path) {
        this.modifiedTime = modifiedTime;
        this.count = count;
        this.date = date;
        this.path = path;
    }

    public String getModifiedTime() {
        return modifiedTime;
    }

    public String getCount() {
        return count;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }
}
