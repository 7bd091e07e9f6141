/*
 * Checks how a Swift session deletes, copies and moves plain objects and large objects against the
 * local Swift server. The upload helper builds static or dynamic large objects through
 * SwiftMultiparts, or leaves an unfinished upload stored under its ".partial" name. The read
 * helper downloads an object whole for byte comparison. The tests cover how keys are split between
 * single and bulk deletes, the reference list that lets copies of a static large object share
 * segments, the removal of segments with their object, and the retrying of bulk delete errors.
 * Each test works in its own container and deletes it in a finally block.
 */
package solrafen.clouds.openstack.swift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import solrafen.clouds.openstack.swift.model.MultipartReferences.Reference;
import solrafen.clouds.openstack.swift.model.SwiftUploadTransfer;
import solrafen.frameworks.transfer.job.BaseTransferJob;

import com.rackspacecloud.client.cloudfiles.ErrorResult;
import com.rackspacecloud.client.cloudfiles.MultipleDeleteResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpException;
import org.junit.Test;

public class SwiftDeleteTest {

    /**
     * Uploads pParts parts of 3 bytes as the program does (start, parts), then finalizes them as a
     * static or a dynamic large object, or leaves the upload unfinished.
     */
    private static byte[] upload(SwiftSession pSession, String pContainer, String pKey, int pParts,
            boolean pFinalize, boolean pDynamic) throws Exception {
        // pDynamic selects a dynamic large object at finalize; random bytes make a wrong part
        // order show up in byte comparisons.
        SwiftMultiparts mparts = new SwiftMultiparts(pSession, pDynamic);
        byte[] data = new byte[3 * pParts];
        new Random().nextBytes(data);
        // Starts an upload of 3 * pParts bytes in 3-byte parts with the upload id "T", the last
        // name in the segment prefix that copyAndMoveShareLargeObjectSegments reads.
        SwiftUploadTransfer upload = new SwiftUploadTransfer(mparts.startMultipartUpload(LocalSwift.uri(pContainer + "/" + pKey),
                null, null, data.length, 3, "T", null), null, null, null);
        for (int i = 0; i < pParts; i++) {
            // Part i + 1 is the 3-byte slice at offset 3 * i, and each part's result is recorded
            // in the transfer for finalize.
            upload.addPart(mparts.uploadMultipartPart(upload, i + 1, new ByteArrayInputStream(data, 3 * i, 3), 3));
        }
        if (pFinalize) {
            // All recorded parts become the final list before finalize joins them into one object;
            // without pFinalize the upload stays unfinished.
            upload.setFinalMultipartParts(upload.getParts());
            mparts.finalizeMultipartUpload(upload);
        }
        return data;
    }

    private static byte[] read(SwiftSession pSession, String pContainer, String pKey) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pSession.download(pContainer, pKey, null, null, out);
        return out.toByteArray();
    }

    private static ErrorResult error(String pKey, String pCode) {
        try {
            // ErrorResult is built through its declared (key, code) constructor, made accessible
            // by reflection; any reflective failure becomes an IllegalStateException.
            Constructor<ErrorResult> ctor = ErrorResult.class.getDeclaredConstructor(String.class, String.class);
            ctor.setAccessible(true);
            return ctor.newInstance(pKey, pCode);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void bulkDeletePartitionsSplitKeys() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        try {
            upload(session, c, "slo.bin", 1, true, false);
            List<String> keys = Arrays.asList("a", "slo.bin", "b.partial", "dir/", "e");

            // Partial keys and static large objects are deleted singly, each once; the rest go to
            // bulk, "dir/" also as "dir", cut into arrays of at most 2.
            BulkDeletePartitions look = new BulkDeletePartitions(keys, c, 2, session, true, true);
            // b.partial was never uploaded, yet it is still set apart for a single delete, while
            // slo.bin exists as a static large object.
            assertEquals(Arrays.asList("slo.bin", "b.partial"), look.getSingeDeleteKeys());
            assertEquals("[[a, dir/], [dir, e]]", Arrays.deepToString(look.getBulkDeleteKeyLists().toArray()));

            // With the fifth argument false no key is looked at: all five go to bulk in their
            // given order, "dir/" is not doubled, and they form arrays of 2, 2 and 1.
            BulkDeletePartitions noLook = new BulkDeletePartitions(keys, c, 2, session, false, true);
            assertEquals(0, noLook.getSingeDeleteKeys().size());
            assertEquals("[[a, slo.bin], [b.partial, dir/], [e]]", Arrays.deepToString(noLook.getBulkDeleteKeyLists().toArray()));

            // With the last argument false bulk is off: every key is deleted singly in the given
            // order and no bulk arrays are made.
            BulkDeletePartitions off = new BulkDeletePartitions(keys, c, 2, session, true, false);
            assertEquals(keys, off.getSingeDeleteKeys());
            assertEquals(0, off.getBulkDeleteKeyLists().size());
        } finally {
            session.deleteBucket(c, true);
            session.disconnect();
        }
    }

    @Test
    public void copyAndMoveShareLargeObjectSegments() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        try {
            byte[] plain = "plain".getBytes(StandardCharsets.UTF_8);
            // A plain object first: after the move the source p2.txt is gone and p3.txt holds the
            // same bytes.
            session.upload(c, "p.txt", new ByteArrayInputStream(plain), plain.length, null, null);
            session.copy(c, "p.txt", c, "p2.txt");
            session.move(c, "p2.txt", c, "p3.txt");
            assertNull(session.getObjectProperties(c, "p2.txt"));
            assertArrayEquals(plain, read(session, c, "p3.txt"));

            byte[] data = upload(session, c, "a.bin", 2, true, false);
            // A two-part static large object is copied, and that copy is then moved.
            session.copy(c, "a.bin", c, "b.bin");
            session.move(c, "b.bin", c, "m.bin");
            // m.bin is still a static manifest, and the references under the segment prefix list
            // the original a.bin and m.bin, the move having replaced the entry of b.bin.
            assertTrue(session.getObjectProperties(c, "m.bin").isStaticManifest());
            Reference[] refs = session.readReferences(c, ".solrafen-segments/a.bin/T/").getReferences();
            assertEquals("/" + c + "/a.bin", refs[0].getPath());
            assertEquals("/" + c + "/m.bin", refs[1].getPath());
            assertEquals(2, refs.length);
            // Either copy can go first: the other keeps the segments it needs.
            session.deleteObject(c, "a.bin");
            // Deleting a.bin left the segments that m.bin needs.
            assertArrayEquals(data, read(session, c, "m.bin"));
            session.deleteObject(c, "m.bin");
            // Deleting m.bin, the last reference, removed every segment.
            assertEquals(0, session.listObjects(c, ".solrafen-segments/").length);
        } finally {
            session.deleteBucket(c, true);
            session.disconnect();
        }
    }

    @Test
    public void deleteRemovesLargeObjectParts() throws Exception {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        try {
            // A one-byte plain object is removed outright.
            session.upload(c, "p.txt", new ByteArrayInputStream(new byte[1]), 1, null, null);
            session.deleteObject(c, "p.txt");
            assertNull(session.getObjectProperties(c, "p.txt"));

            upload(session, c, "s.bin", 2, true, false);
            // A dynamic large object reads back as its parts joined in order.
            byte[] dynamic = upload(session, c, "d.bin", 2, true, true);
            assertArrayEquals(dynamic, read(session, c, "d.bin"));
            // u.bin is left unfinished and is deleted by its u.bin.partial name; the empty listing
            // of the whole container shows that no segments of the three large objects remain.
            upload(session, c, "u.bin", 2, false, false);
            session.deleteObject(c, "s.bin");
            session.deleteObject(c, "d.bin");
            session.deleteObject(c, "u.bin.partial");
            assertEquals(0, session.listObjects(c, null).length);
        } finally {
            session.deleteBucket(c, true);
            session.disconnect();
        }
    }

    @Test
    public void deleteObjectsWithBulkOnAndOff() throws Exception {
        // The same deletes run with bulk delete on and then off, each pass with a fresh session
        // and container.
        for (String bulk : new String[] {"true", "false"}) {
            String c = LocalSwift.newContainer();
            SwiftSession session = SwiftSessionFactory.createSession(LocalSwift.USER, LocalSwift.KEY,
                    URI.create(LocalSwift.uri(c) + "&solrafen.session.use.bulk-delete=" + bulk));
            session.connect();
            session.createBucket(c, null, null, null);
            try {
                // The keys mix a static large object, an unfinished upload and five plain one-byte
                // objects k0 to k4.
                List<String> keys = new ArrayList<String>(Arrays.asList("s.bin", "u.bin.partial"));
                for (int i = 0; i < 5; i++) {
                    keys.add("k" + i);
                    session.upload(c, "k" + i, new ByteArrayInputStream(new byte[1]), 1, null, null);
                }
                upload(session, c, "s.bin", 2, true, false);
                upload(session, c, "u.bin", 1, false, false);
                // One call deletes all seven keys; the container must end empty in both modes, so
                // the large object segments go too.
                session.deleteObjects(c, keys);
                assertEquals("bulk " + bulk, 0, session.listObjects(c, null).length);
            } finally {
                session.deleteBucket(c, true);
                session.disconnect();
            }
        }
    }

    @Test
    public void bulkDeleteRetriesAllButClientErrors() throws Exception {
        String c = LocalSwift.newContainer();
        // A one-element array is a counter that the anonymous subclass can change.
        final int[] rounds = {0};
        SwiftSession session = new SwiftSession(LocalSwift.USER, LocalSwift.KEY) {
            @Override
            protected ArrayList<ErrorResult> runBulkJobs(List<BaseTransferJob<MultipleDeleteResult>> pJobs)
                    throws IOException, HttpException {
                // Each pass keeps the real results and adds injected errors: a 404 for "gone" in
                // the first pass only, and in every pass a 503 for "busy" and an error with no
                // code for "odd".
                ArrayList<ErrorResult> result = super.runBulkJobs(pJobs);
                if (rounds[0]++ == 0) {
                    result.add(error("gone", "404"));
                }
                result.add(error("busy", "503"));
                result.add(error("odd", null));
                return result;
            }
        };
        // The session is built directly so the override is used, then configured from the URI with
        // bulk delete on and a retry count of 3.
        session.configureFromUri(URI.create(LocalSwift.uri(c)
                + "&solrafen.session.use.bulk-delete=true&solrafen.swiftsession.job.max-retry-count=3"));
        session.connect();
        session.createBucket(c, null, null, null);
        try {
            // A 4xx is kept at once; the others are retried, up to the retry count of passes, and
            // reported from the last pass.
            List<ErrorResult> errors = session.deleteObjectsInternal(c, Arrays.asList("x"), true, false);
            // Three passes in all: the 503 and the codeless error come back every time until the
            // count of 3 is used up.
            assertEquals(3, rounds[0]);
            assertEquals(3, errors.size());
            // The 404 kept from the first pass comes first, then the two errors from the last
            // pass; the codeless one is checked by its key.
            assertEquals("404", errors.get(0).getErrorCode());
            assertEquals("503", errors.get(1).getErrorCode());
            assertEquals("odd", errors.get(2).getKey());
        } finally {
            session.deleteBucket(c, true);
            session.disconnect();
        }
    }
}
