package app.auth;

/**
 * The account a data connection logs in with: the market group it is for (such as "hk").
 */
public class Credentials {

    private final String account;

    public Credentials(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }
}
