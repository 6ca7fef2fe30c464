/*
 * A three-method contract; callers can ask both yes-or-no questions before calling migrate, whose
 * failures surface as StorageException.
 */
package jp.vellevio.webmemo.backup;

import jp.vellevio.webmemo.exception.StorageException;

/**
 * Moves the earlier version's pages into memos: tells whether there are pages to move and
 * whether they were already moved, and moves them.
 */
public interface Migration {
  void migrate() throws StorageException;

  boolean isMigrated();

  boolean isMigrationRequired();
}
