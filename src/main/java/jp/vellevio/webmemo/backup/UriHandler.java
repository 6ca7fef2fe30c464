package jp.vellevio.webmemo.backup;

import android.net.Uri;

import jp.vellevio.webmemo.exception.BackupException;

/**
 * Failures while opening or removing a URI are reported as BackupException.
 */
public interface UriHandler {
    void openUri(Uri uri) throws BackupException;
    void removeUri(Uri fileUri) throws BackupException;
}
