/*
 * Holds one client per market, an account and token pushed to every client, and per-market mode
 * flags applied when subscriptions are refreshed. Flags are keyed as market_codeName, the code
 * name coming from putCodeName for a numeric data type, and each key holds one mode, so active and
 * full exclude each other. addClient binds the client, then attach installs the registered
 * listeners on stream clients and commits. applySubscriptions later sends each flag to the
 * matching stream client and refreshes each stream client.
 */
package app.market.cache;

import com.valletro.struc.Market;
import com.valletro.util.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import client.SubscriptionClient;

import app.model3.ProductInfo;

import app.pipeline.IteratorConsumer;
import pipeline.StageException;
import app.pipeline.Step;

import stream.StreamClient;

public class SubscriptionBase {

	private static int ACTIVE = 1;
	private static int FULL = 2;

	protected Logger2 logger = Logger2.create(this.getClass().getSimpleName());

	private final Map<CharSequence, Step> listeners = new HashMap<>(1, 3f);

	private Map<Market, SubscriptionClient> clients;
	private CharSequence account = null;
	private CharSequence token = null;
	private Map<String, Integer> flags = new HashMap<>();
	/**
	 * Extra code names per market_codeName, which a flushing map appends to the client key when it
	 * changes.
	 */
	private Map<String, List<String>> subLists = new HashMap<>();
	private Map<Integer, String> codeNames = new HashMap<>();

	public synchronized void applySubscriptions() throws StageException {
		for (SubscriptionClient subscription : this.clients.values()) {
			if (!(subscription instanceof StreamClient)) {
				continue;
			}
			StreamClient client = (StreamClient) subscription;
			CharSequence market = ((StreamClient) subscription).getKey();
			// Keys are split on underscores: the first part is the market, the second the code
			// name, and further parts are ignored. Each matching key sets both states, so ACTIVE
			// turns full off and FULL turns active off; code names without a flag keep whatever
			// the client has.
			for (String key : flags.keySet()) {
				String parts[] = key.split("_");
				if (market.equals(parts[0])) {
					int mode = flags.get(key);
					String codeName = parts[1];
					if (mode == ACTIVE) {
						client.setActive(codeName, true);
					} else {
						client.setActive(codeName, false);
					}
					if (mode == FULL) {
						client.setFull(codeName, true);
					} else {
						client.setFull(codeName, false);
					}
				}
			}
			subscription.refresh();
		}
	}

	public final void setAccount(CharSequence account) {
		this.account = account;
		// Clients already added get the new account at once; later clients get it when attach
		// binds them.
		this.rebindAll();
	}

	public synchronized void setFull(CharSequence marketCode, String name, boolean state) {
		// A false state leaves any existing flag in place. Only setActive removes it.
		if (state) {
			// Setting FULL replaces an ACTIVE flag held under the same key.
			flags.put(marketCode + "_" + name, FULL);
		}
	}

	public synchronized void setActive(CharSequence marketCode, String name, boolean state) {
		String key = marketCode + "_" + name;
		if (state) {
			flags.put(key, ACTIVE);
		} else {
			// Turning active off removes the key whatever mode it holds, FULL included.
			flags.remove(key);
		}
	}

	public final void setToken(CharSequence token) {
		this.token = token;
		this.rebindAll();
	}

	/**
	 * Only clients attached after this call receive the listener; registering a type again keeps
	 * the last listener.
	 */
	public final <M extends ProductInfo> void registerListener(CharSequence type, IteratorConsumer<M, Void> listener) {
		listeners.put(type, listener);
	}

	public void attach(SubscriptionClient subscription) {
		bindContext(subscription);
		if (!(subscription instanceof StreamClient)) {
			return;
		}
		StreamClient client = (StreamClient) subscription;
		for (Map.Entry<CharSequence, Step> entry : listeners.entrySet()) {
			client.putConsumer(entry.getKey(), (IteratorConsumer) entry.getValue());
		}
		client.commit();
	}

	protected final synchronized void rebindAll() {
		if (this.clients != null) {
			for (SubscriptionClient subscription : this.clients.values()) {
				bindContext(subscription);
			}
		}
	}

	protected final void bindContext(SubscriptionClient subscription) {
		subscription.setAccount(this.account);
		subscription.setToken(this.token);
	}

	public final synchronized Collection<SubscriptionClient> getClients() {
		// Returns the live values view of the client map, not a copy.
		return this.clients == null ? Collections.<SubscriptionClient> emptyList() : this.clients.values();
	}

	/**
	 * A null client is ignored; a second client for the same market replaces the first in the map,
	 * and attach runs for the one being added.
	 */
	public final synchronized void addClient(Market key, SubscriptionClient subscription) {
		if (subscription == null) {
			return;
		}
		if (this.clients == null) {
			this.clients = new HashMap<>();
		}
		this.clients.put(key, subscription);

		this.attach(subscription);
	}

	/**
	 * The list is created and stored on first request and returned live, so callers add names to
	 * it directly.
	 */
	public List<String> getSubList(CharSequence marketCode, String name) {
		String subKey = marketCode + "_" + name;
		List<String> merged = subLists.get(subKey);
		if (merged == null) {
			merged = new ArrayList<>();
			subLists.put(subKey, merged);
		}
		return merged;
	}

	public String getCodeName(int key) {
		String codeName = codeNames.get(key);
		// An unknown key gives an empty code name, which still forms a flag key such as "HK_".
		return codeName != null ? codeName : "";
	}

	public String stackTraceOf(Exception e) {
		// Lists only this exception's own frames, one per line after the message.
		String msg = e.getMessage() + "\n";
		StackTraceElement[] stackTrace = e.getStackTrace();
		for (int i = 0; i < stackTrace.length; i++) {
			msg += stackTrace[i] + "\n";
		}
		return msg;
	}

	public final synchronized SubscriptionClient getClient(Market key) {
		return this.clients == null ? null : this.clients.get(key);
	}

	public final CharSequence getAccount() {
		return this.account;
	}

	/**
	 * These lookups build the same market_codeName key as setFull and setActive, so the market
	 * text must match exactly, case included.
	 */
	public boolean isFullMode(CharSequence market, int key) {
		String codeName = getCodeName(key);
		Integer modes = flags.get(market + "_" + codeName);
		return modes != null && modes == FULL;
	}

	public boolean isFullAt(CharSequence market, String codeName) {
		Integer modes = flags.get(market + "_" + codeName);
		return modes != null && modes == FULL;
	}

	public boolean isActiveMode(CharSequence market, int key) {
		String codeName = getCodeName(key);
		Integer modes = flags.get(market + "_" + codeName);
		return modes != null && modes == SubscriptionBase.ACTIVE;
	}

	public boolean isActiveAt(CharSequence market, String codeName) {
		Integer modes = flags.get(market + "_" + codeName);
		return modes != null && modes == ACTIVE;
	}

	public void putCodeName(int key, String subCodeName) {
		codeNames.put(key, subCodeName);
	}
}
