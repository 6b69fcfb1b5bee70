package adapter;

/** Told the path of the backup file picked in the restore list. */
public interface OnBackupFileSelectedListener {

    void onFileSelected(String path);
}
