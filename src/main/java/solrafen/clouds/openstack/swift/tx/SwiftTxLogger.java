package solrafen.clouds.openstack.swift.tx;

import solrafen.frameworks.httpclient.tx.TxLog;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Swift transaction logger.
 *
 */
public class SwiftTxLogger extends TxLog {

    /**
     * Retrieves the order <code>String</code> corresponding to the column headers
     *
     *
     * @return  column headers
     */
    @Override
    protected String getColumnHeaders() {
        // The header text comes from the record class so that the column list lives in one place.
        return SwiftTxLogRecord.getColumnHeaders();
    }

    /**
     * Build a successful TxLogRecord
     *
     * @param context
     * @param req
     * @param response
     * @return Success TxLogRecord
     */
    @Override
    protected TxLogRecord buildTxLogRecord(final HttpContext context, final HttpUriRequest req, final HttpResponse response) {
        return new SwiftTxLogRecord(context, req, response);
    }

    /**
     * Build a failed TxLogRecord
     *
     * @param context
     * @param req
     * @param exception
     * @return Failed TxLogRecord
     */
    @Override
    protected TxLogRecord buildTxLogRecord(final HttpContext context, final HttpUriRequest req, final Exception exception) {
        return new SwiftTxLogRecord(context, req, exception);
    }

    /**
     * Fills in the Swift-specific fields of a log record. Fields that Swift responses do not carry
     * come back as null or -1.
     */
    protected static class SwiftTxLogRecord extends TxLogRecord {

        /**
         * Constructs a successful <code>SwiftTxLogRecord</code> object based on the request,
         * response and context received.
         * @param context
         * @param req
         * @param response
         */
        SwiftTxLogRecord(final HttpContext context, final HttpUriRequest req, final HttpResponse response) {
            super(context, req, response);
        }

        /**
         * Constructs a failed <code>SwiftTxLogRecord</code> object based on the request,
         * exception and context received.
         * @param context
         * @param req
         * @param exception
         */
        SwiftTxLogRecord(final HttpContext context, final HttpUriRequest req, final Exception exception) {
            super(context, req, exception);
        }

        /**
         * Returns the column headers <code>String</code>
         *
         * @return Column Headers
         */
        public static String getColumnHeaders() {
            // Tab-separated header line. The Swift transaction id sits under x-trans-id. The "-"
            // column follows it, in the place of a secondary request id, which this record never
            // supplies.
            return "#\t method\t http-code\t host\t path\t query\t x-trans-id\t -\t server-date\t ETag\t ip\t size(bytes)\t t-millis\t Mbps ";
        }

        /**
         * Returns the response error code; always -1 for Swift
         * @return -1
         */
        @Override
        protected int getResponseErrorCode() {
            // SWIFT doesn't return an error code
            return -1;
        }

        /**
         * Returns the request-id from the response message
         * @return request-id from the response message or null if none
         */
        @Override
        protected String getRequestId() {
            // Stays null for a record built from an exception, which has no response, and also
            // when the header is absent.
            String result = null;
            if(getResponse() != null) {
                // Only the first X-Trans-Id header is used if several are present.
                Header h = getResponse().getFirstHeader("X-Trans-Id");
                result = h == null? null : h.getValue();
            }
            return result;
        }

        /**
         * Swift doesn't output secondary request id to result string
         * @return null
         */
        @Override
        protected String getRequestId2() {
            // This and the error getters below always return null, so those fields are empty in
            // every Swift log line.
            return null;
        }

        /**
         * Swift responses doesn't contain an error server date.
         */
        @Override
        protected String getErrorServerDate() {
            return null;
        }

        /**
         * Swift responses doesn't contains an error ETag.
         */
        @Override
        protected String getErrorETag() {
            return null;
        }

        /**
         * Swift responses doesn't contains an error message.
         */
        @Override
        protected String getErrorMessage() {
            return null;
        }
    }
}
