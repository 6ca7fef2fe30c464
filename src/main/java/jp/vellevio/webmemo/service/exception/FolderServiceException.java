/*
 * Checked exception for folder operations with the text "type: message", no cause, and no separate
 * error type.
 */
package jp.vellevio.webmemo.service.exception;

public class FolderServiceException extends Exception {

    public FolderServiceException(String errorType, String message) {
        super(String.format("%s: %s", errorType, message));
    }
}
