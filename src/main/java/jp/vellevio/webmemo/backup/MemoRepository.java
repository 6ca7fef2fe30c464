/*
 * Declares the memo storage contract: builders that turn page data into ContentValues, cursor
 * queries, and edits addressed by an int id or a URL. Sorted queries take a sort column string
 * paired with a SortOrder value. Write operations report their outcome as a boolean or an int, and
 * several can also throw BookmarkException.
 */
package jp.vellevio.webmemo.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;

import jp.vellevio.webmemo.backup.MemoContract.ArchiveFormat;
import jp.vellevio.webmemo.backup.MemoContract.ImageFormat;
import jp.vellevio.webmemo.backup.MemoContract.SaveFormat;
import jp.vellevio.webmemo.backup.MemoContract.SortOrder;
import jp.vellevio.webmemo.exception.BookmarkException;

/**
 * Operations on memos, addressed by int id or by URL, with sorted, per-folder and filtered
 * queries.
 */
public interface MemoRepository {

  int countAll();

  int bulkInsert(final Uri uri, final ContentValues[] values);

  int countBySaveFormat(final SaveFormat saveFormat);

  /**
   * The three builders share title, url, favicon and thumbnail. They differ only in the saved
   * file's path plus its encoding or format, and each may reject its input with BookmarkException.
   */
  ContentValues buildMemoValues(String title, String url, byte[] favicon, byte[] thumbnail, String htmlFilePath, String htmlFileEncoding) throws BookmarkException;

  ContentValues buildImageValues(String title, String url, byte[] favicon, byte[] thumbnail, String imageFilePath, ImageFormat imageFormat) throws BookmarkException;

  ContentValues buildArchiveValues(String title, String url, byte[] favicon, byte[] thumbnail, String webArchiveFilePath, ArchiveFormat archiveFormat) throws BookmarkException;

  Cursor queryById(final int id);

  /**
   * The order is given by the same pair of sort string and SortOrder that queryFiltered and
   * queryBySort take, scoped here to one folder id.
   */
  Cursor queryFolderSorted(final int folderId, final String sort, final SortOrder order);

  Cursor queryByUrl(final String url);

  /**
   * includeProjection is an extra flag on top of the text query and the sort pair.
   */
  Cursor queryFiltered(final String query, final String sort, final SortOrder order, final boolean includeProjection);

  Cursor queryBySort(final String sort, final SortOrder order);

  boolean updateFolder(final int id, final int folderId) throws BookmarkException;

  boolean updateTitle(final int id, final String title, final String url);

  /**
   * Takes the live WebView with the target folder id rather than prepared values. Failure can come
   * back as false or as a thrown BookmarkException.
   */
  boolean saveFromWebView(String title, String url, WebView webView, final int folderId) throws BookmarkException;

  boolean deleteById(final int id);

  /**
   * Returns a single path string for the row, where the query methods return a Cursor.
   */
  String getPathById(final int id);

  boolean moveUp(final int id);

  boolean moveDown(int id);

  boolean updateVisit(int id);
}
