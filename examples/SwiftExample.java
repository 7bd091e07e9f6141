/*
 * Example: the library against the local Swift, then the proxy's part for SwiftProxySession.
 * Run (after the build, with the local Swift started; see README.md):
 *   java -cp "target/classes:$(cat target/classpath.txt)" examples/SwiftExample.java <local file>
 */
import solrafen.clouds.openstack.swift.SwiftSession;
import solrafen.clouds.openstack.swift.SwiftSessionFactory;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.session.ConfiguredUpload;
import solrafen.transfer.proxy.session.SessionConfig;
import solrafen.transfer.proxy.session.SessionKey;
import solrafen.transfer.proxy.session.SwiftProxySession;
import solrafen.transfer.proxy.tx.TrapTransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.nio.file.Files;
import java.nio.file.Path;

public class SwiftExample {
    static final String USER = "test:tester";
    static final String KEY = "testing";

    static URI uri(String pPath) {
        return URI.create("swift://127.0.0.1:8080/" + pPath + "?solrafen.swift.endpoint.auth-path=/auth/v1.0");
    }

    public static void main(String[] pArgs) throws Exception {
        // The first argument is required; running with none throws ArrayIndexOutOfBoundsException.
        Path file = Path.of(pArgs[0]);
        long size = Files.size(file);
        String name = file.getFileName().toString();
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT")).setLevel(ch.qos.logback.classic.Level.WARN);

        // The library: a session from a swift:// URI, a directory, an upload, a listing, a read back.
        SwiftSession session = SwiftSessionFactory.createSession(USER, KEY, uri("example"));
        // Must come before the bucket and directory calls below, which use the connected session.
        session.connect();
        // The bucket and directory are created only when missing, so a second run reuses them
        // instead of failing.
        if (!session.bucketExists("example")) {
            session.createBucket("example", null, null, null);
        }
        BrowseSession browse = session.createBrowseSession();
        if (!session.directoryExists("example", "docs")) {
            browse.remoteMkdir(uri("example/docs"), true, null);
        }
        // The stream is closed by try-with-resources once upload returns or throws.
        try (InputStream in = new FileInputStream(file.toFile())) {
            session.upload(in, uri("example/docs/" + name), size, null, null);
        }
        System.out.println("ls example/docs:");
        for (BrowseSession.Entry e : browse.remoteLs(uri("example/docs"))) {
            System.out.println("  " + e.getName() + "  " + e.getSize() + " bytes");
        }
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // Offset and length are passed as null. The bytes are kept in memory so the next line can
        // compare them with the whole file.
        session.download(uri("example/docs/" + name), null, null, back);
        System.out.println("read back " + back.size() + " bytes, same as the file: "
                + Arrays.equals(back.toByteArray(), Files.readAllBytes(file)));
        System.out.println("file info of example/docs/" + name + ": " + session.getFileInfo(uri("example/docs/" + name)));
        session.disconnect();

        // The proxy's part: a SwiftProxySession for the same URI uploads the file in parts.
        URI target = uri("example/docs/parts-" + name);
        SwiftProxySession proxy = new SwiftProxySession(new TrapServices(),
                new SessionKey(target, USER, KEY), new SessionConfig(4), null);
        // Rounds size/3 up, so there are at most three parts. For size 10, (10+2)/3 = 4 gives
        // parts of 4, 4 and 2 bytes. For an empty file, (0+2)/3 = 0, and Math.max keeps the part
        // size at 1.
        long partSize = Math.max(1, (size + 2) / 3);
        // The current time in the id makes each run's transfer id differ.
        TrapTransfer transfer = new TrapTransfer("example-" + System.currentTimeMillis(), target,
                UploadPolicy.MULTIPART, size, 64 * 1024, partSize, true, true, false, null, null, null);
        byte[] bytes = Files.readAllBytes(file);
        // Each part is served as a slice of the in-memory array. The int casts hold because
        // readAllBytes already needs the file to fit in one array.
        proxy.upload(new ConfiguredUpload(transfer, (pOffset, pLength) ->
                new ByteArrayInputStream(bytes, (int) pOffset, (int) pLength)));
        System.out.println("file info of example/docs/parts-" + name + ": " + proxy.requestFileInfo(target));
        proxy.close();
    }
}
