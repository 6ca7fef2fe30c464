/*
 * Checked exception for backup failures that keeps a readable error code beside the "code:
 * message" text.
 */
package jp.vellevio.webmemo.service.exception;

import java.io.IOException;

public class BackupServiceException extends Exception {

    public final String errorCode;

    /**
     * The no-argument form always reports an unsupported zip format and attaches no cause.
     */
    public BackupServiceException() {
       super(String.format("%s: %s",
                            "unsupported_file_format",
                            "unsupported zip file format"));
        errorCode = "unsupported_file_format";
    }

    public BackupServiceException(String errorCode, String msg, IOException e) {
        // The IOException is kept as the cause so its stack trace survives.
        super(String.format("%s: %s", errorCode, msg), e);
        this.errorCode = errorCode;
    }
}
