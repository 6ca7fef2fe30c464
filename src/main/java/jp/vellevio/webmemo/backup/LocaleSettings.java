package jp.vellevio.webmemo.backup;

import java.util.Locale;

/**
 * Separates checking locale support from applying a primary or fallback locale.
 */
public interface LocaleSettings {
    boolean isSupported();
    boolean isEnabled();
    void applyFallbackLocale(Locale locale);
    void applyLocale(Locale locale);
}
