package ubdg;

import app.config.NetUtil;
import app.core.AppHolder;
import app.pipeline.FileSink;
import app.pipeline.IteratorConsumer;
import app.pipeline.ProtoReader;
import app.pipeline.Step;
import app.pipeline.StreamFileSink;
import app.pipeline.ZipSource;
import pipeline.StageException;
import stream.QuoteClient;
import trading.TradingProfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The UBDG client of one market, which the registry adds per market of UBDG.markets: on commit and
 * on each refresh it downloads every task it has a consumer for from the remote URI (remote URI,
 * market, "/", task) as a zip, kept by a StreamFileSink in the container's data path under the
 * task's file name; a ZipSource opens its entry named by the code name (market and task), whose
 * time becomes the records' stamp, and a ProtoReader reads the entry (record count, header,
 * records) into that task's consumer. The essential tasks go first, in their order (an
 * association after the categories whose stock lists it fills).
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
			String codeName = key + task.getKey().toString();
			try {
				HttpURLConnection connection = NetUtil.open(remote + key + "/" + task.getKey());
				StreamFileSink sink = new StreamFileSink(new File(AppHolder.currentApp().getDataPath().toString(),
						getFileName(codeName) + ".zip"));
				File file;
				try (InputStream body = connection.getInputStream()) {
					sink.process(body);
				} finally {
					connection.disconnect();
					file = (File) sink.process(FileSink.FLUSH_RECORD);
				}
				Step zip = new ZipSource(file.getPath());
				zip.chain(new ProtoReader(false)).chain(task.getValue());
				zip.process(codeName);
			} catch (IOException | UncheckedIOException | StageException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public CharSequence getFileName(CharSequence codeName) {
		return codeName;
	}
}
