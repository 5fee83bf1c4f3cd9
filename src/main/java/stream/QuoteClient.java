package stream;

import client.ServiceClient;

import trading.TradingProfile;

/**
 * The quote stream of one market: its trading profile (sessions and holidays) and the key the
 * client streams under.
 */
public interface QuoteClient extends StreamClient, ServiceClient {

	TradingProfile getTradingProfile();

	void setKey(CharSequence key);
}
