/*
 * Integration tests of SwiftSession against the local Swift, plus a JDK HttpServer fake for
 * answers the local server does not give, such as short ranged reads and chosen error statuses.
 * They cover URI configuration and login failures, container checking modes, paged listings with
 * metadata, file info, uploads with metadata or an unknown size, ranged downloads including reads
 * past the end, resumed short reads, transaction log lines, and retries with their error mapping.
 * The helpers at the end build option-only URIs, read object "o", pick method and status out of
 * log lines, and start and connect to the fake server.
 */
package solrafen.clouds.openstack.swift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.clouds.openstack.swift.tx.SwiftTxLogger;
import solrafen.frameworks.io.FileInfo;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import com.rackspacecloud.client.cloudfiles.FilesContainer;
import com.rackspacecloud.client.cloudfiles.FilesContainerNotEmptyException;
import com.rackspacecloud.client.cloudfiles.FilesException;
import com.rackspacecloud.client.cloudfiles.FilesNotFoundException;
import com.rackspacecloud.client.cloudfiles.FilesObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

public class SwiftSessionTest {

    /**
     * 11 bytes; offset 6 reads "swift", and offset 2 with length 3 reads "llo".
     */
    private static final byte[] DATA = "hello swift".getBytes(StandardCharsets.UTF_8);

    @Test
    public void uploadAndReadBackThroughUriSession() throws Exception {
        String container = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(container);
        byte[] data = "hello swift".getBytes(StandardCharsets.UTF_8);
        // The URI overloads take container and key from the URI path.
        session.upload(new ByteArrayInputStream(data), LocalSwift.uri(container + "/dir/a.txt"), data.length, null, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        session.download(LocalSwift.uri(container + "/dir/a.txt"), null, null, out);
        assertArrayEquals(data, out.toByteArray());
        assertEquals(data.length, session.getObjectProperties(container, "dir/a.txt").getSize());
        session.deleteBucket(container, true);
        session.disconnect();
    }

    @Test
    public void uriConfiguresTheSessionAndAWrongKeyIsAnInvalidLogin() throws Exception {
        // Host and port come from the URI, and login happens only on connect().
        SwiftSession session = SwiftSessionFactory.createSession(LocalSwift.USER, LocalSwift.KEY, LocalSwift.uri(""));
        assertEquals("127.0.0.1", session.getServiceConfig().getSwiftEndpoint());
        assertEquals(8080, session.getServiceConfig().getSwiftEndPointHttpPort());
        session.connect();
        assertTrue(session.isConnected());
        session.disconnect();
        try {
            // A wrong key is accepted on creation and fails on connect with
            // INVALID_LOGIN_PASSWORD.
            SwiftSessionFactory.createSession(LocalSwift.USER, "wrong", LocalSwift.uri("")).connect();
            fail();
        } catch (InvalidRequestException e) {
            assertEquals(TrapError.INVALID_LOGIN_PASSWORD, e.getError());
        }
        // With https-only in the query, the URI's port is the https one.
        SwiftServiceConfig cfg = SwiftSessionFactory.createSession("u", "k",
                URI.create("swift://h:8443/c?solrafen.swift.https-only=true")).getServiceConfig();
        // With https-only, the URI's port 8443 becomes the https port and the http port stays at
        // 80.
        assertEquals(8443, cfg.getSwiftEndPointHttpsPort());
        assertEquals(80, cfg.getSwiftEndPointHttpPort());
    }

    @Test
    public void containersAreEnsuredByTheCheckStatusListedAndDeleted() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        String[] others = {c + "-2", c + "-3"};
        session.ensureBucket(others[0]); // NONE: no check, no creation
        assertFalse(session.bucketExists(others[0]));
        // options() builds a URI that only carries settings, which lets the live session switch
        // bucket checking modes.
        session.configureFromUri(options("solrafen.swiftsession.check-bucket-status=STATUS"));
        session.ensureBucket(c); // exists: creating it again would fail
        // In STATUS mode, the missing container is created.
        session.ensureBucket(others[0]);
        session.configureFromUri(options("solrafen.swiftsession.check-bucket-status=LIST"));
        session.ensureBucket(c);
        // LIST mode also creates the missing container.
        session.ensureBucket(others[1]);
        List<String> names = new ArrayList<String>();
        for (FilesContainer fc : session.listBuckets()) {
            names.add(fc.getName());
        }
        assertTrue(names.containsAll(Arrays.asList(c, others[0], others[1])));
        session.upload(c, "k", new ByteArrayInputStream(DATA), DATA.length, null, null);
        try {
            session.deleteBucket(c, false);
            fail();
        } catch (FilesContainerNotEmptyException expected) {
        }
        for (String name : new String[] {c, others[0], others[1]}) {
            session.deleteBucket(name, true);
            assertFalse(session.bucketExists(name));
        }
        session.disconnect();
    }

    @Test
    public void listingPagesADirectoryWithMetadata() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        // An empty container yields an empty page, not null.
        assertEquals(0, session.listBucket(c, null, false, false, null, 2, true).getObjects().length);
        for (String key : new String[] {"d/1", "d/2", "d/sub/x", "e"}) {
            session.upload(c, key, new ByteArrayInputStream(DATA), DATA.length, null,
                    Collections.<String, Object>singletonMap("k", "v"));
        }
        assertEquals(Arrays.asList("d/1", "d/2", "d/sub/x"), names(session.listObjects(c, "d/")));
        // A page limit of 2 returns d/1 and d/2; the prior last key passed back fetches the next
        // page.
        SwiftSession.SwiftBrowseResult page = session.listDirectory(c, "d", true, false, null, 2, false);
        assertEquals(Arrays.asList("d/1", "d/2"), names(page.getObjects()));
        assertEquals("v", page.getObjects()[1].getMetaData().get("k"));
        page = session.listDirectory(c, "d", false, false, page.getPriorLastKey(), 2, false);
        // The nested object appears once, as the directory entry "d/sub/", and a null prior last
        // key marks the last page.
        assertEquals(Arrays.asList("d/sub/"), names(page.getObjects()));
        assertNull(page.getPriorLastKey());
        // A prefix with objects under it counts as a directory; a plain object and a missing
        // container do not.
        assertTrue(session.directoryExists(c, "d/sub"));
        assertFalse(session.directoryExists(c, "e"));
        assertFalse(session.directoryExists(c + "-none", null));
        session.deleteBucket(c, true);
        session.disconnect();
    }

    @Test
    public void fileInfoOfAnObjectAndOfADirectoryObject() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        Map<String, Object> meta = new HashMap<String, Object>();
        // The "mtime" metadata becomes the stat modification time, while getLastModified comes
        // from the server and must be within 10 minutes (600000 ms) of now.
        meta.put("mtime", "1000000");
        meta.put("k", "v");
        session.upload(c, "f", new ByteArrayInputStream(DATA), DATA.length, null, meta);
        // A directory marker is a zero-length upload with a null stream and the
        // "application/directory" content type; it is looked up with a trailing slash.
        session.upload(c, "d", null, 0, null,
                Collections.<String, Object>singletonMap("Content-Type", "application/directory"));
        FileInfo info = session.getFileInfo(LocalSwift.uri(c + "/f"));
        assertEquals(DATA.length, info.getLength());
        assertTrue(Math.abs(System.currentTimeMillis() - info.getLastModified()) < 600000);
        assertEquals(1000000L, info.getStatTimes().getModificationTime());
        assertFalse(info.isDirectory());
        assertTrue(session.getFileInfo(LocalSwift.uri(c + "/d/")).isDirectory());
        // A missing object gives null, not an exception.
        assertNull(session.getFileInfo(LocalSwift.uri(c + "/none")));
        // The size cross-check takes the size from a listing and keeps the HEAD's metadata.
        session.configureFromUri(options("solrafen.swiftsession.browse.fix.bug.swift-metadata-size=true"));
        FilesObject fo = session.getObjectProperties(c, "f");
        assertEquals(DATA.length, fo.getSize());
        assertEquals("v", fo.getMetaData().get("k"));
        session.deleteBucket(c, true);
        session.disconnect();
    }

    @Test
    public void uploadStoresMetadataAndContentTypeAndTakesAnUnknownSize() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        session.upload(c, "a.txt", new ByteArrayInputStream(DATA), DATA.length, null,
                Collections.<String, Object>singletonMap("k", "v"));
        FilesObject a = session.getObjectProperties(c, "a.txt");
        // With no content type given, ".txt" yields "text/plain"; a "Content-Type" entry in the
        // metadata overrides it.
        assertEquals("text/plain", a.getMimeType());
        assertEquals("v", a.getMetaData().get("k"));
        session.upload(c, "b.txt", new ByteArrayInputStream(DATA), DATA.length, null,
                Collections.<String, Object>singletonMap("Content-Type", "application/x-test"));
        assertEquals("application/x-test", session.getObjectProperties(c, "b.txt").getMimeType());
        byte[] big = new byte[100000];
        // A size of -1 means unknown, and the returned object reports the real 100000 bytes.
        assertEquals(big.length, session.upload(c, "u", new ByteArrayInputStream(big), -1, null, null).getSize());
        assertEquals(big.length, session.getObjectProperties(c, "u").getSize());
        session.deleteBucket(c, true);
        session.disconnect();
    }

    @Test
    public void downloadFromAnOffsetARangeAndPastTheEnd() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        try {
            read(session, c, null, null); // no object yet, no offset: the 404 as it came
            fail();
        } catch (FilesNotFoundException expected) {
        }
        session.upload(c, "o", new ByteArrayInputStream(DATA), DATA.length, null, null);
        assertEquals("swift", read(session, c, 6L, null));
        assertEquals("llo", read(session, c, 2L, 3L));
        // Offset 100 is past the 11-byte object.
        assertEquals("", read(session, c, 100L, 5L)); // 416: taken as a full read of nothing
        session.upload(c, "o", new ByteArrayInputStream(new byte[0]), 0, null, null);
        assertEquals("", read(session, c, null, 5L)); // empty, no offset: 416 too
        session.deleteBucket(c, true);
        session.disconnect();
    }

    @Test
    public void aShortReadIsResumedWhereItStopped() throws Exception {
        // The fake answers each Range with at most 4 bytes, so the client re-requests from where
        // it stopped: 0-9 returns 0-3, 4-9 returns 4-7, and 8-9 returns the rest.
        final byte[] data = "0123456789".getBytes(StandardCharsets.UTF_8);
        final List<String> ranges = new ArrayList<String>();
        HttpServer server = fake(x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Position 6 is just past "bytes=", so the number up to '-' is the start offset.
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            int to = Math.min(from + 4, data.length); // at most 4 bytes an answer
            // The Content-Range header reports the shortened span and the full length of 10.
            x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + data.length);
            reply(x, 206, Arrays.copyOfRange(data, from, to));
        });
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            connect(server, "").download("c", "o", 0L, 10L, out);
            assertArrayEquals(data, out.toByteArray());
            assertEquals(Arrays.asList("bytes=0-9", "bytes=4-9", "bytes=8-9"), ranges);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aTransactionLogLineIsWrittenPerExchangeWhileTheRecorderIsOn() throws Exception {
        // A logback ListAppender on SwiftTxLogger's logger collects every transaction line; it is
        // detached in the finally block.
        ListAppender<ILoggingEvent> lines = new ListAppender<ILoggingEvent>();
        lines.start();
        Logger txLog = (Logger) LoggerFactory.getLogger(SwiftTxLogger.class);
        txLog.addAppender(lines);
        try {
            String c = LocalSwift.newContainer();
            SwiftSession session = LocalSwift.connect(c);
            session.upload(c, "o", new ByteArrayInputStream(DATA), DATA.length, null, null);
            session.getObjectProperties(c, "o");
            read(session, c, null, null);
            // login, server settings, container, then the three calls above
            assertEquals(Arrays.asList("GET 200", "GET 200", "PUT 201", "PUT 201", "HEAD 200", "GET 200"),
                    exchanges(lines));
            session.deleteBucket(c, true);
            session.disconnect();
            lines.list.clear();
            SwiftSession off = SwiftSessionFactory.createSession(LocalSwift.USER, LocalSwift.KEY,
                    URI.create(LocalSwift.uri("") + "&solrafen.session.txrecorder.enabled=false"));
            off.connect();
            off.listBuckets();
            assertTrue(off.disconnect());
            assertEquals(0, lines.list.size());
        } finally {
            txLog.detachAppender(lines);
        }
    }

    @Test
    public void recoverableStatusesAreRetriedUpToTheJobRetryCountAndMapToTrapErrors() throws Exception {
        // Each request takes the next queued status; when the queue is empty the answer is 200
        // with "[]", an empty listing.
        final Deque<Integer> statuses = new ConcurrentLinkedDeque<Integer>();
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = fake(x -> {
            requests.incrementAndGet();
            Integer status = statuses.poll();
            reply(x, status == null ? 200 : status, "[]".getBytes(StandardCharsets.UTF_8));
        });
        try {
            // With 3 retries, 503, 500 and 408 are retried and the fourth request succeeds, so 4
            // requests are made.
            SwiftSession session = connect(server, "&solrafen.swiftsession.job.max-retry-count=3");
            statuses.addAll(Arrays.asList(503, 500, 408));
            assertEquals(0, session.listObjects("c", null).length);
            assertEquals(4, requests.getAndSet(0));
            // The first call spends 1 + 3 requests on 503s and fails with 503; the second gets
            // 400, which is not retried, for 5 requests in all.
            statuses.addAll(Arrays.asList(503, 503, 503, 503, 400));
            for (int status : new int[] {503, 400}) {
                try {
                    session.listObjects("c", null);
                    fail();
                } catch (FilesException e) {
                    assertEquals(status, e.getHttpStatusCode());
                }
            }
            assertEquals(5, requests.get());
            // Each createBucket fails with its queued status; only the first four codes, 500, 503,
            // 408 and 301, count as recoverable.
            int[] codes = {500, 503, 408, 301, 400, 404, 409, 403};
            for (int i = 0; i < codes.length; i++) {
                statuses.add(codes[i]);
                try {
                    session.createBucket("c", null, null, null);
                    fail();
                } catch (FilesException e) {
                    assertEquals(codes[i], e.getHttpStatusCode());
                    assertEquals(String.valueOf(codes[i]), i < 4, SwiftErrors.isRecoverable(e));
                    // Only 403 maps to INVALID_LOGIN_PASSWORD; every other code maps to
                    // TRANSFER_ERROR.
                    assertEquals(codes[i] == 403 ? TrapError.INVALID_LOGIN_PASSWORD : TrapError.TRANSFER_ERROR,
                            ((TrapException) SwiftErrors.TRANSLATOR.translate(e)).getError());
                }
            }
            IllegalStateException other = new IllegalStateException();
            // An exception that is not a FilesException comes back as the same instance.
            assertTrue(other == SwiftErrors.translateToTrap(other));
        } finally {
            server.stop(0);
        }
    }

    private static URI options(String pOptions) {
        // Only the query matters here, read by configureFromUri.
        return URI.create("swift://127.0.0.1:8080/?" + pOptions);
    }

    private static List<String> names(FilesObject[] pObjects) {
        List<String> result = new ArrayList<String>();
        for (FilesObject fo : pObjects) {
            result.add(fo.getName());
        }
        return result;
    }

    /**
     * Always reads key "o" and decodes the bytes as UTF-8.
     */
    private static String read(SwiftSession pSession, String pContainer, Long pOffset, Long pLength)
            throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pSession.download(pContainer, "o", pOffset, pLength, out);
        return out.toString("UTF-8");
    }

    /** "METHOD status" of each transaction line, the header left out. */
    private static List<String> exchanges(ListAppender<ILoggingEvent> pLines) {
        List<String> result = new ArrayList<String>();
        for (ILoggingEvent e : pLines.list) {
            // Columns are split on a tab followed by a space; lines starting with "#" are headers,
            // and the second and third columns hold the method and the status.
            String[] columns = e.getFormattedMessage().split("\t ");
            if (!columns[0].startsWith("#")) {
                result.add(columns[1] + " " + columns[2]);
            }
        }
        return result;
    }

    /**
     * A fake Swift on a free port, for answers the local one never gives: it logs anyone in, has
     * no /info (so the client's defaults), and pHandler answers the storage requests.
     */
    private static HttpServer fake(HttpHandler pHandler) throws IOException {
        // Port 0 picks a free port, read back afterwards for the storage URL.
        final HttpServer result = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        result.createContext("/auth", x -> {
            // The login answer sends the client's storage requests to the same server, under
            // "/v1", where pHandler answers them.
            x.getResponseHeaders().add("X-Storage-Url",
                    "http://127.0.0.1:" + result.getAddress().getPort() + "/v1/AUTH_f");
            x.getResponseHeaders().add("X-Auth-Token", "t");
            reply(x, 200, new byte[0]);
        });
        // A 404 on "/info" leaves the client with its default server settings.
        result.createContext("/info", x -> reply(x, 404, new byte[0]));
        result.createContext("/v1", pHandler);
        result.start();
        return result;
    }

    private static SwiftSession connect(HttpServer pServer, String pOptions) throws Exception {
        SwiftSession result = SwiftSessionFactory.createSession("u", "k", URI.create("swift://127.0.0.1:"
                + pServer.getAddress().getPort() + "/?solrafen.swift.endpoint.auth-path=/auth" + pOptions));
        result.connect();
        return result;
    }

    private static void reply(HttpExchange pExchange, int pStatus, byte[] pBody) throws IOException {
        // For the JDK server, -1 means no body, while 0 would mean a chunked body of unknown
        // length, so an empty reply must send -1.
        pExchange.sendResponseHeaders(pStatus, pBody.length == 0 ? -1 : pBody.length);
        pExchange.getResponseBody().write(pBody);
        pExchange.close();
    }
}
