package com.ixdevex.notificationhistorylog.media;

/**
 * A media item found through MediaStore: its display name and file path.
 */
public class MediaDataModel {

    private final String name;
    private final String path;

    public MediaDataModel(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
