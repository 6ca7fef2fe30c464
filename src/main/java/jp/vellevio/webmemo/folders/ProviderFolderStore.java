/*
 * Stores a folder tree in a content provider at MemoContract.FOLDER_URI, where each row has an
 * _ID, a parent_id, a name and a root flag. The create, delete, move and rename methods check ids
 * with ensureExists, and delete, move and rename refuse the root folder (the row with root=1),
 * before they insert, update or delete. Tree walks go both ways: down through parent_id queries in
 * collectDescendantIds and ensureNotDescendant, and up through repeated readParentId calls in
 * getPathIds and getPathNames. delete uses a ContentMemoStore to collect memo file paths before it
 * removes the folder row, and hands them to BackupHelper only when exactly one row was deleted.
 */
package jp.vellevio.webmemo.folders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.vellevio.webmemo.backup.BackupHelper;
import jp.vellevio.webmemo.backup.MemoContract;
import jp.vellevio.webmemo.backup.FolderRepository;
import jp.vellevio.webmemo.backup.MemoRepository;
import jp.vellevio.webmemo.exception.FolderException;

public final class ProviderFolderStore implements FolderRepository {

    /**
     * Used for every content resolver call in this class; it is assigned only in the constructor.
     */
    private Context context;

    public ProviderFolderStore(final Context context) {
        this.context = context;
    }

    // Throws if candidateId is a child (at any depth) of ancestorId.
    private void ensureNotDescendant(final int ancestorId, final int
            candidateId) throws
            FolderException {
        // The direct children are collected and the cursor is closed before recursing, so only one
        // cursor is open at a time. Example: for 1→2→3, ensureNotDescendant(1, 3) finds [2] with
        // no 3, then recurses on 2, finds [3] and throws.
        final List<Integer> children = new ArrayList<>();
        final Cursor cur = context.getContentResolver().query(MemoContract
                .FOLDER_URI, null, "parent_id = " +
                String.format(Locale.US, "%d", ancestorId), null,
                null);
        if (cur != null) {
            while (cur.moveToNext()) {
                children.add(cur.getInt(cur.getColumnIndex(BaseColumns
                        ._ID)));
            }
            cur.close();
        }

        if (children.contains(candidateId)) {
            throw new FolderException("cannot_move_self_children",
                    "Cannot move folder to children");
        }
        for (final Integer childId : children) {
            ensureNotDescendant(childId, candidateId);
        }
    }

    /**
     * The caller owns the returned cursor and must close it, as readParentId and readName do.
     */
    private Cursor queryById(final int id) {
        final Cursor cur = context.getContentResolver().query(MemoContract
                .FOLDER_URI, null, BaseColumns._ID + " = " + String.format
                (Locale.US, "%d", id), null, null);
        return cur;
    }

    private List<Integer> collectDescendantIds(final int parent) {
        // Depth-first and pre-order: each child is added before its own subtree, and its cursor
        // stays open while that subtree is walked. Example: 1 has children 2 and 4, and 2 has
        // child 3, giving [2, 3, 4] if the provider returns 2 first. A folder with no children
        // gives an empty list.
        final List<Integer> ids = new ArrayList<>();
        final Cursor cursor = queryChildren(parent, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final int folder = cursor.getInt(cursor.getColumnIndex
                        (BaseColumns._ID));
                ids.add(folder);
                ids.addAll(collectDescendantIds(folder));
            }
            cursor.close();
        }
        return ids;
    }

    private int readParentId(final int folderId) {
        // -1 is returned when the row is missing or the cursor is null; the upward walks in
        // getPathIds and getPathNames stop on this value.
        int id = -1;

        final Cursor cursor = queryById(folderId);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("parent_id"));
            }
            cursor.close();
        }

        return id;
    }

    private String readName(final int folderId) {
        // An empty string stands for a missing row, and getPathNames skips it only for the
        // starting folder.
        String name = "";

        final Cursor cursor = queryById(folderId);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex("name"));
            }
            cursor.close();
        }

        return name;
    }

    private void ensureExists(final int folderId) throws FolderException {
        boolean exists = false;
        final String where = BaseColumns._ID + " = " + String.format(Locale
                .US, "%d", folderId);
        final Cursor cursor = context.getContentResolver().query(MemoContract
                .FOLDER_URI, null, where, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // A folder counts as existing only when exactly one row matches, so two rows with
                // the same id would also throw no_such_folder.
                if (cursor.getCount() == 1) {
                    exists = true;
                }
            }
            cursor.close();
        }
        if (!exists) {
            throw new FolderException("no_such_folder", String.format
                    ("No such folder. id[%d]", folderId));
        }
    }

    // Creates a folder under parentId and returns its id, or -1.
    @Override
    public final int create(final int parentId, final String title) throws
            FolderException {
        // The parent must exist. The new id is taken from the last path segment of the URI that
        // insert returns, and -1 means insert returned null.
        ensureExists(parentId);
        final ContentValues values = new ContentValues();
        values.put("parent_id", parentId);
        values.put("name", title);

        final Uri uri = context.getContentResolver().insert(MemoContract
                .FOLDER_URI, values);
        return (uri != null) ? Integer.parseInt(uri.getLastPathSegment()) : -1;
    }

    @Override
    public final Cursor queryAll() {
        final Cursor cursor = context.getContentResolver().query(MemoContract
                .FOLDER_URI, null, null, null, null);
        return cursor;
    }

    // Child folders of parentId, sorted by key and order when key is given.
    @Override
    public final Cursor queryChildren(final int parentId, final String key, final
    MemoContract.SortOrder order) {
        // The sort string is key, a space, then order's string form. It is dropped when key is
        // null or empty, and the provider's default order then applies.
        String sort = String.format(Locale.US, "%s %s", key, order);
        if (Strings.isNullOrEmpty(key)) {
            sort = null;
        }
        final Cursor cursor = context.getContentResolver().query(MemoContract
                .FOLDER_URI, null, "parent_id = " + String
                .format
                        (Locale.US, "%d", parentId), null, sort);
        return cursor;
    }

    // Deletes the folder and, on success, the files of the memos in it and its subfolders.
    @Override
    public final boolean delete(final int folderId) throws FolderException {
        // The root folder cannot be deleted.
        if (folderId == getRootFolderId()) {
            throw new FolderException("cannot_delete_root_folder",
                    "Cannot delete root folder");
        }
        ensureExists(folderId);
        final List<String> filePaths = new ArrayList<>();

        // The list starts with the folder itself, so the memos directly inside it are included
        // along with those in every descendant.
        final List<Integer> folderIds = new ArrayList<>(Arrays.asList
                (folderId));
        folderIds.addAll(collectDescendantIds(folderId));


        final MemoRepository memoStore = new ContentMemoStore(context);
        for (final Integer parent : folderIds) {
            // Passing null for key and order requests memos with no sorting. Only memo paths that
            // are not null are kept.
            final Cursor cursor = memoStore.queryFolderSorted(parent,
                    null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final int memo = cursor.getInt(cursor.getColumnIndex
                            (BaseColumns._ID));
                    final String path = memoStore.getPathById(memo);
                    if (path != null) {
                        filePaths.add(path);
                    }
                }
                cursor.close();
            }
        }

        final String where = BaseColumns._ID + " = " + String.format(Locale
                .US, "%d", folderId);
        // Only the one folder row is deleted here; descendant folders and memos are not removed by
        // this method.
        final int numberDeleted = context.getContentResolver().delete
                (MemoContract.FOLDER_URI, where, null);
        // Files are removed only when exactly one row was deleted, so a failed delete leaves the
        // memo files in place.
        if (numberDeleted == 1) {
            if (!filePaths.isEmpty()) {
                for (final String file : filePaths) {
                    BackupHelper.deleteParentDirectory(context, file);
                }
            }
        }
        return numberDeleted == 1;
    }

    // Moves folderId under parentId.
    @Override
    public final boolean move(final int folderId, final int parentId) throws
            FolderException {
        if (folderId == getRootFolderId()) {
            throw new FolderException("cannot_move_root_folder",
                    "Cannot move root folder");
        }
        // Both ids must exist before the self and descendant checks. This also means a missing
        // parent fails with no_such_folder, not with a move error.
        ensureExists(folderId);
        ensureExists(parentId);
        if (folderId == parentId) {
            throw new FolderException("cannot_move_self_children",
                    "Cannot move folder to myself");
        }
        // Moving a folder under one of its own descendants would form a cycle without the root,
        // and the parent walks in getPathIds and getPathNames stop only at the root or -1, so they
        // would never end.
        ensureNotDescendant(folderId, parentId);
        final String where = BaseColumns._ID + " = " + String.format(Locale
                .US, "%d", folderId);
        final ContentValues values = new ContentValues();
        values.put("parent_id", parentId);
        // Only parent_id changes; the name and the subtree below the folder stay as they are.
        final int numberMoved = context.getContentResolver().update
                (MemoContract.FOLDER_URI, values, where, null);
        return (numberMoved == 1);
    }

    // Returns the id of the root folder, or -1 if there is none.
    @Override
    public final int getRootFolderId() {
        // If several rows have root=1, the first one returned is used.
        final Cursor cur = context.getContentResolver().query(MemoContract
                .FOLDER_URI, null, "root=1", null, null);
        try {
            if (!cur.moveToFirst()) {
                return -1;
            }
            return cur.getInt(cur.getColumnIndex(BaseColumns._ID));
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    // Returns the parent id of the folder, or -1.
    @Override
    public final int getParentId(final int folderId) {
        return readParentId(folderId);
    }

    // Renames the folder.
    @Override
    public final boolean rename(final int folderId, final String title) throws
            FolderException {
        // The root is checked before existence, so renaming the root always fails with
        // cannot_edit_root_folder.
        if (folderId == getRootFolderId()) {
            throw new FolderException("cannot_edit_root_folder",
                    "Cannot edit root folder");
        }
        ensureExists(folderId);
        final String where = BaseColumns._ID + " = " + String.format(Locale
                .US, "%d", folderId);
        final ContentValues values = new ContentValues();
        values.put("name", title);
        final int numberUpdated = context.getContentResolver().update
                (MemoContract.FOLDER_URI, values, where, null);
        return (numberUpdated == 1);
    }

    @Override
    public final int getTotal() {
        // Stays 0 when the cursor is null or has no rows.
        int count = 0;

        final Cursor cursor = context.getContentResolver().query(MemoContract
                .FOLDER_URI, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
            cursor.close();
        }
        return count;
    }

    // Folder names from the root down to folderId.
    @Override
    public final List<String> getPathNames(final int folderId) {
        // Example: Root(1) ← A(2) ← B(3). Names start as [B]. The walk adds A, then Root, and
        // stops at the root id; reversing gives [Root, A, B].
        final List<String> names = new ArrayList<>();

        final String name = readName(folderId);

        if (!Strings.isNullOrEmpty(name)) {
            names.add(name);
        }

        final int rootId = getRootFolderId();
        if (folderId != rootId) {
            int id = folderId;

            // The do-while reads at least one parent. Each parent's name is added even when it is
            // empty, unlike the starting folder's name.
            do {
                id = readParentId(id);
                if (id != -1) {
                    names.add(readName(id));
                }
            } while (id != rootId && id != -1);
        }
        Collections.reverse(names);
        return names;
    }

    // Folder ids from the root down to folderId.
    @Override
    public final List<Integer> getPathIds(final int folderId) {
        final List<Integer> ids = new ArrayList<>();

        // The starting id is added without checking that it exists; for a missing id, readParentId
        // returns -1 and the result is just [folderId].
        ids.add(folderId);

        final int rootId = getRootFolderId();
        // For the root itself, no walk happens and the result is [rootId].
        if (folderId != rootId) {
            int id = folderId;

            do {
                id = readParentId(id);
                if (id != -1) {
                    ids.add(id);
                }
            } while (id != rootId && id != -1);
        }
        // Ids are gathered from the leaf upward, so reversing puts the root first, e.g. [1, 2, 3]
        // for folder 3.
        Collections.reverse(ids);
        return ids;
    }
}
