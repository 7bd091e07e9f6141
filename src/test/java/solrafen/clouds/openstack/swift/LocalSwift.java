package solrafen.clouds.openstack.swift;

import java.net.URI;
import java.util.UUID;

/**
 * Test helper: the local Swift that scripts/test.sh starts (tempauth test:tester/testing on 127.0.0.1:8080).
 */
public class LocalSwift {
    public static final String USER = "test:tester";
    public static final String KEY = "testing";
    public static final String OPTIONS = "solrafen.swift.endpoint.auth-path=/auth/v1.0";

    /** A new container name, unique to one test. */
    public static String newContainer() {
        return "t-" + UUID.randomUUID().toString().substring(0, 8);
    }

    public static URI uri(String pPath) {
        return URI.create("swift://127.0.0.1:8080/" + pPath + "?" + OPTIONS);
    }

    /** A connected v1 session with its own new container. */
    public static SwiftSession connect(String pContainer) throws Exception {
        SwiftSession session = SwiftSessionFactory.createSession(USER, KEY, uri(pContainer));
        session.connect();
        session.createBucket(pContainer, null, null, null);
        return session;
    }
}
