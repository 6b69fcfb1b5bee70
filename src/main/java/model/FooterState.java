package model;

/**
 * What the footer row of the notification history list shows: whether the user is premium, the
 * list's state ("INIT" until a load built a real one, "footer_helper_search" while searching, or
 * the kind of list such as "App" or "Contact"), the action a tap on the footer takes, the total
 * number of rows and the label of the app or contact.
 *
 * hidden is true when every row is already shown (a time range was picked, or search
 * results are listed), so the footer has nothing to offer.
 */
public class FooterState {

    private final boolean premium;
    private final String state;
    private String action;
    private final int total;
    private final String label;
    private boolean hidden;

    /** The state before any load: "INIT", which keeps the footer hidden. */
    public FooterState() {
        this(false, "INIT", "", 0, "", false);
    }

    public FooterState(boolean premium, String state, String action, int total, String label, boolean hidden) {
        this.premium = premium;
        this.state = state;
        this.action = action;
        this.total = total;
        this.label = label;
        this.hidden = hidden;
    }

    public boolean isPremium() {
        return premium;
    }

    public String getState() {
        return state;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getTotal() {
        return total;
    }

    public String getLabel() {
        return label;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
