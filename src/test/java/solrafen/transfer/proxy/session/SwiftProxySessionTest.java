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
import java.net.URI;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class SwiftProxySessionTest {

    private static SwiftProxySession open(URI pUri, String pUser, String pKey) throws Exception {
        return new SwiftProxySession(new TrapServices(), new SessionKey(pUri, pUser, pKey), new SessionConfig(2), null);
    }

    private static ConfiguredUpload upload(URI pUri, UploadPolicy pPolicy, long pSize, GatheringUpload pSource) {
        return new ConfiguredUpload(new TrapTransfer(UUID.randomUUID().toString(), pUri, pPolicy, pSize, 4, 4,
                false, false, false, null, null, null), pSource);
    }

    private static GatheringUpload bytes(byte[] pData) {
        return (pOffset, pLength) -> new ByteArrayInputStream(pData, (int) pOffset, (int) pLength);
    }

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
        assertNull(proxy.requestFileInfo(LocalSwift.uri(c + "/one.bin")));
        proxy.upload(upload(LocalSwift.uri(c + "/one.bin"), UploadPolicy.SINGLE, 5, bytes(data)));
        assertEquals(5, proxy.requestFileInfo(LocalSwift.uri(c + "/one.bin")).getLength());
        proxy.upload(upload(LocalSwift.uri(c + "/big.bin"), UploadPolicy.MULTIPART, 10, bytes(data)));
        assertEquals(10, proxy.requestFileInfo(LocalSwift.uri(c + "/big.bin")).getLength());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        session.download(LocalSwift.uri(c + "/big.bin"), null, null, out);
        assertArrayEquals(data, out.toByteArray());
        assertNull(session.getObjectProperties(c, "big.bin.partial"));
        proxy.close();
        session.deleteBucket(c, true);
        session.disconnect();
    }

    @Test
    public void sessionsForAccessUriKeys() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        String creds = "credentials.username=test:tester&credentials.api_key=testing"
                + "&credentials.authentication_endpoint=http://127.0.0.1:8080/auth/v1.0";
        for (String uri : new String[] {"ibm-swift://" + c + "/a?credentials.type=v1&" + creds,
                "softlayer-swift://" + c + "/a?" + creds}) {
            SwiftProxySession proxy = open(URI.create(uri), null, null);
            assertNull(proxy.requestFileInfo(LocalSwift.uri(c + "/a")));
            proxy.close();
        }
        try {
            open(URI.create("softlayer-swift://" + c + "/a?credentials.username=test:tester"), null, null);
            fail("session without key");
        } catch (TrapException e) {
            assertEquals(TrapError.SESSION_INIT_FAILURE, e.getError());
        }
        try {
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
        assertNull(session.getObjectProperties(c, "big.bin.partial"));
        assertEquals(TrapError.TRANSFER_ERROR, error(proxy, upload(LocalSwift.uri(c + "-none/a.bin"),
                UploadPolicy.SINGLE, 2, bytes(new byte[2]))));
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
        reading.await();
        uploader.interrupt();
        uploader.join(10000);
        release.countDown();
        assertTrue(thrown[0] instanceof InterruptedException);
        assertNotNull(session.getObjectProperties(c, "big.bin.partial"));
        proxy.close();
        session.deleteBucket(c, true);
        session.disconnect();
    }
}
