/*
 * Checked exception for bookmark failures whose message is formatted as "code: message".
 */
package jp.vellevio.webmemo.exception;

/**
 * ブックマークのException
 *
 */
public final class BookmarkException extends Exception {
	public BookmarkException(String code, String message) {
		super(String.format("%s: %s", code, message));
	}
}
