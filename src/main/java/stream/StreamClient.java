package stream;

import app.pipeline.IteratorConsumer;

import client.SubscriptionClient;

/**
 * A streaming client keyed by its market: consumers are put per event name and take effect on
 * commit; each data type can be streamed active (updates) or full (whole table).
 */
public interface StreamClient extends SubscriptionClient {

	CharSequence getKey();

	void setActive(String codeName, boolean active);

	void setFull(String codeName, boolean full);

	void putConsumer(CharSequence event, IteratorConsumer<?, Void> consumer);

	void commit();
}
