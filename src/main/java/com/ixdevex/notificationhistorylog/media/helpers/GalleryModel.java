package com.ixdevex.notificationhistorylog.media.helpers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A gallery list item. It is either a media entry or, when isHeader is set, a section header that
 * carries headerText.
 */
public class GalleryModel implements Parcelable {
    public static final Creator<GalleryModel> CREATOR = new Creator<GalleryModel>() {
        @Override
        public GalleryModel createFromParcel(Parcel in) {
            return new GalleryModel(in);
        }

        @Override
        public GalleryModel[] newArray(int size) {
            return new GalleryModel[size];
        }
    };
    private String fileName;
    private String mediaPath;
    private boolean isContentPath = false;
    private long lastModified;
    private boolean isHeader;
    private String headerText;
    private String mimeType;
    private long fileSize;
    private String mediaTime;
    private String mediaSource;

    /**
     * Leaves every field at its default: strings are null, numbers are zero and flags are false.
     */
    public GalleryModel() {

    }

    public GalleryModel(String fileName,
                        String mediaPath,
                        boolean isContentPath,
                        long lastModified,
                        String mediaTime,
                        String mediaSource,
                        boolean isHeader,
                        String headerText,
                        String mimeType,
                        long fileSize) {
        this.fileName = fileName;
        this.mediaPath = mediaPath;
        this.isContentPath = isContentPath;
        this.lastModified = lastModified;
        this.mediaTime = mediaTime;
        this.mediaSource = mediaSource;
        this.isHeader = isHeader;
        this.headerText = headerText;
        this.mimeType = mimeType;
        this.fileSize = fileSize;
    }

    /**
     * The field order must match writeToParcel exactly; headerText is read before isHeader.
     * Changing one side without the other shifts and corrupts every field that follows.
     */
    protected GalleryModel(Parcel in) {
        fileName = in.readString();
        mediaPath = in.readString();
        // Booleans are sent as a byte, and any non-zero value reads back as true.
        isContentPath = in.readByte() != 0;
        lastModified = in.readLong();
        mediaTime = in.readString();
        mediaSource = in.readString();
        headerText = in.readString();
        isHeader = in.readByte() != 0;
        mimeType = in.readString();
        fileSize = in.readLong();
    }

    /**
     * Zero means no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getHeaderText() {
        return headerText;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public String getMediaSource() {
        return mediaSource;
    }

    public String getMediaTime() {
        return mediaTime;
    }


    public String getMimeType() {
        return mimeType;
    }

    public boolean isContentPath() {
        return isContentPath;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setContentPath(boolean contentPath) {
        isContentPath = contentPath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setMediaSource(String mediaSource) {
        this.mediaSource = mediaSource;
    }

    public void setMediaTime(String mediaTime) {
        this.mediaTime = mediaTime;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(mediaPath);
        dest.writeByte((byte) (isContentPath ? 1 : 0));
        dest.writeLong(lastModified);
        dest.writeString(mediaTime);
        dest.writeString(mediaSource);
        dest.writeString(headerText);
        dest.writeByte((byte) (isHeader ? 1 : 0));
        dest.writeString(mimeType);
        dest.writeLong(fileSize);
    }
}
