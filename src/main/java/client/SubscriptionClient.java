package client;

/**
 * A feed client a subscription cache holds per market: it carries the account and token the cache
 * binds to it, and refresh re-sends its subscriptions.
 */
public interface SubscriptionClient {

	void setAccount(CharSequence account);

	void setToken(CharSequence token);

	void refresh();
}
