/*
 * Checked exception for memo operations with the text "type: message"; no cause is attached.
 */
package jp.vellevio.webmemo.service.exception;

public class GamenMemoServiceException extends Exception {
    public GamenMemoServiceException(String errorType, String message) {
        super(String.format("%s: %s", errorType, message));
    }
}
