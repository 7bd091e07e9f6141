/*
 * Replaces the Swift client library that the project calls and no registry serves: only the
 * members the project uses, written from its callers.
 */
package com.rackspacecloud.client.cloudfiles;

import java.util.Collections;
import java.util.List;

/**
 * The per-key failures of a bulk delete; empty when every key was deleted or not found.
 */
public class MultipleDeleteResult {

    public static final MultipleDeleteResult EMPTY =
            new MultipleDeleteResult(Collections.<ErrorResult>emptyList());

    private final List<ErrorResult> mErrorResults;

    MultipleDeleteResult(List<ErrorResult> pErrorResults) {
        mErrorResults = pErrorResults;
    }

    public List<ErrorResult> getErrorResults() {
        return mErrorResults;
    }
}
