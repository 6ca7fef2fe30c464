package jp.vellevio.webmemo.backup;

import android.database.Cursor;

import java.util.List;

import jp.vellevio.webmemo.exception.FolderException;

/**
 * Updates and id lookups throw FolderException; counts, cursor queries and per-folder lists
 * declare no checked exceptions.
 */
public interface MemoRepository {

    int getTotal();

    int getCount();

    Cursor queryAll();

    boolean updateFlag(int memoId, int targetFlag) throws FolderException;

    int lookupId(int index, String orderBy) throws FolderException;

    Cursor queryFiltered(int filterId, String filterWord, MemoContract.SortOrder order);

    boolean updateField(int memoId, String value) throws FolderException;

    boolean exists(int memoId) throws FolderException;

    List<Integer> getIds(int folderId);

    List<String> getTitles(int folderId);

    int getCountFor(int folderId);
}
