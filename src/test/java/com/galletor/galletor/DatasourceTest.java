/*
 * Checks that text blocks bound to an XML datasource first show the copy cached on disk. They then
 * follow each new version the local server serves, and the cache file is rewritten with it.
 * Element 3 reads column temp of row 1, while element 4 reads the same document by XPath through
 * DataTable and DataCol. A second datasource points at a socket that accepts connections and never
 * answers, so the test also checks that the app keeps connecting to it without holding up the
 * weather updates.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** J10 element values from an XML datasource by column/row and by XPath, reloaded and cached. */
@RunWith(RobolectricTestRunner.class)
public class DatasourceTest {
    /**
     * A fresh folder per test is the server's content root; a file written under it at
     * ds/weather.xml is requested as /ds/weather.xml.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        // Stops the server Host.serve started, so the next test begins with a server of its own.
        Host.server.stop();
    }

    /**
     * Builds a one-day document; weather("9", "Fog") puts temp 9 and sky Fog inside weather/day,
     * the shape both bindings read.
     */
    static String weather(String temp, String sky) {
        return "<weather><day><temp>" + temp + "</temp><sky>" + sky + "</sky></day></weather>";
    }

    @Test
    public void valuesFromTheDatasourceFollowItsChangesAndItsCache() throws Exception {
        File content = folder.getRoot();
        // A second datasource's server accepts and then sends nothing: it holds the queue for its read timeout only.
        java.net.ServerSocket stall = new java.net.ServerSocket(0);
        // Sockets are added by the accept thread and counted by the test thread, hence a
        // thread-safe list; they stay open so the app gets no reply rather than a closed
        // connection.
        java.util.List<java.net.Socket> held = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The loop ends only when stall.close() makes accept throw, and that exception is
        // swallowed.
        new Thread(() -> { try { while (true) held.add(stall.accept()); } catch (java.io.IOException e) { } }).start();
        MasterPageTest.presentation(content, "<DataSource Id=\"5\" Name=\"Weather\" Type=\"XML\" Url=\"http://localhost/ds/weather.xml\" RefreshEvery=\"3\"/>"
                + "<DataSource Id=\"6\" Name=\"Stalled\" Type=\"XML\" Url=\"http://localhost:" + stall.getLocalPort() + "/s.xml\" RefreshEvery=\"3\"/>"
                + "<PageTemplate Name=\"Main\">" + MasterPageTest.text(2, "Title", 1, "") + MasterPageTest.text(5, "S", 4, "DataSrcId=\"6\" DataCol=\"s\" DataRow=\"1\"")
                + MasterPageTest.text(3, "Temp", 2, "DataSrcId=\"5\" DataCol=\"temp\" DataRow=\"1\"")
                + MasterPageTest.text(4, "Sky", 3, "DataSrcId=\"5\" DataTable=\"/weather\" DataCol=\"/day/sky\" DataRow=\"1\"") + "</PageTemplate>");
        // Two pages on template Main, so the bound text blocks keep being shown while the
        // datasource changes.
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx", "<messages>" + PresentationTest.page(1, "Main", 2, "", "One")
                + PresentationTest.page(2, "Main", 2, "", "Two") + "</messages>");
        // The copy saved by an earlier run; the server does not answer the datasource yet.
        File cache = new File(FileManager.getFilePath(), "datasources/5.xml");
        cache.getParentFile().mkdirs();
        // Written before the server starts and with no ds/weather.xml served, so the first values,
        // 9 and Fog, can only come from this file.
        Files.writeString(cache.toPath(), weather("9", "Fog"));
        Host.serve(content);

        MainActivity activity = Host.launch(Host.PARAMS).get();
        View root = activity.findViewById(R.id.MainLayout);
        // The cached values must appear within 30 s although the server has nothing at the
        // datasource's URL yet.
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "9") != null && Host.text(root, "Fog") != null));

        // Once the file is served, a later refresh (RefreshEvery 3) replaces the cached values on
        // screen.
        Host.write(content, "ds/weather.xml", weather("12", "Sunny"));
        assertTrue(Host.runUntil(20000, () -> Host.text(root, "12") != null && Host.text(root, "Sunny") != null));
        Host.write(content, "ds/weather.xml", weather("14", "Rain"));
        assertTrue(Host.runUntil(20000, () -> Host.text(root, "14") != null && Host.text(root, "Rain") != null));
        // The newest download also overwrites the cache file on disk.
        assertTrue(Files.readString(cache.toPath()).contains("Rain"));
        assertTrue(Host.server.requests().stream().anyMatch(r -> r.path().equals("/ds/weather.xml") && r.query().startsWith("timezone=")));
        // More than one accepted connection shows the stalled datasource was asked again rather
        // than waited on once.
        assertTrue(held.size() > 1);
        stall.close();
    }
}
