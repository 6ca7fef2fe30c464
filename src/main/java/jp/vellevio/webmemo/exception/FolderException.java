/*
 * Checked exception for folder failures whose message is formatted as "code: message".
 */
package jp.vellevio.webmemo.exception;

/**
 * フォルダのException
 *
 */
public final class FolderException extends Exception {
	public FolderException(String code, String message) {
		super(String.format("%s: %s", code, message));
	}
}
