package app.model;

/**
 * Answer of a/check.jsp: JSON {"status", "blacklisted", "hasUpgrade", "forceUpgrade"}.
 */
public class CheckResponse {

    private boolean status;
    private boolean blacklisted;
    private boolean hasUpgrade;
    private boolean forceUpgrade;

    public boolean isSuccess() {
        return status;
    }

    /** Whether biometric login is barred on this device. */
    public boolean isBlacklisted() {
        return blacklisted;
    }

    /** Whether a newer app version is available. */
    public boolean hasUpgrade() {
        return hasUpgrade;
    }

    /** Whether the app's version is below the required one. */
    public boolean isForceUpgrade() {
        return forceUpgrade;
    }
}
