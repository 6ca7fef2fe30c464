/*
 * Fixed vocabularies for Google Analytics hits: screen names, event categories and event actions.
 * AnalyticsHelper sends each constant as its name() string, so renaming a constant changes the
 * label that gets recorded, and new data no longer lines up with earlier data.
 */
package jp.vellevio.webmemo.analytics;

/**
 * Event labels for use with analytics
 */
public interface AnalyticsEvents {

    /** 画面名(Screen Names)
     *  AnalyticsEvents.ScreenName
     */
    enum ScreenName {
        /**
         * Passed to AnalyticsHelper.sendActivityScreen, which sets the tracker's screen name to
         * name() before sending a view hit. For example, SettingsScreen is reported as
         * "SettingsScreen".
         */
        BackupRestoreScreen,
        DisplayHtmlScreen,
        DisplayImageScreen,
        DisplayWebArchiveScreen,
        HelpScreen,
        MigrationScreen,
        SaveWebArchiveScreen,
        SettingsScreen,
        GridViewScreen,
        ListViewScreen,
        GalleryViewScreen,
        MoveScreen,
    }

    /** イベントカテゴリ(Event Categories)
     *  AnalyticsEvents.EventCategory
     */
    enum EventCategory {
        /**
         * Becomes the hit's event category string and is always sent together with an EventAction.
         * The types do not tie an action to its category, so callers must choose a matching pair,
         * such as Backup with BackupCompleted.
         */
        Launch,
        GamenMemo,
        Folder,
        Config,
        Menu,
        Tab,
        Browser,
        Save,
        Ad,
        Url,
        Backup,
        Restore,
        Migration,
        Error,
        Repair,
        Search,
    }

    /** イベント処理名(Event Actions)
     *  AnalyticsEvents.EventAction
     */
    enum EventAction {
        /**
         * Becomes the event action string. Each action's prefix names its EventCategory, as
         * RestoreFailed does for Restore. That grouping is only a naming convention and the
         * compiler does not check it.
         */
        LaunchByNormal,
        LaunchByNotification,
        GamenMemoCount,
        GamenMemoOpen,
        GamenMemoShowAll,
        FolderCount,
        FolderOpen,
        ConfigShowInBar,
        ConfigSortField,
        MenuOpenNavigationView,
        MenuSearch,
        MenuAddFolder,
        MenuSwitchView,
        MenuRefresh,
        MenuSort,
        MenuFolderRename,
        MenuFolderDelete,
        MenuFolderMove,
        MenuGamenMemoRename,
        MenuGamenMemoDelete,
        MenuGamenMemoMoveUp,
        MenuGamenMemoMoveDown,
        MenuGamenMemoMoveToFolder,
        MenuGamenMemoOpenInBrowser,
        MenuKeepOnScreen,
        MenuGetLatestPage,
        MenuMultipleMove,
        MenuMultipleDelete,
        MenuHome,
        MenuWebsite,
        MenuHelp,
        MenuShare,
        MenuRateOurApp,
        MenuReportBug,
        MenuBackupRestore,
        MenuSettings,
        TabLastTabName,
        BrowserKickByUrl,
        BrowserKickByFab,
        BrowserKickByFabMini,
        SaveFromExternalBrowser,
        SaveFromInternalBrowser,
        SaveWebArchiveCompleted,
        SaveWebArchiveFailed,
        SaveFromCategory,
        AdBannerLoad,
        AdBannerLoadFail,
        UrlSaveWebArchiveHostOnly,
        UrlDisplayWebArchiveHostOnly,
        BackupCompleted,
        BackupFailed,
        RestoreCompleted,
        RestoreFailed,
        MigrationCompleted,
        MigrationFailed,
        ErrorMigration,
        ErrorDisplayWeb,
        ErrorDisplayHtm,
        ErrorDisplayImg,
        ErrorSaveWebArchive,
        RepairTrying,
        RepairLegacyFileNotFound,
        RepairCompleted,
        RepairFailed,
        RepairNoMatchingData,
        SearchCount,
        SearchInGoogle,
        SearchInGamenMemo,
    }
}
