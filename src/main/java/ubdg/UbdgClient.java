package ubdg;

import app.config.NetUtil;
import app.model3.DefaultSeries;
import app.pipeline.IteratorConsumer;
import pipeline.StageException;
import stream.QuoteClient;
import trading.TradingProfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The UBDG client of one market, which the registry adds per market of UBDG.markets: on commit and
 * on each refresh it downloads every task it has a consumer for from the remote URI (remote URI,
 * market, "/", task) as a record file, the record header then one record after another as
 * DefaultSeries reads them, and hands the records to that task's consumer. The essential tasks go
 * first, in their order (an association after the categories whose stock lists it fills).
 */
public class UbdgClient implements QuoteClient {

	private final String remote;
	private final TradingProfile tradingProfile;
	private final List<String> essentialTasks;
	private final Map<CharSequence, IteratorConsumer<?, Void>> consumers = new LinkedHashMap<>();
	private CharSequence key;

	public UbdgClient(String remote, String market, String essentialTasks) {
		this.remote = remote;
		this.essentialTasks = Arrays.asList(essentialTasks.split("\\|"));
		this.key = market;
		this.tradingProfile = new TradingProfile(market);
	}

	@Override
	public TradingProfile getTradingProfile() {
		return tradingProfile;
	}

	@Override
	public void setKey(CharSequence key) {
		this.key = key;
	}

	@Override
	public CharSequence getKey() {
		return key;
	}

	// Each task is downloaded whole, so the active and full modes change nothing here.
	@Override
	public void setActive(String codeName, boolean active) {
	}

	@Override
	public void setFull(String codeName, boolean full) {
	}

	@Override
	public void putConsumer(CharSequence event, IteratorConsumer<?, Void> consumer) {
		consumers.put(event, consumer);
	}

	@Override
	public void commit() {
		refresh();
	}

	@Override
	public void setAccount(CharSequence account) {
	}

	@Override
	public void setToken(CharSequence token) {
	}

	/** A failing task is printed and the others still load. */
	@Override
	public void refresh() {
		List<Map.Entry<CharSequence, IteratorConsumer<?, Void>>> tasks = new ArrayList<>(consumers.entrySet());
		tasks.sort(Comparator.comparingInt(task -> essentialTasks.contains(task.getKey().toString())
				? essentialTasks.indexOf(task.getKey().toString()) : essentialTasks.size()));
		for (Map.Entry<CharSequence, IteratorConsumer<?, Void>> task : tasks) {
			try {
				HttpURLConnection connection = NetUtil.open(remote + key + "/" + task.getKey());
				ByteArrayInputStream in;
				try (InputStream body = connection.getInputStream()) {
					in = new ByteArrayInputStream(body.readAllBytes());
				} finally {
					connection.disconnect();
				}
				ReadableByteChannel channel = Channels.newChannel(in);
				DefaultSeries header = new DefaultSeries();
				header.getHeader().readFrom(channel);
				List<DefaultSeries> records = new ArrayList<>();
				while (in.available() > 0) {
					DefaultSeries record = (DefaultSeries) header.duplicate();
					record.readFrom(channel);
					records.add(record);
				}
				task.getValue().process(records.iterator());
			} catch (IOException | StageException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public CharSequence getFileName(CharSequence codeName) {
		return codeName;
	}
}
