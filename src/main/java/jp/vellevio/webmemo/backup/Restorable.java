package jp.vellevio.webmemo.backup;

import jp.vellevio.webmemo.exception.StorageException;

/**
 * A backup source that reports whether it is valid and restorable, and restores itself.
 */
public interface Restorable {
  void restore() throws StorageException;

  boolean canRestore();

  boolean isValid();
}
