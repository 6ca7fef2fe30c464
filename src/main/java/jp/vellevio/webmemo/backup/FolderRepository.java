/*
 * Operations on a tree of folders addressed by integer ids, where each folder has one parent;
 * callers get the root through getRootFolderId rather than assuming its id.
 */
package jp.vellevio.webmemo.backup;

import android.database.Cursor;

import java.util.List;

import jp.vellevio.webmemo.exception.FolderException;

/**
 * Updates and id lookups throw FolderException; counts, cursor queries and per-folder lists
 * declare no checked exceptions.
 */
public interface FolderRepository {

    int getTotal();

    int getRootFolderId();

    Cursor queryAll();

    boolean move(int folderId, int parentId) throws FolderException;

    int create(int parentId, String name) throws FolderException;

    /**
     * Sort key and direction are given on each call, so every child listing chooses its own order.
     */
    Cursor queryChildren(int parentId, String sortKey, MemoContract.SortOrder order);

    boolean rename(int folderId, String name) throws FolderException;

    boolean delete(int folderId) throws FolderException;

    List<Integer> getPathIds(int folderId);

    List<String> getPathNames(int folderId);

    int getParentId(int folderId);
}
