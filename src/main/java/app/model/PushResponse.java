package app.model;

/**
 * Answer of pns/sub.jsp and pns/unsub.jsp: JSON {"status", "message"}.
 */
public class PushResponse {

    private boolean status;

    public boolean isSuccess() {
        return status;
    }
}
