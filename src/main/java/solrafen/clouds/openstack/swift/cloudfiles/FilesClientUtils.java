package solrafen.clouds.openstack.swift.cloudfiles;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;

/**
 * Helper utilities for the files client.
 *
 */
public class FilesClientUtils {
    private FilesClientUtils() {
    }

    /**
     * This only ever raises the level, never lowers it. A logger without its own level is judged
     * by the inherited one, then given an explicit INFO.
     */
    private static void preventDebugLogs(Logger pLog) {
        Level level = pLog.getLevel();
        if (level == null) {
            level = pLog.getEffectiveLevel();
        }

        if (level.toInt() < Level.INFO.toInt()) {
            pLog.setLevel(Level.INFO);
        }
    }

    /**
     * Raises the http headers and wire loggers to at least INFO, so no debug traces are written.
     */
    public static void disableHttpDebugLogs() {

        // These casts hold only when slf4j is bound to logback.
        preventDebugLogs((Logger) LoggerFactory.getLogger("org.apache.http.headers"));
        preventDebugLogs((Logger) LoggerFactory.getLogger("org.apache.http.wire"));
    }
}
