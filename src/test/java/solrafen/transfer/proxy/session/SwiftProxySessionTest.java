/*
 * Tests SwiftProxySession against a local Swift service: single and multipart uploads, file info,
 * login by credentials carried in the URI query, and what an upload leaves behind when it fails or
 * is interrupted. Each test opens its own container through LocalSwift and checks the stored
 * objects through a direct SwiftSession, which also deletes the container at the end. One test
 * puts an HttpServer relay between the proxy and Swift, so a chosen request can be answered 503
 * and the upload is still expected to succeed.
 */
package solrafen.transfer.proxy.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.clouds.openstack.swift.LocalSwift;
import solrafen.clouds.openstack.swift.SwiftSession;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.TrapTransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SwiftProxySessionTest {

    private static SwiftProxySession open(URI pUri, String pUser, String pKey) throws Exception {
        return new SwiftProxySession(new TrapServices(), new SessionKey(pUri, pUser, pKey), new SessionConfig(2), null);
    }

    /**
     * Each transfer gets a random UUID as its id, so transfers built by different calls never
     * share one.
     */
    private static ConfiguredUpload upload(URI pUri, UploadPolicy pPolicy, long pSize, GatheringUpload pSource) {
        return new ConfiguredUpload(new TrapTransfer(UUID.randomUUID().toString(), pUri, pPolicy, pSize, 4, 4,
                false, false, false, null, null, null), pSource);
    }

    /**
     * Serves the slice from pOffset of length pLength; for "0123456789", offset 5 and length 5
     * give "56789". The int casts hold only while offsets stay below 2 GB.
     */
    private static GatheringUpload bytes(byte[] pData) {
        return (pOffset, pLength) -> new ByteArrayInputStream(pData, (int) pOffset, (int) pLength);
    }

    /**
     * Returns the TrapError of the expected TrapException. fail throws AssertionError, so the
     * return null after it is never reached.
     */
    private static TrapError error(SwiftProxySession pProxy, ConfiguredUpload pUpload) throws Exception {
        try {
            pProxy.upload(pUpload);
        } catch (TrapException e) {
            return e.getError();
        }
        fail("upload did not fail");
        return null;
    }

    @Test
    public void uploadsThroughProxySession() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        SwiftProxySession proxy = open(LocalSwift.uri(c), LocalSwift.USER, LocalSwift.KEY);
        byte[] data = "0123456789".getBytes("UTF-8");
        // A missing object gives null file info, not an exception.
        assertNull(proxy.requestFileInfo(LocalSwift.uri(c + "/one.bin")));
        // With size 5, only the first five of the ten bytes are taken from the source, and file
        // info reports length 5.
        proxy.upload(upload(LocalSwift.uri(c + "/one.bin"), UploadPolicy.SINGLE, 5, bytes(data)));
        assertEquals(5, proxy.requestFileInfo(LocalSwift.uri(c + "/one.bin")).getLength());
        proxy.upload(upload(LocalSwift.uri(c + "/big.bin"), UploadPolicy.MULTIPART, 10, bytes(data)));
        assertEquals(10, proxy.requestFileInfo(LocalSwift.uri(c + "/big.bin")).getLength());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        session.download(LocalSwift.uri(c + "/big.bin"), null, null, out);
        assertArrayEquals(data, out.toByteArray());
        // Once the multipart upload completes, no object with the ".partial" suffix is left beside
        // the target.
        assertNull(session.getObjectProperties(c, "big.bin.partial"));
        proxy.close();
        session.deleteBucket(c, true);
        session.disconnect();
    }

    @Test
    public void aPartPutAnswered503IsRetried() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        AtomicBoolean failed = new AtomicBoolean();
        // Only a PUT whose path ends with block id 2 fails. Because of &&, compareAndSet runs only
        // for such a PUT, and it turns true once, so exactly one 503 is sent and the retry is
        // forwarded.
        HttpServer relay = relay(x -> "PUT".equals(x.getRequestMethod())
                && x.getRequestURI().getPath().endsWith(SwiftSession.generateBlockId(2)) && failed.compareAndSet(false, true));
        // The proxy connects to the relay's port rather than to Swift's; LocalSwift.OPTIONS goes
        // along as the query.
        URI uri = URI.create("swift://127.0.0.1:" + relay.getAddress().getPort() + "/" + c + "?" + LocalSwift.OPTIONS);
        SwiftProxySession proxy = open(uri, LocalSwift.USER, LocalSwift.KEY);
        byte[] data = "0123456789".getBytes("UTF-8");
        try {
            proxy.upload(upload(URI.create(uri.toString().replace(c, c + "/big.bin")), UploadPolicy.MULTIPART, 10,
                    bytes(data)));
        } finally {
            // The relay is stopped in finally, so its port is freed even when the upload throws.
            relay.stop(0);
        }
        assertTrue(failed.get());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        session.download(LocalSwift.uri(c + "/big.bin"), null, null, out);
        assertArrayEquals(data, out.toByteArray());
        proxy.close();
        session.deleteBucket(c, true);
        session.disconnect();
    }

    /**
     * A relay to the local Swift on a free port (its storage URL pointed at the relay) that answers
     * 503 itself where pFail says so.
     */
    private static HttpServer relay(Predicate<HttpExchange> pFail) throws IOException {
        HttpServer result = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        result.createContext("/", x -> {
            // The request body is read before anything else, so it is consumed even when a 503 is
            // sent without forwarding.
            byte[] body = x.getRequestBody().readAllBytes();
            if (pFail.test(x)) {
                x.sendResponseHeaders(503, -1);
                x.close();
                return;
            }
            HttpURLConnection to = (HttpURLConnection) new URL("http://127.0.0.1:8080" + x.getRequestURI()).openConnection();
            to.setRequestMethod(x.getRequestMethod());
            // Only the first value of each request header is copied.
            x.getRequestHeaders().forEach((k, v) -> to.setRequestProperty(k, v.get(0)));
            if ("PUT".equals(x.getRequestMethod()) || "POST".equals(x.getRequestMethod())) {
                to.setDoOutput(true);
                to.getOutputStream().write(body);
            }
            int status = to.getResponseCode();
            to.getHeaderFields().forEach((k, v) -> {
                if (k != null && !k.equalsIgnoreCase("Transfer-Encoding") && !k.equalsIgnoreCase("Content-Length")) {
                    x.getResponseHeaders().add(k, v.get(0).replace(":8080/", ":" + result.getAddress().getPort() + "/"));
                }
            });
            // Status 400 and above is read from the error stream. That stream may be null, which
            // the next line turns into an empty body.
            InputStream in = status < 400 ? to.getInputStream() : to.getErrorStream();
            byte[] answer = in == null ? new byte[0] : in.readAllBytes();
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
            x.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        result.start();
        return result;
    }

    @Test
    public void sessionsForAccessUriKeys() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        String creds = "credentials.username=test:tester&credentials.api_key=testing"
                + "&credentials.authentication_endpoint=http://127.0.0.1:8080/auth/v1.0";
        // Both schemes carry user, key and auth endpoint in the query, and open gets null user and
        // key. The ibm-swift form also sets credentials.type=v1.
        for (String uri : new String[] {"ibm-swift://" + c + "/a?credentials.type=v1&" + creds,
                "softlayer-swift://" + c + "/a?" + creds}) {
            SwiftProxySession proxy = open(URI.create(uri), null, null);
            assertNull(proxy.requestFileInfo(LocalSwift.uri(c + "/a")));
            proxy.close();
        }
        try {
            // A username without an api key makes the constructor fail with SESSION_INIT_FAILURE
            // before any request.
            open(URI.create("softlayer-swift://" + c + "/a?credentials.username=test:tester"), null, null);
            fail("session without key");
        } catch (TrapException e) {
            assertEquals(TrapError.SESSION_INIT_FAILURE, e.getError());
        }
        try {
            // A wrong key fails at construction with INVALID_LOGIN_PASSWORD.
            open(LocalSwift.uri(c), LocalSwift.USER, "wrong");
            fail("session with wrong key");
        } catch (TrapException e) {
            assertEquals(TrapError.INVALID_LOGIN_PASSWORD, e.getError());
        }
        session.deleteBucket(c, true);
        session.disconnect();
    }

    @Test
    public void unfinishedMultipartObjectFailsFileInfo() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        // The object is stored with the metadata entry below, and requestFileInfo is expected to
        // reject it with GET_FILE_INFO_FAILED.
        session.upload(new ByteArrayInputStream(new byte[5]), LocalSwift.uri(c + "/a.bin"), 5, null,
                Collections.<String, Object>singletonMap("solrafen.swiftsession.multipart-lcb", "8"));
        SwiftProxySession proxy = open(LocalSwift.uri(c), LocalSwift.USER, LocalSwift.KEY);
        try {
            proxy.requestFileInfo(LocalSwift.uri(c + "/a.bin"));
            fail("file info of an unfinished object");
        } catch (TrapException e) {
            assertEquals(TrapError.GET_FILE_INFO_FAILED, e.getError());
        }
        proxy.close();
        session.deleteBucket(c, true);
        session.disconnect();
    }

    @Test
    public void failedMultipartUploadAborted() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        SwiftProxySession proxy = open(LocalSwift.uri(c), LocalSwift.USER, LocalSwift.KEY);
        IOException failure = new IOException("source gone");
        try {
            // The first read, at offset 0, succeeds. Any later read throws, and assertSame checks
            // that this same IOException reaches the caller unwrapped.
            proxy.upload(upload(LocalSwift.uri(c + "/big.bin"), UploadPolicy.MULTIPART, 8, (pOffset, pLength) -> {
                if (pOffset > 0) {
                    throw failure;
                }
                return new ByteArrayInputStream(new byte[(int) pLength]);
            }));
            fail("upload did not fail");
        } catch (IOException e) {
            assertSame(failure, e);
        }
        // After the failed multipart upload, no ".partial" object remains.
        assertNull(session.getObjectProperties(c, "big.bin.partial"));
        // The "-none" container is never created, so the upload fails with TRANSFER_ERROR.
        assertEquals(TrapError.TRANSFER_ERROR, error(proxy, upload(LocalSwift.uri(c + "-none/a.bin"),
                UploadPolicy.SINGLE, 2, bytes(new byte[2]))));
        // The constructor succeeds with these credentials. The INVALID_LOGIN_PASSWORD error comes
        // from the upload into this container.
        SwiftProxySession other = open(LocalSwift.uri(c), "test:tester3", "testing3");
        assertEquals(TrapError.INVALID_LOGIN_PASSWORD, error(other, upload(LocalSwift.uri(c + "/a.bin"),
                UploadPolicy.SINGLE, 2, bytes(new byte[2]))));
        other.close();
        proxy.close();
        session.deleteBucket(c, true);
        session.disconnect();
    }

    @Test
    public void interruptCancelsUploadKeepingPartial() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        SwiftProxySession proxy = open(LocalSwift.uri(c), LocalSwift.USER, LocalSwift.KEY);
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // An array lets the worker thread hand its exception back to the test thread.
        Exception[] thrown = new Exception[1];
        Thread uploader = new Thread(() -> {
            try {
                proxy.upload(upload(LocalSwift.uri(c + "/big.bin"), UploadPolicy.MULTIPART, 4, (pOffset, pLength) -> {
                    reading.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        // ends below
                    }
                    throw new IOException("released");
                }));
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        uploader.start();
        // Waits until the source is blocked in release.await, so the interrupt below reaches it
        // there.
        reading.await();
        // The await throws InterruptedException and the source then throws an IOException. The
        // test still expects upload to end with an InterruptedException.
        uploader.interrupt();
        // The join is bounded at 10 seconds. release is counted down only after it, so a thread
        // that ignored the interrupt cannot stay blocked.
        uploader.join(10000);
        release.countDown();
        assertTrue(thrown[0] instanceof InterruptedException);
        // Unlike the failure in failedMultipartUploadAborted, an interrupt leaves the ".partial"
        // object in place.
        assertNotNull(session.getObjectProperties(c, "big.bin.partial"));
        proxy.close();
        session.deleteBucket(c, true);
        session.disconnect();
    }
}
