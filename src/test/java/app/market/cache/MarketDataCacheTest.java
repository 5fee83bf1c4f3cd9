/*
 * Builds a one-entry zip in a temp directory and registers a proxy client for market HK whose file
 * name is quotes. It then caches a proxy record three times. The test passes when no open file
 * descriptor of the process points at the archive afterwards. openHandles reads /proc/self/fd, so
 * the test needs a system that provides it.
 */
package app.market.cache;

import static org.junit.Assert.assertEquals;

import app.model3.DataRecord;
import client.SubscriptionClient;
import model.PacketRecord;
import stream.QuoteClient;

import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The per-type maps: a file-backed type's records are read from the market's archive. */
public class MarketDataCacheTest {

    /** An interface whose calls answer from answers by method name (null when not named). */
    private static Object stand(Map<String, Object> answers, Class<?>... types) {
        // duplicate returns the proxy itself. Any other method returns its mapped value or null,
        // so a method with a primitive return type that is missing from the map throws
        // NullPointerException when null is unboxed.
        return Proxy.newProxyInstance(MarketDataCacheTest.class.getClassLoader(), types,
                (proxy, method, args) -> method.getName().equals("duplicate") ? proxy : answers.get(method.getName()));
    }

    /** How many of this process's open files are the given file (Linux's /proc/self/fd). */
    private static long openHandles(Path file) throws IOException {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // Each fd entry is a symlink to the opened path. A link that closes or cannot
                    // be read between listing and reading counts as no match.
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void cachingARecordOfAFileBackedTypeClosesTheArchive() throws Exception {
        // toRealPath resolves symlinks in the temp path, so it can compare equal to the resolved
        // targets read from /proc/self/fd.
        Path dir = Files.createTempDirectory("cache").toRealPath();
        // On Linux the backslash is an ordinary character in a name. This path is therefore a
        // single file in dir whose name joins the account name acct and the client's file name
        // quotes.
        Path archive = dir.resolve("acct\\quotes.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("HK"));
            zip.write(new byte[16]);
        }
        MarketDataCache cache = new MarketDataCache();
        cache.setAccount(dir.resolve("acct").toString());
        cache.addClient(cache.toKey("HK"), (SubscriptionClient) stand(Map.of("getFileName", "quotes"),
                QuoteClient.class, SubscriptionClient.class));
        cache.getMap("HK", 0, false, true);
        DataRecord record = (DataRecord) stand(Map.of("getDataType", 0, "getOffset", 0, "getValidIndexes", new int[] {1}, "getValue", "700", "getId", 1,
                "getHeader", stand(Map.of("getSize", 0), PacketRecord.Header.class)), PacketRecord.class);

        for (int i = 0; i < 3; i++) {
            // Caching three times means any call that left the archive open would leave a
            // descriptor for openHandles to count.
            cache.cacheModel("HK", record, true);
        }
        assertEquals(0, openHandles(archive));
    }
}
