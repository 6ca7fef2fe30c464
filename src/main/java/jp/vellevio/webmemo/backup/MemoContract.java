/*
 * Content provider URIs for memos and folders, plus enums naming the sort orders, image formats,
 * save formats and archive formats that the backup code switches on.
 */
package jp.vellevio.webmemo.backup;

import android.net.Uri;

public interface MemoContract {

  Uri AUTHORITY_URI = Uri.parse("content://jp.vellevio.webmemo.provider");
  Uri MEMOS_URI = Uri.parse("content://jp.vellevio.webmemo.provider/gamenmemos");
  Uri FOLDER_URI = Uri.parse("content://jp.vellevio.webmemo.provider/gamenmemos/folder");

  enum SortOrder {
    ASC, DESC
  }

  enum ImageFormat {
    JPG, PNG, PIC, UNKNOWN
  }

  enum SaveFormat {
    WEBARCHIVE, HTML, IMAGE, UNKNOWN
  }

  enum ArchiveFormat {
    NOT_SUPPORTED, XML, MHTML
  }
}
