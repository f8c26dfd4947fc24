/*
 * Drives AudioCacheService through am-style command strings run by the AmRunner host, against an
 * HttpServer on a loopback port that sends each path back as its own body. Each test runs
 * DOWNLOAD, DELETE, SAVE_CACHE or LOAD_CACHE commands, then checks the broadcasts the application
 * recorded and the service's item paths, statuses and files. Broadcasts are filtered by the action
 * name after the AudioCache.broadcast prefix, and extra reads only the latest match, so assertions
 * follow the order the commands ran in. A new server is started before each test and stopped after
 * it.
 */
package com.meldetec.pemanggilwaletmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Download, delete, save, load, binding and stopping through AudioCacheService as the app starts
 * it, with audio from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * SERVICE ends with the action prefix, so a command is built by appending an action name and
     * then option strings; FROM_URI and FILENAME start and end with a space so they join cleanly
     * to the pieces around them.
     */
    private static final String SERVICE = "startservice AudioCacheService -a com.meldetec.pemanggilwaletmp3.AudioCache.action.";
    private static final String FROM_URI = " --es com.meldetec.pemanggilwaletmp3.extra.FROM_URI ";
    private static final String FILENAME = " --es com.meldetec.pemanggilwaletmp3.extra.FILENAME ";
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    private final AmRunner host = new AmRunner();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, and base is read back from the bound address,
        // so no test depends on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // The handler gives three kinds of answer: a path ending in .html gets an HTML body
            // typed text/html, a path starting with /missing gets status 404, and every other path
            // gets status 200, type audio/mpeg and the path plus a space as body, so /a.mp3
            // returns "/a.mp3 ".
            boolean html = path.endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : (path + " ").getBytes();
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // body.length is sent as the fixed content length, so it must match the bytes written
            // next.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private AudioCacheService service()
    {
        // Looks up the running service instance by class name in the host's services map, so it
        // only works after a command has started the service.
        return (AudioCacheService)host.services.get("com.meldetec.pemanggilwaletmp3.AudioCacheService").get();
    }

    private List<Intent> broadcasts(String action)
    {
        List<Intent> result = new ArrayList<Intent>();

        // The shadow application keeps every broadcast since the test began, so counts add up
        // across host.run calls within one test.
        for(Intent intent : shadowOf(host.application).getBroadcastIntents())
        {
            if(intent.getAction().equals("com.meldetec.pemanggilwaletmp3.AudioCache.broadcast." + action))
            {
                result.add(intent);
            }
        }

        return result;
    }

    private String extra(String action, String name)
    {
        List<Intent> intents = broadcasts(action);

        // Reads the newest matching broadcast; if none matched, size() - 1 is -1 and get throws.
        return intents.get(intents.size() - 1).getStringExtra("com.meldetec.pemanggilwaletmp3.extra." + name);
    }

    @Test
    public void downloadFetchesEachUriOnceIntoTheCache() throws Exception
    {
        // Two commands go in one run string, separated by a semicolon.
        host.run(SERVICE + "DOWNLOAD" + FROM_URI + base + "a.mp3;" + SERVICE + "DOWNLOAD" + FROM_URI + base + "b.mp3");

        assertEquals(2, broadcasts("DOWNLOADING").size());
        assertEquals(2, broadcasts("DOWNLOADED").size());
        assertEquals("DOWNLOADED", extra("STATUS_CHANGE", "STATUS"));
        String pathA = service().getItemPath(base + "a.mp3");
        assertTrue(pathA.startsWith(service().getCachePath()) && pathA.endsWith(".mp3"));
        assertArrayEquals("/a.mp3 ".getBytes(), Files.readAllBytes(new File(pathA).toPath()));
        assertArrayEquals("/b.mp3 ".getBytes(), Files.readAllBytes(new File(service().getItemPath(base + "b.mp3")).toPath()));

        // A repeat DOWNLOAD of a cached URI answers ALREADY_IN_CACHE with the same path and the
        // AUTOPLAY flag, and starts no fetch, as the DOWNLOADING count staying at 2 shows.
        host.run(SERVICE + "DOWNLOAD" + FROM_URI + base + "a.mp3 --ez com.meldetec.pemanggilwaletmp3.extra.AUTOPLAY true");

        assertEquals(pathA, extra("ALREADY_IN_CACHE", "TO_PATH"));
        assertTrue(broadcasts("ALREADY_IN_CACHE").get(0).getBooleanExtra("com.meldetec.pemanggilwaletmp3.extra.AUTOPLAY", false));
        assertEquals(2, broadcasts("DOWNLOADING").size());

        // OVERWRITE fetches again into a new file.
        host.run(SERVICE + "DOWNLOAD" + FROM_URI + base + "a.mp3 --ez com.meldetec.pemanggilwaletmp3.extra.OVERWRITE true");

        assertEquals(3, broadcasts("DOWNLOADED").size());
        assertNotEquals(pathA, service().getItemPath(base + "a.mp3"));
    }

    @Test
    public void refusedAnswersGiveErrorAndLeaveNoFile()
    {
        // page.html is refused for its content type and missing.mp3 for its 404 status; the first
        // ERROR's FILE extra carries text/html and the last carries 404.
        host.run(SERVICE + "DOWNLOAD" + FROM_URI + base + "page.html;" + SERVICE + "DOWNLOAD" + FROM_URI + base + "missing.mp3");

        assertEquals(2, broadcasts("ERROR").size());
        assertTrue(broadcasts("ERROR").get(0).getStringExtra("com.meldetec.pemanggilwaletmp3.extra.FILE").contains("text/html"));
        assertTrue(extra("ERROR", "FILE").contains("404"));
        assertEquals(CacheItem.CacheStatus.ERROR, service().getItemStatus(base + "page.html"));
        // The refused item stays in the map with ERROR status and a path, but no file exists at
        // that path.
        assertFalse(new File(service().getItemPath(base + "page.html")).exists());
        assertFalse(service().isCached(base + "missing.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem()
    {
        host.run(SERVICE + "DOWNLOAD" + FROM_URI + base + "a.mp3");
        String path = service().getItemPath(base + "a.mp3");

        host.run(SERVICE + "DELETE" + FROM_URI + base + "a.mp3");

        // DELETED carries the removed path; the item itself stays known, is no longer cached, and
        // its status is READY.
        assertEquals(path, extra("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertTrue(service().hasItem(base + "a.mp3"));
        assertFalse(service().isCached(base + "a.mp3"));
        assertEquals(CacheItem.CacheStatus.READY, service().getItemStatus(base + "a.mp3"));
    }

    @Test
    public void deleteThatFailsReportsThePath()
    {
        host.run(SERVICE + "DOWNLOAD" + FROM_URI + base + "a.mp3");
        File path = new File(service().getItemPath(base + "a.mp3"));
        // A directory that is not empty cannot be deleted as a file.
        assertTrue(path.delete() && new File(path, "inside").mkdirs());

        host.run(SERVICE + "DELETE" + FROM_URI + base + "a.mp3");

        // The error message names the path, the FILE extra names the source URI, and the item
        // still counts as cached because the directory remains at its path.
        assertEquals("Unable to delete file " + path, extra("ERROR", "ERROR_MESSAGE"));
        assertEquals(base + "a.mp3", extra("ERROR", "FILE"));
        assertTrue(service().isCached(base + "a.mp3"));
    }

    @Test
    public void saveThenLoadRestoresTheItemsInAFreshService()
    {
        // stopservice ends this service instance, so the LOAD_CACHE below reaches a fresh one;
        // with no FILENAME the save uses the package name plus _cache.dat.
        host.run(SERVICE + "DOWNLOAD" + FROM_URI + base + "a.mp3;" + SERVICE + "SAVE_CACHE;stopservice AudioCacheService");
        assertEquals("com.meldetec.pemanggilwaletmp3_cache.dat", extra("SAVED", "FILENAME"));

        host.run(SERVICE + "LOAD_CACHE");

        assertEquals("com.meldetec.pemanggilwaletmp3_cache.dat", extra("LOADED", "FILENAME"));
        assertTrue(service().isCached(base + "a.mp3"));
        assertTrue(new File(service().getItemPath(base + "a.mp3")).exists());
        // The loaded map reports its status changes too.
        host.run(SERVICE + "DOWNLOAD" + FROM_URI + base + "a.mp3");
        // After a repeat DOWNLOAD of the loaded item, the last STATUS_CHANGE is READY, not
        // DOWNLOADED.
        assertEquals("READY", extra("STATUS_CHANGE", "STATUS"));
    }

    @Test
    public void loadAskedWhileSavingWaitsForTheSave()
    {
        host.run(SERVICE + "DOWNLOAD" + FROM_URI + base + "a.mp3");
        // Both requests reach the service before the saver runs; the loader is not started yet.
        host.deliver(host.intent((SERVICE + "SAVE_CACHE" + FILENAME + "new.dat").split(" ")));
        host.deliver(host.intent((SERVICE + "LOAD_CACHE" + FILENAME + "new.dat").split(" ")));
        // The save request queued one started service, taken here; the queue is then empty, which
        // shows the load was held back and started nothing of its own.
        Intent saver = shadowOf(host.application).getNextStartedService();
        assertNull(shadowOf(host.application).getNextStartedService());

        // Delivering the saver and looping the main thread lets the save finish; only then does
        // the held load run, broadcasting LOADED for new.dat with no ERROR.
        host.deliver(saver);
        host.loop();

        assertEquals("new.dat", extra("LOADED", "FILENAME"));
        assertTrue(broadcasts("ERROR").isEmpty());
    }

    @Test
    public void loadAndSaveErrorsAreReported()
    {
        // A load from a file that does not exist gives an ERROR whose FILE extra is empty, and no
        // LOADED.
        host.run(SERVICE + "LOAD_CACHE" + FILENAME + "nothing.dat");
        assertEquals("", extra("ERROR", "FILE"));
        assertTrue(broadcasts("LOADED").isEmpty());

        // The saver started directly broadcasts under its own AudioCacheSaver prefix, and its
        // ERROR is the newest broadcast of all.
        host.run("startservice AudioCacheSaver" + FILENAME + "x.dat");
        assertEquals("com.meldetec.pemanggilwaletmp3.AudioCacheSaver.broadcast.ERROR",
                shadowOf(host.application).getBroadcastIntents().get(shadowOf(host.application).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void boundClientReachesTheStoreAndHearsStatusChanges()
    {
        // SAVE_CACHE serves only to start the service so it can be bound.
        host.run(SERVICE + "SAVE_CACHE");
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>)service().onBind(new Intent());
        CacheStore store = binder.getService();
        final List<String> heard = new ArrayList<String>();
        store.setCacheListener(new CacheListener()
        {
            @Override
            public void onItemStatusChanged(String sourceUri, CacheItem.CacheStatus status)
            {
                heard.add(status.name());
            }
        });

        host.run(SERVICE + "DOWNLOAD" + FROM_URI + base + "a.mp3");

        // The listener hears every status change of one fetch in order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", heard.toString());
        assertTrue(store.isCached(base + "a.mp3"));
        assertEquals(new File(store.getItemPath(base + "a.mp3")).getName(), store.getItemFileName(base + "a.mp3"));
        // A URI the store has never seen reports NONE rather than null.
        assertEquals(CacheItem.CacheStatus.NONE, store.getItemStatus(base + "b.mp3"));
    }

    @Test
    public void stoppingALoadedServiceSavesUnderTheLoadedName()
    {
        // The service is loaded from mine.dat before the download, so stopping it saves under
        // mine.dat and not under the default name; the later load from mine.dat then finds the
        // downloaded item.
        host.run(SERVICE + "SAVE_CACHE" + FILENAME + "mine.dat;" + SERVICE + "LOAD_CACHE" + FILENAME + "mine.dat;"
                + SERVICE + "DOWNLOAD" + FROM_URI + base + "a.mp3;stopservice AudioCacheService");

        host.run(SERVICE + "LOAD_CACHE" + FILENAME + "mine.dat");

        assertTrue(service().isCached(base + "a.mp3"));
    }
}
