package model;

/**
 * A device brand of the recommended-settings tabs: its tab title, its name (the brand as the
 * device reports it, and the anchor of its part of the help page) and its tab position.
 */
public class Brand {

    private final String title;
    private final String name;
    private final int position;

    public Brand(String title, String name, int position) {
        this.title = title;
        this.name = name;
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }
}
