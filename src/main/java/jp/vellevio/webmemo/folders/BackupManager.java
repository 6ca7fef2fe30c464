/*
 * Saves the app's webarchives, htmls and images folders plus its database file into a zip written
 * to a content URI, and restores from such a zip. backupTo builds a temporary archive in the
 * external cache directory, copies it to the URI through BackupHelper and then deletes it.
 * restoreFrom reads the URI twice: first to confirm the archive holds the database entry, then to
 * unpack every entry under the external files directory. It then copies the unpacked database over
 * the live one and deletes the unpacked databases folder. Both directions rely on the paths
 * computed once in the constructor.
 */
package jp.vellevio.webmemo.folders;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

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
import java.util.zip.ZipOutputStream;

import jp.vellevio.webmemo.backup.BackupHandler;
import jp.vellevio.webmemo.backup.BackupHelper;
import jp.vellevio.webmemo.exception.BackupException;
import jp.vellevio.webmemo.util.WebMemoUtils;

/**
 * バックアップ・復元の管理
 *
 */
public final class BackupManager implements BackupHandler {

	private Context context;
    private File externalFilesDir;
    /**
     * externalPath is the root for both the archived folders and the restore target, so an entry
     * named webarchives/x/page.mht unpacks to externalPath/webarchives/x/page.mht.
     */
    private String externalPath;
    private File databaseFile;
    private String databasePath;
    /**
     * databasesDir and databaseFilePath name where the archive's databases/gamenmemo.db entry
     * lands during restore, while databaseFile is the live database that gets overwritten from it.
     */
    private String databasesDir;
    private String databaseFilePath;
	/**
	 * Derives every path from the Context once; the field values must stay in step with the entry
	 * names that createBackupArchive writes.
	 */
	public BackupManager(Context context) {
		this.context = context;
        this.externalFilesDir = context.getExternalFilesDir(null);
		this.externalPath = externalFilesDir.getAbsolutePath();
		this.databaseFile = context.getDatabasePath("gamenmemo.db");
		this.databasePath = databaseFile.getPath();
		this.databasesDir = externalPath + "/databases";
		this.databaseFilePath = databasesDir + "/gamenmemo.db";
	}

	@Override
	public final void backupTo(Uri uri) throws BackupException {
		File targetFile = null;
		try {
			targetFile = this.createBackupArchive();
		} catch (IOException e) {
			throw new BackupException("error_during_zipping", String.format("error during zipping [%s]", e.getLocalizedMessage()), e);
		}
		try {
			BackupHelper.copyFileToUri(context, uri, targetFile);
		} catch (IOException e) {
			throw new BackupException("cannot_write_file", String.format("could not write zip file [%s]", e.getLocalizedMessage()), e);
		} finally {
			if (targetFile != null) {
				targetFile.delete();
			}
		}
	}

	/**
	 * Archive layout: webarchives/, htmls/ and images/ under their own folder names, plus
	 * databases/gamenmemo.db. Folders that do not exist are skipped. restoreFrom only accepts
	 * archives that contain that database entry name, so keep the name unchanged.
	 */
	private File createBackupArchive() throws IOException {
		// createTempFile inserts a generated part between prefix and suffix, so each backup gets
		// its own file in the external cache directory.
		File targetFile = File.createTempFile("backup.zip", ".tmp", context.getExternalCacheDir());
		ZipOutputStream zos = null;
		try {
			FileOutputStream fos = new FileOutputStream(targetFile);
			zos = new ZipOutputStream(fos);
			// An empty parent makes addDirectoryToZip prefix entries with the folder's own name,
			// so a file externalPath/webarchives/d/page.mht becomes entry webarchives/d/page.mht.
			this.addDirectoryToZip("", externalPath + "/webarchives", zos);
			this.addDirectoryToZip("", externalPath + "/htmls", zos);
			this.addDirectoryToZip("", externalPath + "/images", zos);
			// The entry name becomes "databases/" plus the file name, which matches the prefix
			// that restoreFrom checks for.
			this.addFileToZip("databases", databasePath, zos);
			zos.flush();
			// Closing writes the zip's central directory, so it has to complete before the file is
			// handed back as a finished archive.
			zos.close();
			return targetFile;
		} catch (IOException e) {
			// A half-written archive is removed and the original exception rethrown, for backupTo
			// to wrap as error_during_zipping.
			WebMemoUtils.closeQuietly(zos);
			if (targetFile != null) {
				targetFile.delete();
			}
			throw e;
		}
	}

	/**
	 * Accepts null because restoreFrom calls it in finally blocks that run even when
	 * openFileDescriptor never returned a descriptor.
	 */
	private static void closeQuietly(ParcelFileDescriptor closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignored) {
		}
	}
	/**
	 * Callers pass only streams they have just opened, so no null check is made here.
	 */
	private static void closeQuietly(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Reads until end of stream without closing either side; with a ZipInputStream that end is the
	 * end of the current entry, so restoreFrom can go on to the next entry.
	 */
	private static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[1024];
		int len = 0;
		while ((len = is.read(buf)) != -1) {
			os.write(buf, 0, len);
		}
	}

	/**
	 * Adds a single entry named parent/name; a missing source file adds nothing, and such an
	 * archive is later rejected by restoreFrom because it lacks the database entry. putNextEntry
	 * closes any earlier open entry, so no closeEntry call is needed.
	 */
	private static void addFileToZip(String parent, String sourcePath, ZipOutputStream zos) throws IOException {
		File sourceFile = new File(sourcePath);
		if (sourceFile.exists()) {
			byte[] buf = new byte[1024];
           	int len = 0;
        	FileInputStream fis = new FileInputStream(sourceFile);
        	try {
        		ZipEntry entry = new ZipEntry(parent + "/" + sourceFile.getName());
        		zos.putNextEntry(entry);
        		while ((len = fis.read(buf)) > 0) {
        			zos.write(buf, 0, len);
        		}
        	} finally {
        		closeQuietly(fis);
        	}
		}
    }

    /**
     * Recurses through addEntryToZip, adding one more directory name to the entry prefix at each
     * level; an empty directory contributes no entry.
     */
    private void addDirectoryToZip(String parent, String sourcePath, ZipOutputStream zos) throws IOException {
        File file = new File(sourcePath);
        if (file.exists()) {
            String list[] = file.list();
            for (int i = 0; i < list.length; i++) {
            	if (parent.equals("")) {
            		this.addEntryToZip(file.getName(), sourcePath + "/" + list[i], zos);
            	} else {
            		this.addEntryToZip(parent + "/" + file.getName(), sourcePath + "/" + list[i], zos);
            	}
            }
        }
    }

    /**
     * Directories go back to addDirectoryToZip with the same parent, and files become the entry
     * parent/name, copied with copyStream.
     */
    private void addEntryToZip(String parent, String sourcePath, ZipOutputStream zos) throws IOException {
        File file = new File(sourcePath);
        if (file.exists()) {
            if (file.isDirectory()) {
                this.addDirectoryToZip(parent, sourcePath, zos);
            } else {
            	FileInputStream fis = new FileInputStream(file);
            	try {
            		ZipEntry entry = new ZipEntry(parent + "/" + file.getName());
            		zos.putNextEntry(entry);
            		copyStream(fis, zos);
            	} finally {
            		closeQuietly(fis);
            	}
            }
        }
    }

	@Override
	public final void restoreFrom(Uri uri) throws BackupException {
		// First pass only scans entry names for the database entry; that stream is closed and the
		// URI is opened again for extraction.
		boolean containsDatabase = false;
		ParcelFileDescriptor pfd = null;
		try {
            ContentResolver resolver = context.getContentResolver();
            pfd = resolver.openFileDescriptor(uri, "r");
            FileDescriptor fd = pfd.getFileDescriptor();
            FileInputStream fis = new FileInputStream(fd);
            ZipInputStream zis = new ZipInputStream(fis);
            // A read error part way through the scan is swallowed, leaving containsDatabase false,
            // so a damaged archive ends in the unsupported_file_format error below.
            try {
            	ZipEntry entry = null;
				entry = zis.getNextEntry();
				while(entry != null) {
            		String name = entry.getName();
					// A prefix match, so the entry databases/gamenmemo.db written by
					// createBackupArchive passes, and the scan stops at the first match.
					if (name.startsWith("databases/gamenmemo.db")) {
						containsDatabase = true;
						break;
					}
					zis.closeEntry();
	            	entry = zis.getNextEntry();
				}
			} catch (IOException e) {
			} finally {
				closeQuietly(zis);
			}
		} catch (FileNotFoundException e) {
			throw new BackupException("cannot_read_file", String.format("could not read file [%s]", e.getLocalizedMessage()), e);
		} finally {
			closeQuietly(pfd);
		}
		if (!containsDatabase) {
			throw new BackupException("unsupported_file_format", "unsupported zip file format");
		}

		// Second pass writes every entry under externalPath, overwriting files that already exist
		// there; archives from createBackupArchive hold only file entries.
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		try {
            ContentResolver resolver = context.getContentResolver();
            pfd = resolver.openFileDescriptor(uri, "r");
            FileDescriptor fd = pfd.getFileDescriptor();
            String unzipTargetPath = this.externalPath;
    		File unzipTargetFile = new File(unzipTargetPath);
    		if (!unzipTargetFile.exists()) {
    			unzipTargetFile.mkdir();
    		}
            FileInputStream fis = new FileInputStream(fd);
            zis = new ZipInputStream(fis);
            ZipEntry entry = zis.getNextEntry();
      		while (entry != null) {
            	String name = entry.getName();
            	File newFile = new File(unzipTargetPath + "/" + name);
            	// 展開先ディレクトリの外を指すエントリは拒否する
            	if (!newFile.getCanonicalPath().startsWith(unzipTargetFile.getCanonicalPath() + File.separator)) {
            		// For example, an entry named ../x canonicalizes outside the root and stops
            		// the restore with error_during_unzipping, leaving entries written before it
            		// in place.
            		throw new IOException("invalid zip entry: " + name);
            	}
            	// The archive has no separate directory entries, so each file's parent folders are
            	// created before it is written.
            	File newDirectory = new File(newFile.getParent());
            	newDirectory.mkdirs();
            	// fos is declared outside the loop so the catch block can close a file whose copy
            	// failed.
            	fos = new FileOutputStream(newFile);
				copyStream(zis, fos);
           		fos.close();
           		zis.closeEntry();
           		entry = zis.getNextEntry();
           	}
            zis.close();
    	} catch (IOException e) {
    		WebMemoUtils.closeQuietly(fos);
    		WebMemoUtils.closeQuietly(zis);
    		closeQuietly(pfd);
    		throw new BackupException("error_during_unzipping", String.format("error during unzipping [%s]", e.getLocalizedMessage()), e);
		}

		// Third step: copy the unpacked database at databaseFilePath over the live database file;
		// transferFrom copies source.size() bytes starting at position 0.
		FileChannel destination = null, source = null;
		try {
	    	File databaseFile = new File(databaseFilePath);
	    	source = new FileInputStream(databaseFile).getChannel();
		    destination = new FileOutputStream(this.databaseFile).getChannel();
			destination.transferFrom(source, 0, source.size());
			source.close();
			destination.close();
		} catch (IOException e) {
			throw new BackupException("cannot_write_file", String.format("could not write file [%s]", e.getLocalizedMessage()), e);
		} finally {
			WebMemoUtils.closeQuietly(source);
			WebMemoUtils.closeQuietly(destination);
			closeQuietly(pfd);
		}

	    // Runs only after the copy succeeded, because every earlier failure throws first; the
	    // unpacked databases folder is then removed from externalPath.
	    File databasesDirFile = new File(databasesDir);
	    BackupHelper.deleteRecursively(context, databasesDirFile);
	}

}
