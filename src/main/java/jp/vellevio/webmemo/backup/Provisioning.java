/*
 * Each kind has its own check and its own create call, so folders and memos can be provisioned
 * separately with one locale.
 */
package jp.vellevio.webmemo.backup;

import java.util.Locale;

/**
 * The first run's sample folders and memos, in the language of a locale: whether each is still
 * needed, and creating them.
 */
public interface Provisioning {
    boolean needsFolders();
    boolean needsMemos();
    void provisionFolders(Locale locale);
    void provisionMemos(Locale locale);
}
