package model;

/**
 * One backup file in the restore list: its title (the file's modification time in milliseconds),
 * the number of notifications it holds, its formatted date and its path.
 */
public class BackupFileItem {

    private final String title;
    private final String count;
    private final String date;
    private final String path;

    public BackupFileItem(String title, String count, String date, String path) {
        this.title = title;
        this.count = count;
        this.date = date;
        this.path = path;
    }

    public String getTitle() {
        return title;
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
