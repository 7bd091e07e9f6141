/*
 * Tests multipart uploads against the local Swift by chaining the same stages the upload strategy
 * uses: a starter job creates the upload and its ".partial" file, write jobs send PART-byte parts,
 * and a finisher joins them into a static manifest. The helpers pass one SwiftUploadTransfer from
 * start to parts to finish, so they must be called in that order. Each test works in a fresh
 * container and deletes it, with its contents, in a finally block. The tests cover a plain upload,
 * a cancelled upload resumed at its lowest contiguous byte, a restart without resume that drops
 * the old parts, and nested manifests past the server's segment limit.
 */
package solrafen.clouds.openstack.swift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.clouds.openstack.swift.job.SwiftUploadFinisher;
import solrafen.clouds.openstack.swift.job.SwiftUploadStarter;
import solrafen.clouds.openstack.swift.model.SwiftTransferPart;
import solrafen.clouds.openstack.swift.model.SwiftUploadTransfer;
import solrafen.clouds.openstack.swift.proc.UploadMultipartPart;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.transfer.job.BaseWriteJob;

import com.rackspacecloud.client.cloudfiles.FilesObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Multipart uploads joined as the proxy's UploadStrategy joins them: starter, part write jobs
 * (0-based indexes, only the parts past the resume point), finisher.
 */
public class SwiftMultipartsTest {

    /**
     * Part size, passed to the starter as both of its size arguments; with the tests' 10-byte data
     * the parts are 4, 4 and 2 bytes long, at indexes 0, 1 and 2.
     */
    private static final int PART = 4;

    private static void run(BaseJob<?>... pJobs) throws Throwable {
        // Runs every given job through one WaitForAll and rethrows the error it recorded, so a
        // failing job fails the test instead of being lost.
        WaitForAll all = new WaitForAll(pJobs);
        all.run();
        if (all.getError() != null) {
            throw all.getError();
        }
    }

    private static SwiftUploadTransfer start(SwiftSession pSession, String pId, URI pUri, long pSize, boolean pResume) throws Throwable {
        // The resume flag is the only argument that varies between tests; the starter's result is
        // the transfer that parts and finish work on.
        SwiftUploadStarter starter = new SwiftUploadStarter(pSession, pId, pUri, pSize, PART, PART, true, pResume,
                false, false, new HashMap<String, Object>(), null, null, null);
        run(starter);
        return starter.getResult();
    }

    /** The part jobs as UploadStrategy makes them (parts past the lowest contiguous byte), or those of the pOnly indexes. */
    private static BaseWriteJob<?>[] parts(SwiftSession pSession, SwiftUploadTransfer pUpload, final byte[] pData, int... pOnly) {
        // Walks the data in PART steps: offsets 0, 4 and 8 with lengths 4, 4 and 2 for 10 bytes,
        // counting 0-based indexes alongside.
        List<BaseWriteJob<?>> jobs = new ArrayList<BaseWriteJob<?>>();
        int index = 0;
        for (long offset = 0; offset < pData.length; offset += PART, index++) {
            long length = Math.min(PART, pData.length - offset);
            // The resume filter applies only when no indexes are given: with a lowest contiguous
            // byte of 4, the part at offset 0 ends at 4, which is not past 4, so it is skipped,
            // while the parts ending at 8 and 10 are kept.
            boolean wanted = pOnly.length == 0 && offset + length > pUpload.getLowestContiguousByte();
            // With explicit indexes, a part is wanted when any of them matches, whatever the
            // resume point.
            for (int i : pOnly) {
                wanted |= i == index;
            }
            if (wanted) {
                // Each job reads its bytes from a slice of pData at the offset and length it asks
                // for; the int casts hold because test data is small.
                jobs.add(new BaseWriteJob<SwiftTransferPart>(new UploadMultipartPart(pSession, null, pUpload, index, length),
                        (pOffset, pLength) -> new ByteArrayInputStream(pData, (int) pOffset, (int) pLength), offset, length));
            }
        }
        return jobs.toArray(new BaseWriteJob<?>[0]);
    }

    /**
     * The raw cast lets the generic job array reach the finisher's constructor, which needs the
     * unchecked and rawtypes suppression.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void finish(SwiftSession pSession, SwiftUploadTransfer pUpload, BaseWriteJob<?>[] pParts) throws Throwable {
        // The parts must all finish before the finisher runs, since the finisher is built from the
        // same part jobs.
        run(pParts);
        run(new SwiftUploadFinisher(pSession, pUpload, (BaseWriteJob[]) pParts));
    }

    private static byte[] read(SwiftSession pSession, String pContainer, String pKey) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No offset and no length, so the whole object is read.
        pSession.download(pContainer, pKey, null, null, out);
        return out.toByteArray();
    }

    private static byte[] bytes(int pSize) {
        byte[] data = new byte[pSize];
        // Random content makes a dropped, repeated or misordered part show up in the array
        // comparison.
        new Random().nextBytes(data);
        return data;
    }

    @Test
    public void uploadStartsPartsAndFinalizes() throws Throwable {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        try {
            URI uri = LocalSwift.uri(c + "/dir/big.bin");
            byte[] data = bytes(10);
            SwiftUploadTransfer upload = start(session, "T1", uri, data.length, false);
            // The partial file holds the upload's JSON, read back as the resume point.
            assertEquals("T1", new SwiftMultiparts(session).getPartialFile(uri, 10, PART).getTransferId());

            // Here parts() makes all three part jobs, as the count of three stored parts below
            // confirms.
            finish(session, upload, parts(session, upload, data));
            // Part numbers are 1-based: index 0 is part 1, segment "...-000001".
            SwiftTransferPart[] stored = upload.getParts();
            assertEquals(3, stored.length);
            assertEquals(1, stored[0].getIndex());
            assertTrue(stored[0].getPartName().endsWith("/T1/T1-000001"));
            assertArrayEquals(data, read(session, c, "dir/big.bin"));
            // After finishing, the key holds a static manifest, the partial file is gone, and the
            // segment folder's reference points back at the final object.
            assertTrue(session.getObjectProperties(c, "dir/big.bin").isStaticManifest());
            assertNull(session.getObjectProperties(c, "dir/big.bin.partial"));
            assertEquals("/" + c + "/dir/big.bin",
                    session.readReferences(c, ".solrafen-segments/dir/big.bin/T1/").getReferences()[0].getPath());
            // Index 0 is refused with IllegalArgumentException because part numbers start at 1.
            try {
                new SwiftMultiparts(session).uploadMultipartPart(upload, 0, new ByteArrayInputStream(data), 1);
                fail("part 0");
            } catch (IllegalArgumentException expected) {
            }
        } finally {
            // Passing true deletes the container with its objects; deleting a non-empty container
            // with false throws.
            session.deleteBucket(c, true);
            session.disconnect();
        }
    }

    @Test
    public void cancelledUploadResumesAtLowestContiguousByte() throws Throwable {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        try {
            URI uri = LocalSwift.uri(c + "/r.bin");
            byte[] data = bytes(10);
            SwiftMultiparts mparts = new SwiftMultiparts(session);
            SwiftUploadTransfer first = start(session, "T1", uri, data.length, true);
            // Writes only indexes 0 and 2 (bytes 0-3 and 8-9), leaving a gap at part 1.
            run(parts(session, first, data, 0, 2));
            // Cancel keeps the partial file and the parts for a later resume.
            mparts.cancelMultipartUpload(first);
            // The reported upload length is the contiguous run from byte 0, so 4 bytes and not 6,
            // because part 2 lies past the gap.
            assertEquals(PART, mparts.getMultipartUploadLength(session.getObjectProperties(c, "r.bin.partial"), "r.bin"));

            // A new transfer id with resume on takes over T1's partial file instead of starting
            // over.
            SwiftUploadTransfer resumed = start(session, "T2", uri, data.length, true);
            assertEquals("T1", resumed.getPartialFile().getTransferId());
            assertEquals(PART, resumed.getLowestContiguousByte());
            assertEquals(1, resumed.getPartCount());
            // Part 3, past the gap, is dropped from the store too.
            assertEquals(1, mparts.listParts(resumed.getPartialFile()).length);
            // Two jobs, for indexes 1 and 2, because part 0 ends at the resume point of 4.
            BaseWriteJob<?>[] rest = parts(session, resumed, data);
            assertEquals(2, rest.length);
            finish(session, resumed, rest);
            assertArrayEquals(data, read(session, c, "r.bin"));
        } finally {
            session.deleteBucket(c, true);
            session.disconnect();
        }
    }

    @Test
    public void startWithoutResumeAbortsOldUpload() throws Throwable {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        try {
            URI uri = LocalSwift.uri(c + "/a.bin");
            byte[] data = bytes(10);
            // Both starts turn resume off, so the second start must replace T1's upload.
            SwiftUploadTransfer first = start(session, "T1", uri, data.length, false);
            run(parts(session, first, data, 0, 1));
            SwiftUploadTransfer second = start(session, "T2", uri, data.length, false);
            assertEquals("T2", new SwiftMultiparts(session).getPartialFile(uri, 10, PART).getTransferId());
            // The second upload starts with no parts, and T1's segment folder is emptied.
            assertEquals(0, second.getPartCount());
            assertEquals(0, session.listObjects(c, ".solrafen-segments/a.bin/T1/").length);
        } finally {
            session.deleteBucket(c, true);
            session.disconnect();
        }
    }

    @Test
    public void finalizePastServerSegmentLimitNestsManifests() throws Throwable {
        String c = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(c);
        try {
            URI uri = LocalSwift.uri(c + "/many.bin");
            // One segment more than the server allows in a manifest, which forces the manifest to
            // nest; the upload's size is count bytes, one byte per part.
            int count = session.getFilesClient().getServerSettings().getSloMaxManifestSegments() + 1;
            SwiftMultiparts mparts = new SwiftMultiparts(session);
            // A manifest of this size is built without job threads: one real part is uploaded, and
            // finalizeMultipartUpload is called directly instead of through a finisher.
            SwiftUploadTransfer upload = start(session, "T1", uri, count, false);
            // Every part refers to the same one-byte segment, so the manifest is cheap to build.
            FilesObject seg = session.getObjectProperties(c,
                    mparts.uploadMultipartPart(upload, 1, new ByteArrayInputStream(new byte[] {7}), 1).getPartName());
            SwiftTransferPart[] all = new SwiftTransferPart[count];
            for (int i = 0; i < count; i++) {
                // Each entry is 1-based part i + 1 of length 1 and points at the same stored
                // object.
                all[i] = new SwiftTransferPart(i + 1, 1, seg.getName(), seg);
            }
            upload.setFinalMultipartParts(all);
            mparts.finalizeMultipartUpload(upload);

            // The top manifest holds one intermediate manifest (1000 segments) and the last segment.
            assertEquals(2, session.getFilesClient().listStaticManifestObject(c, "many.bin").length);
            assertEquals(count, session.getObjectProperties(c, "many.bin").getSize());
            ByteArrayOutputStream last = new ByteArrayOutputStream();
            // The last two bytes, at offset count - 2, span the end of the intermediate manifest
            // and the trailing segment, so both must read back as 7.
            session.download(c, "many.bin", null, count - 2L, 2L, last);
            assertArrayEquals(new byte[] {7, 7}, last.toByteArray());
            // Exactly one nested manifest object is stored, under the "T1-slo-" prefix in the
            // upload's segment folder.
            assertEquals(1, session.listObjects(c, ".solrafen-segments/many.bin/T1/T1-slo-").length);
            // Deleting the top object removes every segment and the nested manifest under
            // ".solrafen-segments/".
            session.deleteObject(c, "many.bin");
            assertEquals(0, session.listObjects(c, ".solrafen-segments/").length);
        } finally {
            session.deleteBucket(c, true);
            session.disconnect();
        }
    }
}
