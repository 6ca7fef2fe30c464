/*
 * Turns resource string arrays into one flat RecyclerView list, with a header row for each
 * category followed by one row for each website in it. The constructor reads category names,
 * per-category name arrays and per-category URL arrays, then builds three parallel lists that map
 * each adapter position to a view type, a category index and an index within that category.
 * onCreateViewHolder picks a holder by view type (1 is a header, 2 is a website), and
 * onBindViewHolder uses the position maps to fill it. Binding a website row loads its favicon and
 * sets a tap handler that opens SaveWebArchiveActivity with the site's URL.
 */
package jp.vellevio.webmemo.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.activity.SaveWebArchiveActivity;
import jp.vellevio.webmemo.activity.WebMemoActivity;
import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.util.WebMemoUtils;

public final class WebsiteListAdapter extends RecyclerView.Adapter {

    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public final class CategoryViewHolder extends BaseViewHolder {
        ImageView imageView;
        TextView textView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            textView = (TextView) itemView.findViewById(R.id.textView);
        }
    }

    public final class WebsiteViewHolder extends BaseViewHolder {
        ImageView favicon;
        TextView title;
        TextView url;
        CardView cardView;

        public WebsiteViewHolder(View itemView) {
            super(itemView);
            favicon = (ImageView) itemView.findViewById(R.id.favicon);
            title = (TextView) itemView.findViewById(R.id.title);
            url = (TextView) itemView.findViewById(R.id.url);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
        }
    }

    /**
     * websiteNameCount is the sum of every category's name-array length, and getItemCount adds it
     * to categoryCount.
     */
    private int websiteNameCount;
    private int websiteValueCount;
    private int categoryCount;
    private String[] categoryNames;
    private String[][] websiteNames;
    private String[][] websiteValues;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * These three lists are parallel, with one entry per adapter position; for example, categories
     * with 2 and 1 sites give viewTypes [1,2,2,1,2], categoryIndexes [0,0,0,1,1] and
     * positionIndexes [0,0,1,0,0].
     */
    private List<Integer> viewTypes;
    private List<Integer> categoryIndexes;
    private List<Integer> positionIndexes;

    /**
     * Indexed by category index in onBindViewHolder, so there must be at least as many icons as
     * entries in website_categories.
     */
    private int[] categoryIcons;
    Context context;

    public WebsiteListAdapter(Context context) {
        categoryIcons = new int[]{
                R.drawable.ic_category_search,
                R.drawable.ic_category_recipe,
                R.drawable.ic_category_gourmet,
                R.drawable.ic_category_transit,
                R.drawable.ic_category_shop,
                R.drawable.ic_category_sns,
                R.drawable.ic_category_blog,
                R.drawable.ic_category_beauty,
                R.drawable.ic_category_coupon,
                R.drawable.ic_category_realestate,
                R.drawable.ic_category_music
        };

        this.context = context;
        inflater = LayoutInflater.from(context);
        // Configures the shared image loader before getInstance hands it out for favicon loading.
        WebMemoUtils.initImageLoader(context);
        imageLoader = ImageLoader.getInstance();

        Resources res = context.getResources();
        categoryNames = res.getStringArray(R.array.website_categories);
        categoryCount = categoryNames.length;

        TypedArray ta = res.obtainTypedArray(R.array.website_names);
        // This local shadows the field and counts the entries of website_names, each of which
        // refers to one category's string array; an entry without a resource id leaves that row
        // null and adds nothing to websiteNameCount.
        int categoryCount = ta.length();
        websiteNames = new String[categoryCount][];
        for (int i = 0; i < categoryCount; ++i) {
            int id = ta.getResourceId(i, 0);
            if (id > 0) {
                websiteNames[i] = res.getStringArray(id);
                websiteNameCount += websiteNames[i].length;
            }
        }
        // Returns the TypedArray to the system, so ta must not be read after this line.
        ta.recycle();

        TypedArray tb = res.obtainTypedArray(R.array.website_values);
        int websiteCount = tb.length();
        // websiteValues is indexed like websiteNames, so each category's URL array needs at least
        // as many entries as its name array for onBindViewHolder's lookups.
        websiteValues = new String[websiteCount][];
        for (int i = 0; i < websiteCount; ++i) {
            int id = tb.getResourceId(i, 0);
            if (id > 0) {
                websiteValues[i] = res.getStringArray(id);
                websiteValueCount += websiteValues[i].length;
            }
        }
        tb.recycle();

        viewTypes = new ArrayList<Integer>();
        // These loops count categories from categoryNames but read websiteNames[i], so
        // website_names needs a non-null array for every category name.
        for (int i = 0; i < categoryNames.length; i++) {
            viewTypes.add(1); // category header view type
            for (int j = 0; j < websiteNames[i].length; j++) {
                viewTypes.add(2); // website item view type
            }
        }

        categoryIndexes = new ArrayList<Integer>();
        for (int i = 0; i < categoryNames.length; i++) {
            categoryIndexes.add(i);
            for (int j = 0; j < websiteNames[i].length; j++) {
                categoryIndexes.add(i);
            }
        }

        positionIndexes = new ArrayList<Integer>();
        for (int i = 0; i < categoryNames.length; i++) {
            // Header rows store 0 here, which nothing reads, because header binding uses only the
            // category index.
            positionIndexes.add(0);
            for (int j = 0; j < websiteNames[i].length; j++) {
                positionIndexes.add(j);
            }
        }
    }

    /**
     * Returns -1 for positions past the end, and callers use the result directly as an array
     * index, so positions must stay below getItemCount.
     */
    private int getCategoryIndex(int position) {
        int categoryIndex = -1;
        if (categoryIndexes != null && position < categoryIndexes.size()) {
            categoryIndex = categoryIndexes.get(position);
        }
        return categoryIndex;
    }

    private int getPositionIndex(int position) {
        int positionIndex = -1;
        if (positionIndexes != null && position < positionIndexes.size()) {
            positionIndex = positionIndexes.get(position);
        }
        return positionIndex;
    }

    @Override
    public final int getItemCount() {
        // Equals the size of the three position lists only when every category has a name array.
        return categoryCount + websiteNameCount;
    }

    @Override
    public final int getItemViewType(int position) {
        // An out-of-range position yields -1, for which onCreateViewHolder creates no holder.
        int viewType = -1;
        if (viewTypes != null && position < viewTypes.size()) {
            viewType = viewTypes.get(position);
        }
        return viewType;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseViewHolder baseViewHolder = (BaseViewHolder) holder;
        if (baseViewHolder instanceof CategoryViewHolder) {
            CategoryViewHolder viewHolder = (CategoryViewHolder) baseViewHolder;
            int categoryIndex = getCategoryIndex(position);
            viewHolder.imageView.setImageResource(categoryIcons[categoryIndex]);
            viewHolder.textView.setText(categoryNames[categoryIndex]);
        } else if (baseViewHolder instanceof WebsiteViewHolder) {
            WebsiteViewHolder viewHolder = (WebsiteViewHolder) baseViewHolder;
            int categoryIndex = getCategoryIndex(position);
            int websiteNameIndex = getPositionIndex(position);
            // The name and the URL share the same category and in-category index, so both arrays
            // must line up entry for entry.
            final String name = websiteNames[categoryIndex][websiteNameIndex];
            final String url = websiteValues[categoryIndex][websiteNameIndex];
            viewHolder.title.setText(name);
            viewHolder.url.setText(url);

            // Asks a public favicon service for the icon of the URL's host rather than fetching
            // the site itself.
            String faviconUrl = String.format("http://www.google.com/s2/favicons?domain=%s", WebMemoUtils.getUrlHost(url));
            imageLoader.displayImage(faviconUrl, viewHolder.favicon);

            // The listener is replaced on every bind because holders are recycled, so the captured
            // name and url always belong to the row currently shown.
            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context ctx = context;
                    String _url = url;

                    // Sends the URL as an ACTION_SEND text extra, shaped like a share intent, and
                    // the boolean extras set the browser-style options of the launched screen.
                    Intent intent = new Intent(ctx, SaveWebArchiveActivity.class);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, _url);
                    intent.putExtra("show_address_bar", true);
                    intent.putExtra("show_progress_dialog", false);
                    intent.putExtra("show_auto_save_dialog", false);
                    intent.putExtra("show_help_toast", true);
                    intent.putExtra("show_swipe_refresh_indicator", true);
                    intent.putExtra("save_from_internal_browser", true);
                    // The next line casts the context to Activity for the slide-up transition, so
                    // the adapter must be built with an Activity context.
                    ctx.startActivity(intent);
                    ((Activity) ctx).overridePendingTransition(R.anim.slide_up, R.anim.no_change);

                    WebMemoActivity.pendingSlideDown = true;

                    // Logs the site's display name as the event label, with a value of 0.
                    AnalyticsHelper.sendContextEventWithValue(context, AnalyticsEvents.EventCategory.Save,
                            AnalyticsEvents.EventAction.SaveFromCategory, name, 0L);
                }
            });
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // The types 1 and 2 match the values stored in viewTypes by the constructor; any other
        // type returns null.
        if (viewType == 1) {
            viewHolder = new CategoryViewHolder(inflater.inflate(R.layout.website_category, parent, false));
        } else if (viewType == 2) {
            viewHolder = new WebsiteViewHolder(inflater.inflate(R.layout.website_item, parent, false));
        }
        return viewHolder;
    }
}
