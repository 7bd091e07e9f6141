/*
 * Decides which Swift failures should be retried and turns client exceptions into proxy trap
 * errors; TRANSLATOR exposes that conversion as an ErrorTranslator for job code. A 403 becomes an
 * invalid-login trap, any other FilesException becomes a transfer error, and other throwables pass
 * through unchanged.
 */
package solrafen.clouds.openstack.swift;

import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.httpclient.HttpErrors;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.job.BaseReadJob;
import solrafen.frameworks.transfer.job.BaseTransferJob;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

import com.rackspacecloud.client.cloudfiles.FilesAuthorizationException;
import com.rackspacecloud.client.cloudfiles.FilesException;
import com.rackspacecloud.client.cloudfiles.FilesInvalidNameException;

import java.io.IOException;

import javax.net.ssl.SSLPeerUnverifiedException;

public class SwiftErrors extends HttpErrors {
    
    public static final ErrorTranslator
    TRANSLATOR = new ErrorTranslator()  {
        @Override
        public Throwable translate(Throwable pT) {
            // pT has static type Throwable, so this binds to the Throwable overload, which
            // dispatches by runtime type.
            return translateToTrap(pT);
        }
    };
    
    /**
     * SSL peer failures and incomplete or not-ready reads are always retried. A FilesException is
     * never retried for an invalid name or an authorization failure, and always retried for status
     * 500, 503, 301 or 408. Any other FilesException, BrowseException or IOException depends on
     * hasRecoverableCause, and anything else returns false.
     */
    public static boolean isRecoverable(Throwable pThrowable) {
        if (pThrowable instanceof SSLPeerUnverifiedException) {
            return true;
        }
        if (pThrowable instanceof BaseReadJob.IncompleteRead ||
            pThrowable instanceof BaseReadJob.SourceNotReady) 
            return true;
        if (    pThrowable instanceof FilesException ||
                pThrowable instanceof BrowseException ||
                pThrowable instanceof IOException) {
            if (pThrowable instanceof FilesException) {
                if (    pThrowable instanceof FilesInvalidNameException ||
                        pThrowable instanceof FilesAuthorizationException)
                    return false;
                FilesException se = (FilesException)pThrowable;
                int err = se.getHttpStatusCode();
                if (    err == 500 ||
                        err == 503 || 
                        err == 301 ||
                        err == 408
                        ) 
                    return true;
            }
            return hasRecoverableCause(pThrowable);
        }
        return false;
    }
    
    /**
     * Jobs get the session's retry handler, not one of their own.
     */
    public static void setRetryHandlerTo(SwiftSession pSession, BaseTransferJob pSwiftJob) {
        pSwiftJob.setRetryHandler(pSession.getJobRetryHandler());
    }
    
    public static TrapException translateToTrap(FilesException se) {
        return se.getHttpStatusCode() == 403 ?
                new TrapException(TrapError.INVALID_LOGIN_PASSWORD, "Access Denied", se) :
            new TrapException(TrapError.TRANSFER_ERROR, 
                            String.valueOf(se),
                            se);
    }

    /**
     * The instanceof check sends FilesException to the specific overload at run time; a call with
     * static type Throwable would otherwise always land here.
     */
    public static Throwable translateToTrap(Throwable t) {
        if (t instanceof FilesException) {
            return translateToTrap((FilesException)t);
        }
        return t;
    }
}
