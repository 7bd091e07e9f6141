/*
 * Sorts keys to be deleted from one Swift bucket into keys removed one at a time and fixed-size
 * batches for bulk deletion, all done in the constructor. When SLO lookup is requested, one job
 * per key runs on the session's browse executor to decide whether the key may go in a bulk batch;
 * partial-upload keys and static large object manifests go to the single-delete list instead. The
 * bulk keys are then cut into arrays of at most the partition size, and both results are read back
 * through the getters.
 */
package solrafen.clouds.openstack.swift;

import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.transfer.job.BaseTransferJob;

import com.rackspacecloud.client.cloudfiles.FilesObject;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

public class BulkDeletePartitions {
    private final SwiftSession mSwiftSession;
    /**
     * Keys that must be deleted individually; holds every key when bulk delete is off.
     */
    private final List<String> mSingleDeleteKeys;
    /**
     * Bulk keys cut into arrays of at most the partition size, in the order they were collected.
     */
    private final List<String[]> mBulkDeleteKeyLists;
    
    /**
     * With bulk delete on and SLO lookup off, every key goes to bulk batches unchecked; with bulk
     * delete off the lookup flag is ignored and every key is single-deleted. Lookup failures
     * propagate as IOException or HttpException.
     */
    public BulkDeletePartitions(final List<String> pKeys, String pBucketName, int pMaxPartitionSize, SwiftSession pSwiftSession, boolean pLookForSlos, boolean pUseBulkDelete) throws IOException, HttpException {
        mSwiftSession = pSwiftSession;
        List<String> bulkDeleteKeys = new ArrayList<String>();
        List<String> singleDeleteKeys = new ArrayList<String>();
        
        if(pUseBulkDelete) {
            if (pLookForSlos) {
                this.findBulkDeletableKeys(pBucketName, pKeys, bulkDeleteKeys, singleDeleteKeys);
            } else {
                bulkDeleteKeys.addAll(pKeys);
            }
        } else {
            for(String key : pKeys) {
                singleDeleteKeys.add(key);
            }
        }
        
        mBulkDeleteKeyLists = this.partitionKeyList(bulkDeleteKeys, pMaxPartitionSize);
        mSingleDeleteKeys = singleDeleteKeys;
    }

    /**
     * Slices the list into consecutive arrays, e.g. 5 keys with size 2 give [k0,k1], [k2,k3],
     * [k4]; an empty list gives no arrays. Assumes a positive partition size.
     */
    private List<String[]> partitionKeyList(List<String> pList, int pPartitionSize) {
        int startIndex = 0;
        int endIndex = Math.min(startIndex+pPartitionSize, pList.size());
        List<String[]> partitions = new ArrayList<String[]>();
        
        while(startIndex < pList.size()) {
            List<String> partition = pList.subList(startIndex, endIndex);
            partitions.add(partition.toArray(new String[partition.size()]));
            startIndex = startIndex+pPartitionSize;
            endIndex = Math.min(startIndex+pPartitionSize, pList.size());
        }

        return partitions;
    }

    private void findBulkDeletableKeys(String pBucketName, List<String> pKeys, List<String> pBulkDeleteKeys, List<String> pSingleDeleteKeys) throws IOException, HttpException {
        this.runJobs(this.createIdentifyBulkDeletableKeysJobs(pBucketName, pKeys, pSingleDeleteKeys), pBulkDeleteKeys, pSingleDeleteKeys);
    }

    private List<BaseTransferJob<Map.Entry<String,Boolean>>> createIdentifyBulkDeletableKeysJobs(final String pBucketName, final List<String> pKeys, final List<String> pSingleDeleteKeys) {
        List<BaseTransferJob<Map.Entry<String,Boolean>>> jobs = new ArrayList<BaseTransferJob<Map.Entry<String,Boolean>>>(pKeys.size());
        
        for(final String key : pKeys) {
            BaseTransferJob<Map.Entry<String,Boolean>> job = new BaseTransferJob<Map.Entry<String,Boolean>>(){
                Map.Entry<String,Boolean> mResult;
                
                protected void initializeTransfer() throws Exception {
                    SwiftErrors.setRetryHandlerTo(mSwiftSession, this);
                }

                protected void runImpl() throws Throwable {
                    // Starts as bulk-deletable; the check below can only clear the flag.
                    mResult = new AbstractMap.SimpleEntry<String,Boolean>(key, true);
                    // The partial-key test runs first, so a key with the partial extension never
                    // triggers a properties request.
                    if(BulkDeletePartitions.this.isPartialKey(key) || BulkDeletePartitions.this.isStaticLargeObject(pBucketName, key)) {
                        mResult.setValue(false);
                    }
                }

                @Override
                public Map.Entry<String,Boolean> getResult() {
                    return mResult;
                }
            };
            
            jobs.add(job);
        }
        
        return jobs;
    }

    /**
     * Object parts are never reported as SLOs and cost no properties request; a null properties
     * result also counts as not an SLO.
     */
    private Boolean isStaticLargeObject(String pBucketName, String pKey) throws IOException, HttpException {
        if (!mSwiftSession.isFilePart(pBucketName, pKey)) {
            FilesObject filesObject = mSwiftSession.getObjectProperties(pBucketName, pKey);
            return filesObject != null && filesObject.isStaticManifest();
        } else {
            return false;
        }
    }

    /**
     * Submits every job, blocks until all finish, then sorts results into the two lists in job
     * order. An IOException or HttpException raised by a job is rethrown as is, any other error is
     * wrapped in an IOException, and in either case nothing is added to either list.
     */
    protected void runJobs(List<BaseTransferJob<Map.Entry<String, Boolean>>> pJobs, List<String> pBulkDeleteKeys, List<String> pSingleDeleteKeys) throws IOException, HttpException {
        if(pJobs.size() > 0) {
            for(BaseJob<Map.Entry<String,Boolean>> job : pJobs) {
                mSwiftSession.getOrCreateBrowseExecutor().submit(job);
            }
            
            WaitForAll waitForAll = new WaitForAll(pJobs.toArray(new BaseJob[0]));
            
            waitForAll.run();

            if(waitForAll.getError() != null) {
                if(waitForAll.getError() instanceof IOException) {
                    throw ((IOException)waitForAll.getError());
                } else if(waitForAll.getError() instanceof HttpException) {
                    throw ((HttpException)waitForAll.getError());
                } else {
                    throw new IOException("Failed to determine if object is a static large object: "+waitForAll.getError(),waitForAll.getError());
                }
            }
            
            for(BaseJob<Map.Entry<String,Boolean>> job : pJobs) {
                String key = job.getResult().getKey();
                if(job.getResult().getValue()) {
                    pBulkDeleteKeys.add(key);
                    // A key ending in a slash is also bulk-deleted without it, e.g. "logs/" adds
                    // both "logs/" and "logs".
                    if(key.endsWith("/")) {
                        pBulkDeleteKeys.add(key.substring(0, key.length()-1));
                    }
                } else {
                    pSingleDeleteKeys.add(key);
                }
            }
        }
    }
        
    /**
     * True when the key ends with the session's partial-upload extension.
     */
    private boolean isPartialKey(String pKey) {
        return pKey.endsWith(mSwiftSession.getPartialExt());
    }

    public List<String> getSingeDeleteKeys() {
        return mSingleDeleteKeys;
    }

    public List<String[]> getBulkDeleteKeyLists() {
        return mBulkDeleteKeyLists;
    }
}
