/*
 * Checked exception for storage failures; each constructor formats the message as "code: message",
 * optionally keeping a cause.
 */
package jp.vellevio.webmemo.exception;

/**
 * ストレージのException
 *
 */
public final class StorageException extends Exception {
	public StorageException(String code, String message) {
		super(String.format("%s: %s", code, message));
	}
	public StorageException(String code, String message, Throwable cause) {
		super(String.format("%s: %s", code, message), cause);
	}
}
