package backup;

/**
 * Backup folders, each appended to a storage root. The preferred folder is used when it already
 * exists; otherwise the default one is used and created.
 */
public class BackupFolders {

    public static final String PREFERRED_FOLDER = "/NHL/Backups/";
    public static final String DEFAULT_FOLDER = "/NHL Backups/";
}
