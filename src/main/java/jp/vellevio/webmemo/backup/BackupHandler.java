/*
 * A contract with no state of its own; implementations decide how the zip is written and read.
 */
package jp.vellevio.webmemo.backup;

import android.net.Uri;

import jp.vellevio.webmemo.exception.BackupException;

/**
 * Backs the memos up to a zip at a URI and restores them from one; failures are reported as
 * BackupException.
 */
public interface BackupHandler {
    void backupTo(Uri uri) throws BackupException;
    void restoreFrom(Uri uri) throws BackupException;
}
