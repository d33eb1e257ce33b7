package app.model;

/**
 * Answer of a/bmlogin.jsp: the login answer plus "invalidKey", true when the access token is not
 * one the server issued.
 */
public class BmLoginResponse extends LoginResponse {

    private Boolean invalidKey;

    public Boolean isInvalidKey() {
        return invalidKey;
    }
}
