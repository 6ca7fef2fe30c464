/*
 * Seeds a first-run install with sample bookmarks and folders, choosing Japanese or English
 * content by locale. provisionMemos reads favicon and thumbnail PNG bytes from assets and copies
 * six bundled MHTML pages into folders under the external files directory. It then builds rows
 * through ContentMemoStore, bulk-inserts them and records a flag in the "AppConf" preferences.
 * provisionFolders creates six folders under the root through ProviderFolderStore and records a
 * separate flag. needsMemos and needsFolders read those flags so callers can decide whether to
 * provision; each flag is set only after its inserts succeed.
 */
package jp.vellevio.webmemo.folders;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import com.google.common.io.ByteStreams;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

import jp.vellevio.webmemo.backup.FolderRepository;
import jp.vellevio.webmemo.backup.MemoContract;
import jp.vellevio.webmemo.backup.MemoRepository;
import jp.vellevio.webmemo.backup.Provisioning;
import jp.vellevio.webmemo.exception.BookmarkException;
import jp.vellevio.webmemo.exception.FolderException;
import jp.vellevio.webmemo.util.AppConstants;
import jp.vellevio.webmemo.util.WebMemoUtils;

/**
 * プロビジョニング
 *
 */
public final class ProvisioningManager implements Provisioning {
	private Context context;
	private MemoRepository bookmarks;
	/**
	 * The AppConf preferences hold provisioned_flag, provisioned_folder_db_flag and run_count;
	 * this class reads run_count but never writes it.
	 */
	private SharedPreferences prefs;
    /**
     * May be null when external storage has no files directory; createWebArchive then writes
     * nothing and returns null.
     */
    private File externalFilesDir;

	public ProvisioningManager(Context context) {
		this.context = context;
		this.bookmarks = new ContentMemoStore(context);
		this.prefs = context.getSharedPreferences("AppConf", 0);
        this.externalFilesDir = context.getExternalFilesDir(null);
	}

	/**
	 * webarchiveを作成する
	 *
	 * @param index インデックス
	 * @param assetPath アセットパス
	 * @param targetUrl ターゲットURL
	 * @return webarchiveのパス
	 */
	private String createWebArchive(int index, String assetPath, String targetUrl) {
		// Each page gets its own folder name: the fixed base time plus index seconds (index 3 adds
		// 3000 ms), formatted with AppConstants.timestampFormat and joined to the host of
		// targetUrl.
		Date baseDate = new Date(1318273200000L + (index * 1000));
		String dirName = String.format("%s-%s", AppConstants.timestampFormat.format(baseDate), WebMemoUtils.getUrlHost(targetUrl));
		// With no external directory the path starts at "/webarchives/", but the else branch below
		// then sets filePath to null.
		String dirPath = (externalFilesDir != null ? externalFilesDir.getAbsolutePath() : "") + "/webarchives/" + dirName;
		String filePath = dirPath + "/page.mht";
		// When external storage is not mounted or has no files directory, nothing is written and
		// null is returned.
		String state = Environment.getExternalStorageState();
		if (externalFilesDir != null && Environment.MEDIA_MOUNTED.equals(state)) {
			File dirFile = null;
			try {
				dirFile = new File(dirPath);
				dirFile.mkdirs();
				// The .nomedia file keeps media scanners from indexing the archive folder.
				File nomedia = new File(dirFile, ".nomedia");
				nomedia.createNewFile();
			} catch (Exception e) {
				Toast.makeText(context, String.format("Unable to create dir [%s] %s", dirPath, e.getMessage()), Toast.LENGTH_SHORT).show();
				// A directory failure returns null, so the memo row is built without an archive
				// path.
				return null;
			}
			InputStream is = null;
			OutputStream os = null;
			try {
				is = context.getAssets().open(assetPath);
				os = new FileOutputStream(new File(filePath));
				copyStream(is, os);
			} catch (IOException e) {
				// A copy failure only shows a toast and still returns filePath, unlike the
				// directory failure above, which returns null.
				Toast.makeText(context, String.format("Unable to create file [%s] %s", filePath, e.getMessage()), Toast.LENGTH_SHORT).show();
			} finally {
				closeQuietly(is);
				closeQuietly(os);
			}
		} else {
			Toast.makeText(context, "Unable to mount SD card.", Toast.LENGTH_LONG).show();
	        filePath = null;
		}
		return filePath;
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignored) {
		}
	}

	private static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[1024];
		int len = 0;
		while ((len = is.read(buf)) != -1) {
			os.write(buf, 0, len);
		}
	}

	/**
	 * アセットのバイト列を取得する
	 *
	 * @param assetPath アセットパス
	 * @return アセットのバイト列、読み込めない場合はnull
	 */
	private byte[] readAssetBytes(String assetPath) {
		// An asset that cannot be opened or read yields null, and provisionMemos passes that null
		// straight into the row values.
		byte[] bytes = null;
		InputStream is = null;
		try {
			is = context.getAssets().open(assetPath);
			bytes = ByteStreams.toByteArray(is);
		} catch (IOException ignored) {
		} finally {
			closeQuietly(is);
		}
		return bytes;
	}

	/**
	 * SharedPreferencesにプロビジョニング済を記録する
	 * 後に再度呼ばれてもプロビジョニングされない
	 */
	private void markProvisioned() {
		// commit() writes synchronously, so the flag is stored before provisionMemos returns.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("provisioned_flag", true);
		editor.commit();
	}

	@Override
	public final void provisionMemos(Locale locale) {
		String faviconDir, thumbnailDir, webarchiveDir;
		boolean isJapanese = false;
		// Only an exact match with Locale.JAPAN (ja_JP) selects the Japanese set; Japanese with
		// any other country, or with none, falls back to English.
		if (locale.equals(Locale.JAPAN)) {
			faviconDir = "provisioning-ja/favicon";
			thumbnailDir = "provisioning-ja/thumbnail";
			webarchiveDir = "provisioning-ja/webarchive";
			isJapanese = true;
		} else {
			faviconDir = "provisioning-en/favicon";
			thumbnailDir = "provisioning-en/thumbnail";
			webarchiveDir = "provisioning-en/webarchive";
			isJapanese = false;
		}
		// Index n in the favicon, thumbnail and webarchive asset names belongs to one sample page,
		// and each row below takes f, t and w with the same index.
		byte[] f0 = readAssetBytes(String.format("%s/%s", faviconDir, "00.png"));
		byte[] f1 = readAssetBytes(String.format("%s/%s", faviconDir, "01.png"));
		byte[] f2 = readAssetBytes(String.format("%s/%s", faviconDir, "02.png"));
		byte[] f3 = readAssetBytes(String.format("%s/%s", faviconDir, "03.png"));
		byte[] f4 = readAssetBytes(String.format("%s/%s", faviconDir, "04.png"));
		byte[] f5 = readAssetBytes(String.format("%s/%s", faviconDir, "05.png"));
		byte[] t0 = readAssetBytes(String.format("%s/%s", thumbnailDir, "00.png"));
		byte[] t1 = readAssetBytes(String.format("%s/%s", thumbnailDir, "01.png"));
		byte[] t2 = readAssetBytes(String.format("%s/%s", thumbnailDir, "02.png"));
		byte[] t3 = readAssetBytes(String.format("%s/%s", thumbnailDir, "03.png"));
		byte[] t4 = readAssetBytes(String.format("%s/%s", thumbnailDir, "04.png"));
		byte[] t5 = readAssetBytes(String.format("%s/%s", thumbnailDir, "05.png"));
		// targetUrl only supplies the host for the archive folder name; the bookmark URL stored in
		// each row comes from the arrays below.
		String w0 = createWebArchive(0, String.format("%s/%s/%s", webarchiveDir, "00", "page.mht"), isJapanese ? "http://www.kotsu.metro.tokyo.jp/sp/bus/index.html" : "https://en.m.wikipedia.org/wiki/Main_Page");
		String w1 = createWebArchive(1, String.format("%s/%s/%s", webarchiveDir, "01", "page.mht"), isJapanese ? "https://ponpare.jp/" : "https://mobile.twitter.com/home");
		String w2 = createWebArchive(2, String.format("%s/%s/%s", webarchiveDir, "02", "page.mht"), isJapanese ? "http://www.jikokuhyo.co.jp/search/detail/line_is/kanto_shonanmonorail?xm=6232&amp;xr=1" : "https://www.instagram.com");
		String w3 = createWebArchive(3, String.format("%s/%s/%s", webarchiveDir, "03", "page.mht"), isJapanese ? "http://cookpad.com/" : "https://m.facebook.com");
		String w4 = createWebArchive(4, String.format("%s/%s/%s", webarchiveDir, "04", "page.mht"), isJapanese ? "http://loco.yahoo.co.jp/place/g-_oKQOgsdQk-/map/?utm_source=dd_iplocal" : "https://m.ebay.com");
		String w5 = createWebArchive(5, String.format("%s/%s/%s", webarchiveDir, "05", "page.mht"), isJapanese ? "https://www.wikipedia.org" : "https://www.google.com");
		try {
			ContentValues[] values;
			if (isJapanese) {
				// Array order decides insert order, which differs from the asset index order; each
				// row still pairs its title and URL with the matching index.
				values = new ContentValues[] {
						bookmarks.buildArchiveValues("事典", "https://www.wikipedia.org", f5, t5, w5, MemoContract.ArchiveFormat.MHTML),
						bookmarks.buildArchiveValues("クーポン", "https://ponpare.jp/", f1, t1, w1, MemoContract.ArchiveFormat.MHTML),
						bookmarks.buildArchiveValues("地図", "http://loco.yahoo.co.jp/place/g-_oKQOgsdQk-/map/?utm_source=dd_iplocal", f4, t4, w4, MemoContract.ArchiveFormat.MHTML),
						bookmarks.buildArchiveValues("バス時刻表", "http://www.kotsu.metro.tokyo.jp/sp/bus/index.html", f0, t0, w0, MemoContract.ArchiveFormat.MHTML),
						bookmarks.buildArchiveValues("時刻表", "http://www.jikokuhyo.co.jp/search/detail/line_is/kanto_shonanmonorail?xm=6232&amp;xr=1", f2, t2, w2, MemoContract.ArchiveFormat.MHTML),
						bookmarks.buildArchiveValues("料理レシピ", "http://cookpad.com/", f3, t3, w3, MemoContract.ArchiveFormat.MHTML)
				};
			} else {
				values = new ContentValues[] {
						bookmarks.buildArchiveValues("Google", "https://www.google.com", f5, t5, w5, MemoContract.ArchiveFormat.MHTML),
						bookmarks.buildArchiveValues("eBay", "https://m.ebay.com", f4, t4, w4, MemoContract.ArchiveFormat.MHTML),
						bookmarks.buildArchiveValues("Facebook", "https://m.facebook.com", f3, t3, w3, MemoContract.ArchiveFormat.MHTML),
						bookmarks.buildArchiveValues("Instagram", "https://www.instagram.com", f2, t2, w2, MemoContract.ArchiveFormat.MHTML),
						bookmarks.buildArchiveValues("Twitter", "https://mobile.twitter.com/home", f1, t1, w1, MemoContract.ArchiveFormat.MHTML),
						bookmarks.buildArchiveValues("Wikipedia", "https://en.m.wikipedia.org/wiki/Main_Page", f0, t0, w0, MemoContract.ArchiveFormat.MHTML)
				};
			}
			// The flag is only set after a successful insert. A BookmarkException leaves it unset,
			// so needsMemos can still return true on a later run.
			bookmarks.bulkInsert(MemoContract.MEMOS_URI, values);
			this.markProvisioned();
		} catch (BookmarkException e) {
		}
	}

	@Override
	public final boolean needsMemos() {
		return (WebMemoUtils.getSupportedFormat() == MemoContract.ArchiveFormat.MHTML)
				&& !prefs.getBoolean("provisioned_flag", false)
				&& ((prefs.getInt("run_count", 0) == 0))
				&& (bookmarks.countAll() == 0);
	}

	@Override
	public final void provisionFolders(Locale locale) {
		try {
			FolderRepository folderDb = new ProviderFolderStore(context);
			// The root folder id is read once and all six folders are created under it.
			int rootFolderId = folderDb.getRootFolderId();
			if (locale.equals(Locale.JAPAN)) {
				folderDb.create(rootFolderId, "料理レシピ");
				folderDb.create(rootFolderId, "時刻表");
				folderDb.create(rootFolderId, "ほしい物リスト");
				folderDb.create(rootFolderId, "グルメ");
				folderDb.create(rootFolderId, "お気に入り");
				folderDb.create(rootFolderId, "その他");
			} else {
				folderDb.create(rootFolderId, "Folder A");
				folderDb.create(rootFolderId, "Folder B");
				folderDb.create(rootFolderId, "Folder C");
				folderDb.create(rootFolderId, "Folder D");
				folderDb.create(rootFolderId, "Folder E");
				folderDb.create(rootFolderId, "Folder F");
			}
			// Set only when none of the six calls threw a FolderException. Otherwise needsFolders
			// keeps returning true.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("provisioned_folder_db_flag", true);
			editor.commit();
		} catch (FolderException ignored) {
		}
	}

	@Override
	public final boolean needsFolders() {
		// True until provisionFolders has completed once.
		return !prefs.getBoolean("provisioned_folder_db_flag", false);
	}

}
