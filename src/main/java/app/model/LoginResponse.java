package app.model;

/**
 * Answer of a/login.jsp and a/bmpwa.jsp: JSON {"status", "message", "url"}.
 */
public class LoginResponse {

    private boolean status;
    private String message;
    private String url;

    /** The server's message, shown when the login failed. */
    public String getMessage() {
        return message;
    }

    /** The SSO URL that opens the trading session. */
    public String getUrl() {
        return url;
    }

    /** Whether the login succeeded. */
    public boolean isSuccess() {
        return status;
    }
}
