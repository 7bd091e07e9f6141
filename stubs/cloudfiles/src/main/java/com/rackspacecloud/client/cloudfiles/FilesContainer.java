/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

/**
 * A container, by name.
 */
public class FilesContainer {

    private final String mName;

    public FilesContainer(String pName) {
        mName = pName;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
