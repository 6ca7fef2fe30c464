/*
 * Event and user-property names for Firebase Analytics. Each constant holds the exact string key
 * that FirebaseEventLogger reads through the package-private key field.
 */
package jp.vellevio.webmemo.analytics;

public interface AnalyticsNames {
    /**
     * Firebaseアナリティクスの登録イベント名(Events Names)
     */
    enum EventName {
        GamenMemoTutorialBegin("gamenmemo_tutorial_begin"),
        GamenMemoTutorialComplete("gamenmemo_tutorial_complete"),
        GamenMemoAddFileBegin("gamenmemo_add_file_begin"),
        GamenMemoAddFileComplete("gamenmemo_add_file_complete"),
        GamenMemoOpenFile("gamenmemo_open_file");


        /**
         * Logged unchanged as the event name. All keys are lowercase with underscores, e.g.
         * gamenmemo_open_file.
         */
        final String key;

        EventName(String key) {
            this.key = key;
        }
    }

    /**
     * Firebaseアナリティクスのユーザーデータ項目名(User Property Names)
     */
    enum UserProperty {
        // アプリのデータ項目
        AppFirstAccessTime("app_first_access_time"),
        AppLastAccessTime("app_last_access_time"),
        AppDatabaseState("app_database_state"),
        // ユーザーのデータ項目
        CountGamenMemos("count_gamenmemos");

        /**
         * Key under which FirebaseEventLogger.setUserProperty stores the value; if the key fails
         * validation, an error is reported instead of the value being set.
         */
        final String key;
        UserProperty(String key) {
            this.key = key;
        }
    }

}
