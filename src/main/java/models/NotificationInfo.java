package models;

/**
 * One page of the intro slider: an image resource, a title and a description. The id numbers
 * the pages from 1.
 */
public class NotificationInfo {

    private final int id;
    private int imageRes;
    private String title;
    private String description;

    public NotificationInfo(int id, int imageRes, String title, String description) {
        this.id = id;
        this.imageRes = imageRes;
        this.title = title;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
