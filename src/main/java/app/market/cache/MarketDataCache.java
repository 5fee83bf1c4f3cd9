/*
 * Collects quote stream records per market into in-memory caches and futures trading profiles.
 * registerType records which event types a market wants; attach, reached through addClient, then
 * installs one consumer per registered type on that market's QuoteClient, so types must be
 * registered before the client is added. Most consumers funnel into cacheModel, which files each
 * record in dataByType under a key that marketOffset shifts per market, while commodity, market
 * and stat records go to their own int-keyed maps. Association consumers hang child records on a
 * list inside a cached parent record. applySubscriptions empties the caches and profiles, then
 * pushes mode flags to the clients.
 */
package app.market.cache;

import com.valletro.struc.IpoListResponse;
import com.valletro.struc.Market;
import com.valletro.util.ParseUtils;

import collections.IntKeyMap;
import collections.MapIterator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import client.FileBackedMap;
import client.FlushingMap;
import client.ServiceClient;
import client.SubscriptionClient;

import app.model3.DataRecord;
import app.model3.DefaultSeries;
import model.PacketRecord;
import app.model3.ProductInfo;

import app.pipeline.IteratorConsumer;
import pipeline.StageException;

import stream.QuoteClient;

import trading.TradingProfile;

public class MarketDataCache extends SubscriptionBase {

	/**
	 * Commodity records from comminfo keyed by their string field 6; they are the same instances
	 * as in modelsByMarket, so an in-place merge shows through both maps.
	 */
	private Map<String, DefaultSeries> modelsByKey;
	private IntKeyMap<DataRecord> modelsByMarket;
	private IntKeyMap<DataRecord> markets;
	private IntKeyMap<DataRecord> statModels;
	/**
	 * Guards only the lookup and creation of per-type maps in dataByType; the other maps are not
	 * locked.
	 */
	private ReentrantLock lock;

	/**
	 * Event types each market asked for through registerType; attach reads them to decide which
	 * consumers to install.
	 */
	private Map<CharSequence, Set<CharSequence>> associations;
	/**
	 * Per-type record caches keyed by marketOffset of market and data type; the concrete kind of
	 * each map is fixed by whichever call creates it first.
	 */
	private IntKeyMap<Map<CharSequence, DataRecord>> dataByType;

	public MarketDataCache() {
		modelsByKey = new HashMap<>();
		modelsByMarket = new IntKeyMap<>();
		markets = new IntKeyMap<>();
		statModels = new IntKeyMap<>();
		dataByType = new IntKeyMap<>();

		this.lock = new ReentrantLock();

		associations = new HashMap<>();
	}

	/**
	 * Puts the marketinfo record, cloned, under its short market code; getMarketModel reads it
	 * back.
	 */
	private void addMarket(int marketCode, DefaultSeries model) {
		if (modelsByKey.containsKey(marketCode)) {
			logger.logErrorTagged("Error", "Unable to add market: <" + marketCode + "> as cached model already exist: " + modelsByMarket.get(marketCode));
			return;
		}
		markets.put(marketCode, (DataRecord) model.clone());
	}

	// Shifts the data type into a separate key range per market region
	private int marketOffset(CharSequence market, int key) {
		// A null market counts as HK, and a TABLET or MOBILE suffix is cut off first, so
		// "ustablet" with key 5 gives 600_000_005; any code not listed below, HK included, keeps
		// the key unchanged.
		int newKey = key;
		String code = (market == null ? "hk" : market).toString().toUpperCase();
		boolean hasTablet = code.toString().contains("TABLET");
		if (hasTablet)
			code = code.toString().substring(0, code.toString().indexOf("TABLET"));
		if (code.toString().contains("MOBILE"))
			code = code.toString().substring(0, code.toString().indexOf("MOBILE"));
		// CN, SH and SZ share the 200_000_000 range and FX and IX share 700_000_000, so the same
		// data type in those markets shares one cache.
		switch (code) {
			case "CN":
				newKey += 200_000_000;
				break;
			case "SH":
				newKey += 200_000_000;
				break;
			case "SZ":
				newKey += 200_000_000;
				break;
			case "US":
				newKey += 600_000_000;
				break;
			case "FX":
				newKey += 700_000_000;
				break;
			case "IX":
				newKey += 700_000_000;
				break;
		}
		return newKey;
	}

	/**
	 * Joins a prefix and a number with an underscore: "ABC" and 12 give "ABC_12"; used here for
	 * futures trading profile codes.
	 */
	final String joinKey(String key, int part) {
		return key + "_" + part;
	}

	@Override
	public synchronized void applySubscriptions() throws StageException {
		this.clearStatics();
		modelsByKey.clear();
		modelsByMarket.clear();
		MapIterator<Map<CharSequence, DataRecord>> dataCursor = dataByType.iterator();
		while (dataCursor.hasNext()) {
			dataCursor.advance();
			dataCursor.value().clear();
		}

		super.applySubscriptions();

		onInit();
	}

	@Override
	public void attach(final SubscriptionClient client) {
		super.bindContext(client);

		if (!(client instanceof QuoteClient)) {
			return;
		}

		final QuoteClient quote = (QuoteClient) client;
		final CharSequence marketCode = quote.getKey();

		boolean hasPerfinfo = hasAssociation(marketCode, "perfinfo");
		// The perfinfo handler passes linked false, so if cacheModel creates its map it is a
		// ConcurrentHashMap rather than a LinkedHashMap.
		if (hasPerfinfo) {
			quote.putConsumer("perfinfo", new CacheHandler(marketCode, false));
		}

		Set<CharSequence> types = associations.get(marketCode);
		// Dispatches on the exact event name; a name not matched below falls through to a linked
		// CacheHandler registered under that same name.
		for (final CharSequence event : types == null ? Collections.<CharSequence> emptySet() : types) {
			if (event.equals("holidayinfo")) {
				quote.putConsumer("holidayinfo", new IteratorConsumer<DefaultSeries, Void>() {
					@Override
					protected void consume(DefaultSeries item) {
						// The holiday is packed as yyyymmdd: dividing by 10000 gives the year, the
						// middle two digits give the month and the last two the day, and the date
						// goes into the quote client's own trading profile.
						long holiday = item.getLong(6_0000);
						int year = (int) (holiday / 10000);
						int month = (int) ((holiday % 10000) / 100);
						int day = (int) (holiday % 100);

						quote.getTradingProfile().addHolidayDate(year, month, day);
					}
				});
			} else {
				if (event.equals("comminfo")) {
					// Registered under the consumer name comminfo-sub rather than the event name,
					// as econcalendar is under econcalendar-sub.
					quote.putConsumer("comminfo-sub", new IteratorConsumer<DefaultSeries, Void>() {
						@Override
						protected void consume(DefaultSeries item) {
							int commCode = item.getInt(3_0000);

							addModel(commCode, item);
						}
					});
				} else {
					if (event.equals("change")) {
						quote.putConsumer("change", new IteratorConsumer<DefaultSeries, Void>() {
							@Override
							protected void consume(DefaultSeries item) {
								// Change records are merged into the commodity already cached from
								// comminfo; a change for an unknown code is logged and dropped.
								int commCode = item.getInt(3_0000);
								updateModel(commCode, item);
							}
						});
					} else {
						if (event.equals("marketinfo")) {
							quote.putConsumer("marketinfo", new IteratorConsumer<DefaultSeries, Void>() {
								@Override
								protected void consume(DefaultSeries item) {
									// The market code is read as a short from field 1_0000 and
									// widened to int.
									int marketCode = item.getShort(1_0000);

									addMarket(marketCode, item);
								}
							});
						} else {
							if (event.equals("statinfo")) {
								quote.putConsumer("statinfo", new IteratorConsumer<DefaultSeries, Void>() {
									@Override
									protected void consume(DefaultSeries item) {
										int commCode = item.getInt(3_0000);

										// Stat records are stored as duplicates keyed by field
										// 3_0000 and read back through getStatModel.
										statModels.put(commCode, item.duplicate());
									}
								});
							} else {
								if (event.equals("indicesassociation")) {
									// Each association handler links a duplicate child to its
									// parent in the map for the given type (1_0008 here, 1_0006
									// for sectors, 1_0010 for ETFs), matching on field 3_0000 and
									// appending to the list in field 21_0000.
									quote.putConsumer("indicesassociation", new AssociationHandler(marketCode, 1_0008, 3_0000, 21_0000));
								} else {
									if (event.equals("sectorassociation")) {
										quote.putConsumer("sectorassociation", new AssociationHandler(marketCode, 1_0006, 3_0000, 21_0000));
									} else {
										if (event.equals("econcalendar")) {
											quote.putConsumer("econcalendar-sub", new CacheHandler(marketCode, true));
										} else {
											if (event.equals("futurecomminfo")) {
												quote.putConsumer(event, new CacheHandler(marketCode, true));
											} else {
												if (event.equals("etfassociation")) {
													quote.putConsumer(event, new AssociationHandler(marketCode, 1_0010, 3_0000, 21_0000));
												} else {
													if (event.equals("futuremapping")) {
														// Mode flags are read once, when the consumer is
														// installed, so flags changed later do not reach
														// this consumer.
														final boolean activeFtmpMode = isActiveMode(marketCode, 1_0060);
														final boolean fullFtmpMode = isFullMode(marketCode, 1_0060);
														final boolean activeMissMode = isActiveMode(marketCode, 1_0055);
														final boolean fullMissMode = isFullMode(marketCode, 1_0055);
														final boolean activeFtsm_01Mode = isActiveMode(marketCode, 1_0059);
														final boolean fullFtsm_01Mode = isFullMode(marketCode, 1_0059);
														quote.putConsumer(event, new IteratorConsumer<DefaultSeries, Void>() {
															@Override
															protected void consume(DefaultSeries item) {
																// Each record is cached and linked under its parent
																// in the 1_0060 map; when the 1_0055 map holds a
																// record keyed by this record's field 3_0001, that
																// record is also linked under its parent in the
																// 1_0059 map, and last the product code is bound to
																// a futures profile code, as AhftMappingHandler
																// does.
																DataRecord modelF = cacheModel(marketCode, item, true);
																addAssociation(marketCode, 1_0060, 3_0000, 21_0000, modelF, activeFtmpMode, fullFtmpMode);
																// joinParts with one argument is just that value's
																// text, so field 3_0001 equal to 700 looks up "700".
																DataRecord modelM = getMap(marketCode, 1_0055, activeMissMode, fullMissMode).get(joinParts(item.getInt(3_0001)));
																if (modelM != null) {
																	addAssociation(marketCode, 1_0059, 3_0000, 21_0000, modelM, activeFtsm_01Mode, fullFtsm_01Mode);
																}
																String customProfileCode = joinKey(IpoListResponse.FUTURES.toString(), item.getInt(3_0004));
																TradingProfile.putProfileCode(item.getInt(3_0001), customProfileCode);
															}
														});
													} else {
														if (event.equals("futuretradingsession")) {
															quote.putConsumer(event, new IteratorConsumer<DefaultSeries, Void>() {
																@Override
																protected void consume(DefaultSeries item) {
																	// One profile per futures code is created on first
																	// sight and reused; each record adds a session from
																	// fields 3_0002 and 3_0003, sets the futures flag
																	// when field 3_0004 is 1, and copies the quote
																	// client's holidays again.
																	String customProfileCode = joinKey(IpoListResponse.FUTURES.toString(), item.getInt(3_0000));
																	TradingProfile tradingProfile = TradingProfile.getProfile(customProfileCode);
																	if (tradingProfile == null) {
																		tradingProfile = new TradingProfile(customProfileCode);
																		TradingProfile.putProfile(customProfileCode, tradingProfile);
																	}
																	tradingProfile.addSession(item.getInt(3_0002), item.getInt(3_0003));
																	if (item.getInt(3_0004) == 1) {
																		if (!tradingProfile.isFutures()) {
																			tradingProfile.setFutures(true);
																		}
																	}
																	tradingProfile.copyHolidays(quote.getTradingProfile());
																}
															});
														} else {
															if (event.equals("ahftmappinginfo")) {
																// The handler gets this cache as its outer instance
																// so it can build profile codes with joinKey.
																quote.putConsumer(event, new AhftMappingHandler(this, marketCode, true));
															} else {
																quote.putConsumer(event, new CacheHandler(marketCode, true));
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// One commit covers every consumer put above.
		quote.commit();
	}

	/**
	 * A duplicate code is logged but the new clone is still stored in both maps; commCode only
	 * appears in the log message, the map key being field 3_0000 read again.
	 */
	void addModel(int commCode, DefaultSeries item) {
		String code = item.getString(6);
		int model_key = item.getInt(3_0000);
		if (modelsByMarket.containsKey(model_key)) {
			logger.logErrorTagged("Error", "Unable to add model: <" + commCode + "> as cached model already exist: " + modelsByMarket.get(model_key));
		}
		DefaultSeries model = (DefaultSeries) item.clone();
		modelsByKey.put(code, model);
		modelsByMarket.put(model_key, model);
	}

	/**
	 * Default consumer that hands each record to cacheModel for its market; linked chooses
	 * LinkedHashMap over ConcurrentHashMap only when the per-type map does not exist yet.
	 */
	class CacheHandler extends IteratorConsumer<DefaultSeries, Void> {

		private final CharSequence marketCode;
		private final boolean linked;

		CacheHandler(CharSequence marketCode, boolean linked) {
			this.marketCode = marketCode;
			this.linked = linked;
		}

		@Override
		protected void consume(DefaultSeries item) {
			cacheModel(marketCode, item, linked);
		}

	}

	/**
	 * Finds or creates the map for the record's shifted data type under the lock, then stores a
	 * duplicate keyed by keyOf. When a record with the same key is already there, the fresh
	 * duplicate is merged into the existing instance, which is put back and stays in the map,
	 * while the duplicate is what gets returned.
	 */
	DataRecord cacheModel(CharSequence marketCode, DataRecord model, boolean linked) {
		Map<CharSequence, DataRecord> cache = null;
		try {
			this.lock.lock();
			int mark = marketOffset(marketCode, model.getDataType());
			cache = dataByType.get(mark);
			if (cache == null) {
				if (linked) {
					cache = new LinkedHashMap<>();
				} else {
					cache = new ConcurrentHashMap<>();
				}
				dataByType.put(mark, cache);
			}

		} finally {
			this.lock.unlock();
		}

		String key = keyOf(model);

		// A record whose key ParseUtils reports empty is neither cached nor returned.
		if (ParseUtils.isEmpty(key)) {
			return null;
		}
		DataRecord dup, ret;
		try {
			dup = model.duplicate();

			// FileBackedMap instances are created only by getOrCreateMap in full mode without
			// flushing; for them the record is read back from a file instead of being stored.
			if (cache instanceof FileBackedMap) {
				// Unpack the market's data file from the account archive and read the record from it
				PacketRecord upModel = (PacketRecord) dup;
				ServiceClient client = (QuoteClient) getClient(toKey(marketCode.toString()));

				String codeName = marketCode + getCodeName(upModel.getDataType());
				String filePath = client.getFileName(codeName).toString();
				// The archive is the account folder plus the client's file name with .zip, and the
				// entry named market code plus code name is extracted into the RandomAcessFile
				// folder under the account.
				String accountCode = getAccount().toString() + "\\" + filePath + ".zip";

				String outPut = getAccount().toString() + "\\RandomAcessFile\\";
				ZipInputStream zip = new ZipInputStream(new FileInputStream(accountCode));
				try (zip) {
					ZipEntry entry;
					// Each entry with the wanted name is written out; an IOException while
					// unzipping is printed and the method still goes on to open the extracted
					// file.
					while ((entry = zip.getNextEntry()) != null) {
						if (entry.getName().equals(codeName)) {
							File file = new File(outPut);
							if (!file.exists()) {
								file.mkdirs();
							}
							byte[] b = new byte[4096];
							BufferedOutputStream barry = new BufferedOutputStream(new FileOutputStream(new File(outPut, codeName)));
							int len;
							while ((len = zip.read(b)) != -1) {
								barry.write(b, 0, len);
							}
							barry.close();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				RandomAccessFile accessFile;
				try {
					// The record's data starts after its header, so the offset registered under
					// the packet id is the packet offset plus header size; the map then resolves
					// that id to the record, which becomes both stored and returned value, so no
					// merge follows.
					long packetOffset = upModel.getOffset();
					int packetId = upModel.getId();
					accessFile = new RandomAccessFile(outPut + codeName, "r");
					FileBackedMap fileBackedMap = (FileBackedMap) cache;
					fileBackedMap.open(accessFile);
					fileBackedMap.attach(upModel);
					int headerSize = upModel.getHeader().getSize();
					fileBackedMap.setOffset(String.valueOf(packetId), packetOffset + headerSize);
					dup = cache.get(String.valueOf(packetId));
					ret = dup;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				}
			} else {
				// put returns the record previously held under the key, or null for a new key.
				ret = cache.put(key, dup);
			}

			if (dup != ret) {
				if (ret != null) {
					ret.mergeFrom(dup, null);
					cache.put(key, ret);
				}
			}
		} catch (FileNotFoundException e) {
			// An archive or extracted file that cannot be opened prints the trace and yields null.
			e.printStackTrace();
			return null;
		}

		return dup;
	}

	/**
	 * The map type is fixed when the key is first created. Active mode wraps it in a FlushingMap,
	 * full mode in a FileBackedMap. Callers get a read-only view.
	 */
	public Map<CharSequence, DataRecord> getModels(CharSequence marketCode, int key) {
		return getOrCreateMap(marketCode, key, true, true, isActiveMode(marketCode, key), isFullMode(marketCode, key));
	}

	/**
	 * Like getModels, but the caller picks the modes; they only matter when the map does not exist
	 * yet.
	 */
	public Map<CharSequence, DataRecord> getMap(CharSequence marketCode, int key, boolean flushing, boolean fileBacked) {
		return getOrCreateMap(marketCode, key, true, true, flushing, fileBacked);
	}

	/**
	 * Flushing takes precedence: the inner map is wrapped in FlushingMap when flushing is set and
	 * in FileBackedMap only when fileBacked is set alone; an existing map is returned as it is,
	 * whatever flags are passed.
	 */
	protected Map<CharSequence, DataRecord> getOrCreateMap(CharSequence marketCode, final int key, boolean synchronizedAccess, boolean linked, boolean flushing, boolean fileBacked) {
		try {
			this.lock.lock();
			String marketName = marketCode.toString();
			int newKey = marketOffset(marketCode, key);
			Map<CharSequence, DataRecord> map = dataByType.get(newKey);
			if (map == null) {
				if (linked) {
					map = new LinkedHashMap<>();
				} else {
					map = new ConcurrentHashMap<>();
				}

				if (flushing) {
					map = new FlushingMap(map) {
						@Override
						public void onChanged() {
							// On any change the market's client key is extended with this type's
							// code name and then with each name in the sub-list for that extended
							// key; a failing setKey is logged and the loop carries on.
							QuoteClient client = (QuoteClient) getClient(toKey(marketName));
							try {
								client.setKey(client.getKey() + getCodeName(key));
							} catch (Exception e) {
								logger.logError(stackTraceOf(e));
							}
							for (String item : getSubList(client.getKey(), getCodeName(key))) {
								try {
									client.setKey(client.getKey() + item);
								} catch (Exception e) {
									logger.logError(stackTraceOf(e));
								}
							}
						}
					};
				} else {
					if (fileBacked) {
						// The cursor map is of the same kind as the store and is handed to
						// FileBackedMap beside it.
						AbstractMap<CharSequence, DataRecord> cursor = null;
						if (linked) {
							cursor = new LinkedHashMap<>();
						} else {
							cursor = new ConcurrentHashMap<>();
						}
						map = new FileBackedMap(map, cursor);
					}
				}

				dataByType.put(newKey, map);
			}

			// Both public callers pass true, so outside code only gets unmodifiable views; writes
			// go through cacheModel, which reaches the underlying map via dataByType.
			if (synchronizedAccess)
				return Collections.unmodifiableMap(map);
			else
				return map;
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Builds the cache key from the record's valid indexes, falling back to all indexes when there
	 * are none.
	 */
	protected String keyOf(DataRecord record) {
		int[] key = record.getValidIndexes();
		if (key == null || key.length == 0) {
			key = record.getIndexes();
		}

		return buildKey(record, key);
	}

	/**
	 * Values are joined with underscores in index order, so values 700 and HK give "700_HK"; a
	 * null value appears as the text null, and an empty index array gives an empty string.
	 */
	protected String buildKey(ProductInfo record, int[] key) {
		StringBuilder sbKey = new StringBuilder();
		int n = key.length;
		for (int i = 0; i < n; i++) {
			Object value = record.getValue(key[i]);
			sbKey.append(value);

			if (i != n - 1) {
				sbKey.append("_");
			}
		}

		return sbKey.toString();
	}

	/**
	 * Same joining as buildKey for loose values: joinParts(1, "A", 2) gives "1_A_2", and no
	 * arguments give an empty string.
	 */
	protected String joinParts(Object... parts) {
		StringBuilder sbKey = new StringBuilder();
		int n = parts.length;
		for (int i = 0; i < n; i++) {
			sbKey.append(parts[i]);

			if (i != n - 1) {
				sbKey.append("_");
			}
		}
		return sbKey.toString();
	}

	public DataRecord getMarketModel(int marketCode) {
		return markets.get(marketCode);
	}

	public DataRecord getModel(int marketCode) {
		return (DefaultSeries) modelsByMarket.get(marketCode);
	}

	public DataRecord getStatModel(int marketCode) {
		return statModels.get(marketCode);
	}

	public boolean hasAssociation(CharSequence marketCode, CharSequence type) {
		Set<CharSequence> associationTypes = associations.get(marketCode);
		if (associationTypes == null) {
			return false;
		} else {
			return associationTypes.contains(type);
		}
	}

	/**
	 * Finds the parent in the map for key by the text of the model's keyIndex field alone, so it
	 * matches only parents cached under that one-part key, then appends the model to the list in
	 * the parent's listIndex field, creating it with capacity 5 on first use. With no cached
	 * parent it returns false and drops the model, so parents must arrive first. getMap is called
	 * with both modes off, so a map created here is a plain LinkedHashMap.
	 */
	boolean addAssociation(CharSequence marketCode, int key, int keyIndex, int listIndex, DataRecord model, boolean flushing, boolean fileBacked) {
		Map<CharSequence, DataRecord> models = getMap(marketCode, key, false, false);
		ProductInfo parent = (ProductInfo) models.get(buildKey(model, new int[] { keyIndex }));
		if (parent == null) {
			return false;
		}
		@SuppressWarnings("unchecked")
		List<DataRecord> list = (List<DataRecord>) parent.getObject(listIndex);
		if (list == null) {
			list = new ArrayList<>(5);
			parent.setObject(listIndex, list);
		}
		list.add(model);

		return true;
	}

	public void onInit() {
	}

	/**
	 * Runs at the start of applySubscriptions so futures profiles are rebuilt from the records
	 * that follow.
	 */
	public void clearStatics() {
		TradingProfile.clearProfiles();
	}

	/**
	 * Must run before the market's client is added, since attach reads these types when the client
	 * is added; a type registered twice is kept once.
	 */
	public void registerType(CharSequence marketCode, CharSequence type) {
		Set<CharSequence> types = associations.get(marketCode);
		if (types == null) {
			types = new HashSet<>();
			associations.put(marketCode, types);
		}

		types.add(type);
	}

	private class AssociationHandler extends IteratorConsumer<DefaultSeries, Void> {

		private final CharSequence marketCode;

		private final int key;
		private final int keyIndex;
		private final int listIndex;

		public AssociationHandler(CharSequence marketCode, int key, int keyIndex, int listIndex) {
			this.marketCode = marketCode;

			this.key = key;
			this.keyIndex = keyIndex;
			this.listIndex = listIndex;
		}

		@Override
		protected void consume(DefaultSeries item) {
			// Modes are read on every record here, unlike the futuremapping consumer, which reads
			// them once.
			addAssociation(marketCode, key, keyIndex, listIndex, item.duplicate(), isActiveMode(marketCode, key), isFullMode(marketCode, key));
		}

	}

	void updateModel(int commCode, DefaultSeries item) {
		final DefaultSeries model = (DefaultSeries) modelsByMarket.get(commCode);
		if (model == null) {
			logger.logErrorTagged("Error", "Unable to update model: <" + commCode + "> as no cached model found");
			return;
		}

		// The merge changes the cached instance in place, which modelsByKey shares.
		model.mergeFrom(item, null);
	}

	/**
	 * The market a client is added under: the market code without its TABLET/MOBILE suffix, as
	 * marketOffset reads it; an unknown code gives UNDEFINED.
	 */
	public Market toKey(String str) {
		String code = str.toUpperCase();
		for (String suffix : new String[] { "TABLET", "MOBILE" }) {
			if (code.contains(suffix))
				code = code.substring(0, code.indexOf(suffix));
		}
		try {
			// For example "hkmobile" is looked up as HK.
			return Market.valueOf(code);
		} catch (IllegalArgumentException e) {
			return Market.UNDEFINED;
		}
	}

}
