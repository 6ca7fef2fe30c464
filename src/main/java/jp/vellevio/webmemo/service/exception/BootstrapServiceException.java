/*
 * Checked exception for bootstrap failures that carries no message or cause.
 */
package jp.vellevio.webmemo.service.exception;

public class BootstrapServiceException extends Exception {
}
