/*
 * Records recent search queries so the platform search interface can offer them again as
 * suggestions.
 */
package jp.vellevio.webmemo.provider;

import android.content.SearchRecentSuggestionsProvider;

public class GamenMemoSearchRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {

    public final static int suggestionMode;

    static {
        suggestionMode = 0;
    }

    public GamenMemoSearchRecentSuggestionsProvider() {
        // The authority must match this provider's registration, and query mode stores only the
        // query text, with no second line.
        setupSuggestions("jp.vellevio.webmemo.provider.GamenMemoSearchRecentSuggestionsProvider", DATABASE_MODE_QUERIES);
    }

}
