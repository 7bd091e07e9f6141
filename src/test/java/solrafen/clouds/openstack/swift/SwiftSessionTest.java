package solrafen.clouds.openstack.swift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SwiftSessionTest {

    @Test
    public void uploadAndReadBackThroughUriSession() throws Exception {
        String container = LocalSwift.newContainer();
        SwiftSession session = LocalSwift.connect(container);
        byte[] data = "hello swift".getBytes(StandardCharsets.UTF_8);
        session.upload(new ByteArrayInputStream(data), LocalSwift.uri(container + "/dir/a.txt"), data.length, null, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        session.download(LocalSwift.uri(container + "/dir/a.txt"), null, null, out);
        assertArrayEquals(data, out.toByteArray());
        assertEquals(data.length, session.getObjectProperties(container, "dir/a.txt").getSize());
        session.deleteBucket(container, true);
        session.disconnect();
    }
}
