/*
 * Checked exception for backup and restore failures; each constructor formats the message as
 * "code: message", optionally keeping a cause.
 */
package jp.vellevio.webmemo.exception;

/**
 * バックアップ・復元のException
 *
 */
public final class BackupException extends Exception {
	public BackupException(String code, String message) {
		super(String.format("%s: %s", code, message));
	}
	public BackupException(String code, String message, Throwable cause) {
		super(String.format("%s: %s", code, message), cause);
	}
}
