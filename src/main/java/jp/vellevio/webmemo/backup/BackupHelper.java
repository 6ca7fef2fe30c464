/*
 * Static helpers for memo backups and page repair. countMemos inspects a zipped backup:
 * extractDatabaseFromZip copies the database entry to a temporary file, which is opened read-only,
 * queried and deleted. Other helpers copy files to content URIs, save the last backup's details to
 * preferences, make and decode thumbnails, load images and swap the external files directory for a
 * placeholder in paths. restoreWebArchive and restoreHtml both go through repairBackup, which
 * reads PageStore after init and rebuildOrder, then copies a matching page's directory. Deletion
 * is routed through deleteRecursively, which refuses paths outside the external files directory.
 */
package jp.vellevio.webmemo.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.backup.MemoContract.ImageFormat;
import jp.vellevio.webmemo.backup.MemoContract.SaveFormat;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.page.PageStore;
import jp.vellevio.webmemo.util.WebMemoUtils;

public final class BackupHelper {

  private static final String CHARSET_NAME = "UTF-8";

  // Returns the memo count of the backup, or -1 (cannot open), -2 (no database in zip),
  // -3 (database error) or -9 (no rows).
  public static int countMemos(final Context context, final Uri contentUri) {
    final ContentResolver contentResolver = context.getContentResolver();

    ParcelFileDescriptor fileDescriptor = null;
    File tempDbFile = null;
    SQLiteDatabase db = null;
    Cursor cursor = null;
    // The -1 start value is returned unchanged when the URI cannot be opened.
    int returnCount = -1;
    try {
      fileDescriptor = contentResolver.openFileDescriptor(contentUri, "r");
    } catch (FileNotFoundException ex) {
      return returnCount;
    }

    // A null result, meaning no matching entry or a read error, is reported as -2.
    tempDbFile = extractDatabaseFromZip(context, fileDescriptor.getFileDescriptor());

    if (tempDbFile == null) {
      returnCount = -2;
      closeQuietly(fileDescriptor);
    } else {
      if (fileDescriptor != null) {
        try {
          fileDescriptor.close();
        } catch (final IOException ignored) {
        }
      }

      try {
        db = SQLiteDatabase.openDatabase(tempDbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        // Set before the query, so a table with no rows leaves -9 rather than 0.
        returnCount = -9;
        cursor = db.rawQuery("SELECT * FROM gamenmemos", null);
        if (cursor != null) {
          if (cursor.moveToNext()) {
            returnCount = cursor.getCount();
          }
          cursor.close();
        }
      } catch (final Exception e) {
        // Any failure while opening or querying, such as a file that is not a database or has no
        // gamenmemos table, maps to -3.
        returnCount = -3;
      } finally {
        if (db != null) {
          db.close();
        }
        // Runs on every path after a successful extraction, so the temporary copy never outlives
        // this call.
        if (tempDbFile != null) {
          tempDbFile.delete();
        }
      }
    }
    return returnCount;
  }

  /**
   * The capture is display-wide and 4/5 as tall, with the division done first: a 1080 px display
   * gives 216 * 4 = 864 px. That 5:4 shape matches the 250x200 dp thumbnail, so scaling keeps the
   * aspect ratio. RGB_565 drops alpha.
   */
  public static Bitmap captureViewBitmap(final Context context, final View view) {
    final Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    final Point displayDimensions = new Point();
    display.getSize(displayDimensions);
    final int displayWidth = displayDimensions.x;
    final int thumbWidth = WebMemoUtils.dpToPx(context, 250);
    final int thumbHeight = WebMemoUtils.dpToPx(context, 200);
    final int bmpWidth = displayWidth;
    final int bmpHeight = (displayWidth / 5) * 4;

    final Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
    final Canvas cv = new Canvas(bmp);
    view.draw(cv);
    final Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, thumbWidth, thumbHeight, true);

    // Only the scaled copy is returned, so the full-size capture is released here.
    if (!bmp.isRecycled()) {
      bmp.recycle();
    }

    return scaledBmp;
  }

  /**
   * Uses only the first memo row matching the URL. It returns null when there is no cursor, no row
   * or no thumbnail blob.
   */
  public static Bitmap loadThumbnail(final Context context, final String path) {
    final ContentMemoStore memoRepository = new ContentMemoStore(context);
    Bitmap returnBitmap = null;
    final Cursor memo = memoRepository.queryByUrl(path);
    if (memo != null) {
      if (memo.moveToFirst()) {
        final byte[] thumbnail = memo.getBlob(memo.getColumnIndex("thumbnail"));
        if (thumbnail != null) {
          final BitmapFactory.Options opt = new BitmapFactory.Options();
          // Decodes at 1/4 width and 1/4 height, which is 1/16 of the pixels.
          opt.inSampleSize = 4;
          returnBitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, opt);
        }
      }
      memo.close();
    }

    return returnBitmap;
  }

  /**
   * JPG and PNG are decoded from the file path and PIC is read as a serialized Picture. UNKNOWN
   * yields null.
   */
  public static Drawable loadImageDrawable(final String path, final ImageFormat format) {
    if (format == ImageFormat.JPG || format == ImageFormat.PNG) {
      return Drawable.createFromPath(path);
    } else if (format == ImageFormat.PIC) {
      return loadPictureDrawable(path);
    }

    return null;
  }

  /**
   * Returns null when the file is missing or no Picture could be read. The stream is closed in all
   * cases.
   */
  private static PictureDrawable loadPictureDrawable(final String path) {
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(path);
      final Picture picture = Picture.createFromStream(inputStream);
      if (picture != null) {
        return new PictureDrawable(picture);
      }
    } catch (final FileNotFoundException e) {
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (final IOException e2) {
        }
      }
    }
    return null;
  }

  /**
   * Reads entries in order and takes the first whose name begins with "databases/gamenmemo.db".
   * Its bytes go to a temporary file in the external cache directory. On an IOException any
   * partial file is deleted and null is returned; null also means no entry matched.
   */
  private static File extractDatabaseFromZip(final Context context, final FileDescriptor fileDescriptor) {

    final FileInputStream fileStream = new FileInputStream(fileDescriptor);
    final ZipInputStream zipStream = new ZipInputStream(fileStream);
    File tempDbFile = null;

    try {
      ZipEntry zipEntry = zipStream.getNextEntry();

      while (zipEntry != null) {
        if (zipEntry.getName().startsWith("databases/gamenmemo.db")) {
          final byte[] bytes = ByteStreams.toByteArray(zipStream);
          tempDbFile = File.createTempFile("gamenmemo.db", ".tmp", context.getExternalCacheDir());
          Files.write(bytes, tempDbFile);
          break;
        } else {
          // Skips the rest of the current entry before moving to the next one.
          zipStream.closeEntry();
          zipEntry = zipStream.getNextEntry();
        }
      }
    } catch (final IOException e) {
      if (tempDbFile != null) {
        tempDbFile.delete();
      }
      tempDbFile = null;
    } finally {
      // Closing the zip stream also closes the FileInputStream wrapped around the caller's
      // descriptor.
      closeQuietly(zipStream);
    }

    return tempDbFile;
  }

  /**
   * Overwrites the single set of last-backup keys in the "AppConf" preferences. Only the path part
   * of the URI is stored, not the full URI string. commit writes synchronously.
   */
  public static void saveBackupInfo(final Context context, final Uri contentUriPath, final long zippedDbBackupMillis,
      final String displayName, final String fileSize, final int memoCount) {
    final SharedPreferences sp = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
    final SharedPreferences.Editor ed = sp.edit();
    ed.putLong("last_backup_time", zippedDbBackupMillis);
    ed.putString("last_backup_content_uri", contentUriPath.getPath());
    ed.putString("last_backup_file_name", displayName);
    ed.putString("last_backup_file_size", fileSize);
    ed.putInt("last_backup_memo_count", memoCount);
    ed.commit();
  }

  /**
   * The destination is opened in "w" mode. Errors while copying propagate as IOException.
   */
  public static void copyFileToUri(final Context context, final Uri contentUri, final File srcFile)
      throws IOException {
    final FileInputStream srcFIS = new FileInputStream(srcFile);
    final ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(contentUri, "w");
    final FileOutputStream dstFOS = new FileOutputStream(fileDescriptor.getFileDescriptor());
    try {
      copyStream(srcFIS, dstFOS);
      // Closed explicitly inside the try so that close failures reach the caller. The quiet closes
      // in finally then cover the error paths.
      dstFOS.close();
      fileDescriptor.close();
    } finally {
      closeQuietly(srcFIS);
      closeQuietly(dstFOS);
      closeQuietly(fileDescriptor);
    }
  }

  /**
   * Swallows IOException only; callers pass a non-null stream.
   */
  private static void closeQuietly(final Closeable closeable) {
    try {
      closeable.close();
    } catch (final IOException ignored) {
    }
  }

  /**
   * Copies in 1 KB chunks until read returns -1. Neither stream is closed here.
   */
  private static void copyStream(final InputStream input, final OutputStream output) throws IOException {
    final byte[] buffer = new byte[1024];
    while (true) {
      final int count = input.read(buffer);
      if (count == -1) {
        break;
      }
      output.write(buffer, 0, count);
    }
  }

  // Only deletes inside the app's external files directory.
  public static boolean deleteRecursively(final Context context, final File file) {
    boolean result = false;
    final String checkPath = file.getAbsolutePath();
    // The absolute path must start with the external files directory and must not contain "..".
    // Anything else returns false without touching the disk.
    if (checkPath.startsWith(context.getExternalFilesDir(null).getAbsolutePath()) && !checkPath.contains("..")) {
      if (file.isDirectory()) {
        final String[] children = file.list();
        // Children are deleted before their directory. The first failing child ends the walk with
        // false, leaving the remaining entries in place.
        for (int i = 0; i < children.length; i++) {
          final boolean success = deleteRecursively(context, new File(file, children[i]));
          if (!success) {
            return result;
          }
        }
      }
      result = file.delete();
    }
    return result;
  }

  /**
   * Any exception thrown during the repair is turned into false.
   */
  public static boolean restoreWebArchive(final Context context, final String oldTitle, final String oldUrl,
      final String newWebArchiveFilePath) {
    boolean result = false;

    try {
      result = repairBackup(context, SaveFormat.WEBARCHIVE, oldTitle, oldUrl, newWebArchiveFilePath);
    } catch (final Exception ignored) {
    }

    return result;
  }

  private static boolean repairBackup(final Context context, final MemoContract.SaveFormat saveFormat,
      final String oldTitle, final String oldUrl, final String newFilePath) {

    final File newFile = new File(newFilePath);

    // A repair only starts when the target file is missing. If it already exists, false is
    // returned and no event is sent.
    if (!newFile.exists()) {
      AnalyticsHelper.sendContextEvent(context, AnalyticsEvents.EventCategory.Repair,
          AnalyticsEvents.EventAction.RepairTrying);
    } else {
      return false;
    }

    PageStore.init(context);
    PageStore.rebuildOrder();

    // Checks at most 256 PageStore slots and stops at the first slot whose picId is -1. Slots
    // without content are skipped.
    for (int i = 0; i < 256; i++) {
      final long picId = PageStore.getPicId(i);
      if (picId == -1) {
        break;
      }

      if (!PageStore.hasContent(i)) {
        continue;
      }
      final String oldStoredUrl = PageStore.getUrl(i);
      final String oldStoredTitle = PageStore.getTitle(i);
      String legacyFilePath = null;

      // Only WEBARCHIVE and HTML pick a legacy path.
      if (saveFormat == SaveFormat.WEBARCHIVE) {
        legacyFilePath = PageStore.getWebArchiveFilePath(i);
      } else if (saveFormat == SaveFormat.HTML) {
        legacyFilePath = PageStore.getHtmFilePath(i);
      }

      // DBに保存されたURL、タイトルか一致する場合
      if (oldStoredUrl.equals(oldUrl) && oldStoredTitle.equals(oldTitle)) {
        // Parents are found by cutting at the last "/": "/x/y/page.html" becomes "/x/y".
        final String oldDirPath = getParentPath(legacyFilePath);
        final String newDirPath = getParentPath(newFilePath);
        final File oldArchive = new File(legacyFilePath);
        // The legacy file itself must exist before its whole directory is copied.
        if (!oldArchive.exists()) {
          AnalyticsHelper.sendContextEvent(context, AnalyticsEvents.EventCategory.Repair,
              AnalyticsEvents.EventAction.RepairLegacyFileNotFound);
          return false;
        }

        // Only the first slot matching both URL and title is used, and its result is returned
        // right away.
        final boolean result = copyDirectory(oldDirPath, newDirPath);
        if (result) {
          AnalyticsHelper.sendContextEvent(context, AnalyticsEvents.EventCategory.Repair,
              AnalyticsEvents.EventAction.RepairCompleted);
        } else {
          AnalyticsHelper.sendContextEvent(context, AnalyticsEvents.EventCategory.Repair,
              AnalyticsEvents.EventAction.RestoreFailed);
        }
        return result;
      }
    }

    AnalyticsHelper.sendContextEvent(context, AnalyticsEvents.EventCategory.Repair,
        AnalyticsEvents.EventAction.RepairNoMatchingData);
    return false;
  }

  /**
   * Copies the direct children of the source directory into the destination, which is created
   * first. A subdirectory child makes FileInputStream throw, which ends the copy with false. False
   * is also returned when the source cannot be listed.
   */
  private static boolean copyDirectory(final String sourceDirectoryPath, final String destinationDirectoryPath) {
    boolean result = false;

    final File destinationFolder = new File(destinationDirectoryPath);
    try {
      destinationFolder.mkdirs();
    } catch (final Exception e) {
      return result;
    }

    FileInputStream fin = null;
    FileOutputStream fout = null;
    try {
      final File[] src = new File(sourceDirectoryPath).listFiles();
      if (src != null) {
        for (final File file : src) {
          final File dst = new File(destinationDirectoryPath + "/" + file.getName());
          fin = new FileInputStream(file);
          fout = new FileOutputStream(dst);
          final FileChannel inChannel = fin.getChannel();
          final FileChannel outChannel = fout.getChannel();
          // Copies the whole file in one channel transfer from offset 0.
          inChannel.transferTo(0, inChannel.size(), outChannel);
          fin.close();
          fout.close();
        }
        result = true;
      }
    } catch (final Exception e) {
      WebMemoUtils.closeQuietly(fin);
      WebMemoUtils.closeQuietly(fout);
    }

    return result;
  }

  /**
   * PNG is lossless, so the quality value of 100 has no effect.
   */
  public static byte[] bitmapToPng(final Bitmap bitmap) {
    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
    return byteArrayOutputStream.toByteArray();
  }

  /**
   * Returns "Unknown" when the query gives no cursor or no row.
   */
  public static String getDisplayName(final Context context, final Uri contentUriPath) {
    String result = "Unknown";
    final Cursor cursor = context.getContentResolver().query(contentUriPath, null, null, null, null);
    try {
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          final int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          result = cursor.getString(nameIndex);
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Replaces every occurrence of the external files directory path with "${EXTERNAL_FILES_DIR}",
   * so a stored path can be resolved again by fromPortablePath.
   */
  public static String toPortablePath(final Context context, final String path) {
    return path.replace(context.getExternalFilesDir(null).getAbsolutePath(), "${EXTERNAL_FILES_DIR}");
  }

  /**
   * Returns null for a null or empty path, or one with no "/".
   */
  private static String getParentPath(final String path) {
    if (Strings.isNullOrEmpty(path) || !path.contains("/")) {
      return null;
    }
    return path.substring(0, path.lastIndexOf("/"));
  }

  public static boolean restoreHtml(final Context context, final String oldTitle, final String oldUrl,
      final String newHtmFilePath) {
    boolean result = false;

    try {
      result = repairBackup(context, SaveFormat.HTML, oldTitle, oldUrl, newHtmFilePath);
    } catch (final Exception ignored) {
    }

    return result;
  }

  /**
   * Reads the provider's SIZE column as text. It stays "Unknown" when there is no cursor or row,
   * or the size is null.
   */
  public static String getFileSize(final Context context, final Uri contentUriPath) {
    String result = "Unknown";
    final Cursor cursor = context.getContentResolver().query(contentUriPath, null, null, null, null);
    try {
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          final int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
          if (!cursor.isNull(sizeIndex)) {
            result = cursor.getString(sizeIndex);
          }
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Reverses toPortablePath using the current external files directory.
   */
  public static String fromPortablePath(final Context context, final String path) {
    return path.replace("${EXTERNAL_FILES_DIR}", context.getExternalFilesDir(null).getAbsolutePath());
  }

  /**
   * Deletes the directory containing path, under deleteRecursively's path checks. A bare file name
   * has no parent and returns false.
   */
  public static boolean deleteParentDirectory(final Context context, final String path) {
    boolean result = false;

    final File file = new File(path);
    final File parentDirPath = file.getParentFile();
    if (parentDirPath != null) {
      result = deleteRecursively(context, parentDirPath);
    }

    return result;
  }
}
