package models;

/**
 * The single row of the app info table: the blacklist, the pro flag and the packages that have no
 * launcher entry. The blacklist is a '#'-terminated list such as "com.foo#com.bar#", or
 * "notYetSaved" before the user saved one.
 */
public class AppCriticalInfo {

    private int id;
    private String blacklistedApps;
    private boolean proVersion;
    private String systemApps;

    public AppCriticalInfo() {
    }

    public AppCriticalInfo(int id, String blacklistedApps, boolean proVersion, String systemApps) {
        this.id = id;
        this.blacklistedApps = blacklistedApps;
        this.proVersion = proVersion;
        this.systemApps = systemApps;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBlacklistedApps() {
        return blacklistedApps;
    }

    public void setBlacklistedApps(String blacklistedApps) {
        this.blacklistedApps = blacklistedApps;
    }

    public boolean isProVersion() {
        return proVersion;
    }

    public void setProVersion(boolean proVersion) {
        this.proVersion = proVersion;
    }

    public String getSystemApps() {
        return systemApps;
    }

    public void setSystemApps(String systemApps) {
        this.systemApps = systemApps;
    }
}
