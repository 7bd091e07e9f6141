/*
 * Exercises the browse session of a Swift session against the local Swift server: listing, copy,
 * move, remove, mkdir, disk usage and MD5 sums, and how failures come out as BrowseException
 * codes. Each test makes its own container through LocalSwift and fills it through the session's
 * own upload. It then browses through the browse session the Swift session creates, and finally
 * deletes the container and disconnects. The helpers put, names and code turn uploads, listings
 * and thrown exceptions into short values the assertions compare.
 */
package solrafen.clouds.openstack.swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.clouds.openstack.swift.model.SwiftPartialFile;
import solrafen.clouds.openstack.swift.model.SwiftUploadTransfer;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.BrowseSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpException;
import org.junit.Test;

public class SwiftBrowseSessionTest {

    /**
     * Uploads the UTF-8 bytes of the text to the path and returns them, so a test can check sizes
     * or digests; "hello" gives 5 bytes.
     */
    private static byte[] put(SwiftSession pSession, String pPath, String pText) throws Exception {
        byte[] data = pText.getBytes(StandardCharsets.UTF_8);
        pSession.upload(new ByteArrayInputStream(data), LocalSwift.uri(pPath), data.length, null, null);
        return data;
    }

    /**
     * Renders a listing as one string in listing order: a directory as "name/", a file as
     * "name:size", each followed by a space, with the last space trimmed; a 5-byte b.txt and a
     * directory e give "b.txt:5 e/".
     */
    private static String names(List<BrowseSession.Entry> pEntries) {
        StringBuilder result = new StringBuilder();
        for (BrowseSession.Entry e : pEntries) {
            result.append(e.getName()).append(e.isDirectory() ? "/ " : ":" + e.getSize() + " ");
        }
        return result.toString().trim();
    }

    /** The code of the BrowseException the call throws. */
    private static BrowseErrCode code(Callable<?> pCall) throws Exception {
        // Only a BrowseException yields a code; any other exception passes through and fails the
        // test with its own error, and a call that throws nothing fails below.
        try {
            pCall.call();
        } catch (BrowseException e) {
            return e.getBrowseErrCode();
        }
        fail("no BrowseException");
        // Not reached, since fail throws; the return is there only because the method must return
        // a value.
        return null;
    }

    @Test
    public void browseFilesAndDirectories() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        BrowseSession browse = session.createBrowseSession();
        put(session, c + "/a.txt", "hello");
        // Copy and move are offered for files only, and mkdir is listed because this session does
        // not switch it off.
        assertEquals("as_ls:as_rm:as_mv(file):as_cp(file):as_du:as_mkdir", browse.remoteInfo(LocalSwift.uri(c)));
        // The true flag creates the missing parent d along with e, as the later listing of d
        // shows.
        assertTrue(browse.remoteMkdir(LocalSwift.uri(c + "/d/e"), true, null));
        // Copying into the directory e keeps the name, giving d/e/a.txt.
        browse.remoteCp(LocalSwift.uri(c + "/a.txt"), LocalSwift.uri(c + "/d/e"));
        browse.remoteMv(LocalSwift.uri(c + "/a.txt"), LocalSwift.uri(c + "/d/b.txt"));
        // After the move, d holds the moved 5-byte b.txt and the directory e, and the container
        // root holds only d.
        assertEquals("b.txt:5 e/", names(browse.remoteLs(LocalSwift.uri(c + "/d"))));
        // Listing a file's own URI returns that one file as its entry.
        assertEquals("a.txt:5", names(browse.remoteLs(LocalSwift.uri(c + "/d/e/a.txt"))));
        assertEquals("d/", names(browse.remoteLs(LocalSwift.uri(c))));
        // Disk usage counts both 5-byte copies, b.txt and d/e/a.txt: 5 + 5 = 10.
        assertEquals(10, browse.remoteDu(LocalSwift.uri(c)));
        assertNull(browse.remoteDf(LocalSwift.uri(c)));
        // Files go first and then directories, deepest first, since removing a directory that
        // still has entries fails with DIRECTORY_NOT_EMPTY.
        browse.remoteRm(new URI[] {LocalSwift.uri(c + "/d/b.txt"), LocalSwift.uri(c + "/d/e/a.txt")});
        browse.remoteRm(LocalSwift.uri(c + "/d/e"));
        browse.remoteRm(LocalSwift.uri(c + "/d"));
        assertTrue(browse.remoteLs(LocalSwift.uri(c)).isEmpty());
        session.deleteBucket(c, true);
        session.disconnect();
    }

    @Test
    public void md5sumOfAFile() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        BrowseSession browse = session.createBrowseSession();
        byte[] data = put(session, c + "/a.txt", "hello");
        StringBuilder md5 = new StringBuilder();
        // Lowercase hex of the MD5 digest, two digits per byte, the form remoteMd5sum is compared
        // against.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            md5.append(String.format("%02x", b));
        }
        assertEquals(md5.toString(), browse.remoteMd5sum(LocalSwift.uri(c + "/a.txt")));
        // A missing object is reported as NO_SUCH_FILE_OR_DIRECTORY rather than as a null sum.
        assertEquals(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
                code(() -> browse.remoteMd5sum(LocalSwift.uri(c + "/none.txt"))));
        session.deleteBucket(c, true);
        session.disconnect();
    }

    @Test
    public void mkdirOffSwitch() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = SwiftSessionFactory.createSession(LocalSwift.USER, LocalSwift.KEY,
                URI.create(LocalSwift.uri(c) + "&solrafen.session.browse.mkdir.allowed=false"));
        session.connect();
        session.createBucket(c, null, null, null);
        BrowseSession browse = session.createBrowseSession();
        // With mkdir switched off the capability is dropped, yet remoteMkdir still returns true
        // while creating nothing, as the empty listing below shows.
        assertFalse(browse.remoteInfo(LocalSwift.uri(c)).contains("as_mkdir"));
        assertTrue(browse.remoteMkdir(LocalSwift.uri(c + "/d"), false, null));
        assertTrue(browse.remoteLs(LocalSwift.uri(c)).isEmpty());
        session.deleteBucket(c, true);
        session.disconnect();
    }

    @Test
    public void partialFileListedWithItsContiguousLength() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        SwiftMultiparts mp = new SwiftMultiparts(session);
        // A 9-byte target in 3-byte parts makes three parts; only parts 1 and 3 are uploaded, part
        // numbers starting at 1.
        SwiftPartialFile partial = mp.startMultipartUpload(LocalSwift.uri(c + "/big.bin"), null, null, 9, 3, "t1", null);
        SwiftUploadTransfer upload = new SwiftUploadTransfer(partial, null, null, null);
        mp.uploadMultipartPart(upload, 1, new ByteArrayInputStream(new byte[3]), 3);
        mp.uploadMultipartPart(upload, 3, new ByteArrayInputStream(new byte[3]), 3);
        // The unfinished upload is listed under the target name with ".partial" appended. Its size
        // is the contiguous run from byte 0: part 1 gives 3 bytes, and part 3 lies after the gap
        // left by part 2 so it is not counted, giving 3 rather than 6.
        List<BrowseSession.Entry> ls = session.createBrowseSession().remoteLs(LocalSwift.uri(c + "/big.bin.partial"));
        assertEquals("big.bin.partial:3", names(ls));
        session.deleteBucket(c, true);
        session.disconnect();
    }

    @Test
    public void errorsAsBrowseExceptionCodes() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        BrowseSession browse = session.createBrowseSession();
        put(session, c + "/d/a.txt", "hello");
        // Void calls are wrapped to return null because Callable must return a value; the cases
        // are a missing container, a non-empty directory, mkdir over a file, mkdir without parents
        // under a missing x, copying a directory, and removing the container itself.
        assertEquals(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, code(() -> browse.remoteLs(LocalSwift.uri(c + "-none"))));
        assertEquals(BrowseErrCode.DIRECTORY_NOT_EMPTY, code(() -> { browse.remoteRm(LocalSwift.uri(c + "/d")); return null; }));
        assertEquals(BrowseErrCode.PATH_ALREADY_EXISTS, code(() -> browse.remoteMkdir(LocalSwift.uri(c + "/d/a.txt"), true, null)));
        assertEquals(BrowseErrCode.NO_PARENT_DIRECTORY, code(() -> browse.remoteMkdir(LocalSwift.uri(c + "/x/y"), false, null)));
        assertEquals(BrowseErrCode.SESSION_OPERATION_ERROR, code(() -> { browse.remoteCp(LocalSwift.uri(c + "/d"), LocalSwift.uri(c + "/e")); return null; }));
        assertEquals(BrowseErrCode.SESSION_OPERATION_ERROR, code(() -> { browse.remoteRm(LocalSwift.uri(c)); return null; }));
        // A second session with other credentials connects, yet its listing of this container
        // fails with SESSION_AUTHENTICATION_FAILURE.
        SwiftSession other = SwiftSessionFactory.createSession("test:tester3", "testing3", LocalSwift.uri(c));
        other.connect();
        assertEquals(BrowseErrCode.SESSION_AUTHENTICATION_FAILURE,
                code(() -> other.createBrowseSession().remoteLs(LocalSwift.uri(c))));
        other.disconnect();
        session.deleteBucket(c, true);
        session.disconnect();
    }

    @Test
    public void clientErrorsMappedToCodes() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        // Built directly so the test can hand toBrowseException, which takes the operation name
        // and the exception, raw client errors.
        SwiftBrowseSession browse = new SwiftBrowseSession(session);
        put(session, c + "/a.txt", "hello");
        try {
            // Creating the same container again raises an HttpException, which maps to
            // PATH_ALREADY_EXISTS.
            session.createBucket(c, null, null, null);
            fail("container created twice");
        } catch (HttpException e) {
            assertEquals(BrowseErrCode.PATH_ALREADY_EXISTS, browse.toBrowseException("mkdir", e).getBrowseErrCode());
        }
        try {
            // Deleting a container that still holds a.txt without the recursive flag maps to
            // DIRECTORY_NOT_EMPTY.
            session.deleteBucket(c, false);
            fail("full container deleted");
        } catch (HttpException e) {
            assertEquals(BrowseErrCode.DIRECTORY_NOT_EMPTY, browse.toBrowseException("rm", e).getBrowseErrCode());
        }
        try {
            // A container name with a slash is rejected, and that client error maps to IO_ERROR.
            session.getObjectProperties("a/b", "k");
            fail("bad container name accepted");
        } catch (HttpException e) {
            assertEquals(BrowseErrCode.IO_ERROR, browse.toBrowseException("ls", e).getBrowseErrCode());
        }
        // A BrowseException carried as the cause is returned as the same instance.
        BrowseException carried = new BrowseException(BrowseErrCode.NO_PARENT_DIRECTORY, "x");
        assertSame(carried, browse.toBrowseException("cp", new HttpException("y", carried)));
        // An HttpException with no text falls back to SESSION_OPERATION_ERROR with a message
        // naming the operation, and a plain IOException maps to IO_ERROR.
        BrowseException noText = browse.toBrowseException("cp", new HttpException());
        assertEquals(BrowseErrCode.SESSION_OPERATION_ERROR, noText.getBrowseErrCode());
        assertTrue(noText.getMessage().startsWith("Service Exception in cp"));
        assertEquals(BrowseErrCode.IO_ERROR, browse.toBrowseException("cp", new IOException("z")).getBrowseErrCode());
        session.deleteBucket(c, true);
        session.disconnect();
    }
}
