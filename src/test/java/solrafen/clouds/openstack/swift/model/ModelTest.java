/*
 * Checks the Swift model classes. ManifestFile derives a container and segment folder from segment
 * paths. MultipartReferences behaves as an ordered set with a JSON form and builds reference keys.
 * SwiftPartialFile goes through a JSON round trip. SwiftUploadTransfer reads part numbers from
 * segment names and works out the lowest contiguous byte.
 */
package solrafen.clouds.openstack.swift.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.frameworks.transfer.TransferSection;

import com.rackspacecloud.client.cloudfiles.FilesObject;
import com.rackspacecloud.client.cloudfiles.MultipartSegment;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ModelTest {

    /**
     * Segment names are this prefix followed by a six-digit 1-based part number.
     */
    private static final String PREFIX = ".solrafen-segments/k/T/T-";

    /**
     * A listed object in container "c"; only its name and size matter to the part conversion.
     */
    private static FilesObject part(String pName, long pSize) {
        FilesObject result = new FilesObject(pName, "c");
        result.setSize(pSize);
        return result;
    }

    @Test
    public void manifestPathGivesContainerAndSegmentFolder() {
        // The container and folder come from the first segment's path, "/c/segs/k/T/T-000001",
        // giving c and "segs/k/T/"; the second segment's unrelated path does not change them.
        ManifestFile mf = new ManifestFile(new MultipartSegment[] {
            new MultipartSegment("/c/segs/k/T/T-000001", "e", 3L), new MultipartSegment("/o/x/y", "e", 3L)});
        assertEquals("c", mf.getContainer());
        assertEquals("segs/k/T/", mf.getFolderPath());
        // A path without a leading slash is also accepted, giving container d and folder "f/".
        mf.parseContainerAndFolderKey("d/f/s");
        assertEquals("d", mf.getContainer());
        assertEquals("f/", mf.getFolderPath());
        // Each rejected path lacks a container, a folder or an object name, or has an empty path
        // element.
        for (String bad : new String[] {"", "/c", "c/seg", "/c/seg", "c//seg", "//c/f/s"}) {
            try {
                mf.parseContainerAndFolderKey(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            new ManifestFile(new MultipartSegment[0]);
            fail("no segment");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void referencesAddRemoveAndJson() {
        MultipartReferences refs = new MultipartReferences();
        // addReference returns true only when the path is new, so the repeated "/c/a" returns
        // false.
        assertTrue(refs.addReference("/c/a"));
        assertFalse(refs.addReference("/c/a"));
        assertTrue(refs.addReference("/c/b"));
        // The JSON is an array of {"path":...} objects in insertion order.
        assertEquals("[{\"path\":\"/c/a\"},{\"path\":\"/c/b\"}]", MultipartReferences.toJSon(refs));
        MultipartReferences back = MultipartReferences.fromJsonBytes(MultipartReferences.toJSonBytes(refs));
        assertEquals(refs, back);
        assertTrue(back.removeReference("/c/a"));
        assertFalse(back.removeReference("/c/a"));
        assertFalse(back.isEmpty());
        assertTrue(back.removeReference("/c/b"));
        assertTrue(back.isEmpty());
        // Duplicates in JSON collapse on parsing, so two entries for "/c/a" leave one reference.
        assertEquals(1, MultipartReferences.fromJSon("[{\"path\":\"/c/a\"},{\"path\":\"/c/a\"}]").getReferences().length);

        // A null folder gives the bare file name, and a folder with or without a trailing slash
        // gives the same key.
        assertEquals(".solrafen-references", MultipartReferences.getReferenceFileKey(null));
        assertEquals("a/b/.solrafen-references", MultipartReferences.getReferenceFileKey("a/b"));
        assertEquals("a/b/.solrafen-references", MultipartReferences.getReferenceFileKey("a/b/"));
        // The reference path is "/" + container + "/" + key.
        assertEquals("/c/d/k", MultipartReferences.getReferencePath("c", "d/k"));
    }

    @Test
    public void partialFileJsonRoundTrip() throws Exception {
        SwiftPartialFile partial = SwiftPartialFile.createPartialFile(URI.create("swift://h/b/dir/%C3%A9t%C3%A9%201.bin"),
                ".partial", ".solrafen-segments", 10, 4, "T1");
        // The unique id is set before serialising, so the round trip below also checks that it is
        // stored in the JSON.
        partial.setTransferUniqueId("U");
        // The bucket and key come back decoded from the percent-encoded URI path, and the partial
        // key and segment prefix are derived from that decoded key.
        SwiftPartialFile back = SwiftPartialFile.fromJson(partial.toJsonBytes(), 42L);
        assertEquals("b", back.getBucket());
        assertEquals("dir/\u00e9t\u00e9 1.bin", back.getTargetKey());
        assertEquals("dir/\u00e9t\u00e9 1.bin.partial", back.getPartialKey());
        assertEquals(".solrafen-segments/dir/\u00e9t\u00e9 1.bin/T1/T1-", back.getSegmentPrefix());
        assertEquals("T1", back.getTransferId());
        assertEquals("U", back.getTransferUniqueId());
        // Empty or malformed JSON gives null rather than an exception.
        assertNull(SwiftPartialFile.fromJson(new byte[0], 1L));
        assertNull(SwiftPartialFile.fromJson("{oops".getBytes(StandardCharsets.UTF_8), 1L));
    }

    @Test
    public void partNumbersAndLowestContiguousByte() {
        // Segment names carry 1-based part numbers; names that do not parse (intermediate
        // manifests) are not parts.
        SwiftTransferPart[] parts = SwiftTransferPart.toTransferParts(PREFIX, new FilesObject[] {
            part(PREFIX + "000003", 4), part(PREFIX + "000001", 4), part(PREFIX + "slo-000001", 8),
            part(PREFIX + "000002", 4), part(PREFIX + "000005", 2)});
        // The "slo-000001" name has no number after the prefix, so 4 of the 5 objects become
        // parts.
        assertEquals(4, parts.length);

        SwiftUploadTransfer upload = new SwiftUploadTransfer(null, null, null, null, parts, false);
        // Parts 1 to 3 run without a gap at 4 bytes each, giving 12; part 5 follows the missing
        // part 4 and is not counted.
        assertEquals(12, upload.getLowestContiguousByte());
        // The parts are kept sorted by index, so the fourth one is part 5.
        assertEquals(5, upload.getParts()[3].getIndex());
        assertEquals("12", upload.getMetadata().get("solrafen.swiftsession.multipart-lcb"));
        // The segment metadata is the part count, 4 here.
        assertEquals("4", upload.getMetadata().get("solrafen.swiftsession.multipart-segment"));
        upload.addPart(new SwiftTransferPart(4, 4, PREFIX + "000004", null));
        // Part 4 (size 4) closes the gap: 4 + 4 + 4 + 4 + 2 = 18.
        assertEquals(18, upload.getLowestContiguousByte());
        // Adding index 1 again replaces the old part rather than adding a sixth: 1 + 4 + 4 + 4 + 2
        // = 15, and the count stays 5.
        upload.addPart(new SwiftTransferPart(1, 1, PREFIX + "000001", null));
        assertEquals(15, upload.getLowestContiguousByte());
        assertEquals("5", upload.getMetadata().get("solrafen.swiftsession.multipart-segment"));

        assertEquals(3, new SwiftUploadTransfer(null, null, null, null, parts, true).getPartCount());
        // With a TransferSection of 3 and 5, only two of the parts are counted and the lowest
        // contiguous byte is 0.
        SwiftUploadTransfer section = new SwiftUploadTransfer(null, null, null, new TransferSection("U", 3, 5), parts, false);
        assertEquals(2, section.getPartCount());
        assertEquals(0, section.getLowestContiguousByte());
    }
}
