/*
 * Builds an emoji picker panel: a top row of icon tabs beside a backspace button, above a
 * ViewPager of five emoji grids. The grids are built once in init and handed out by
 * EmojiPagesAdapter. Each grid's EmojiGridAdapter reads its category from the static
 * EmojiCodes.data table, whose row 0 holds recently used codes. Tapping an emoji reports it to the
 * EmojiListener and puts it at the front of the recents, and a long press on backspace clears
 * them. Recents persist in the "emoji_recent" SharedPreferences as one comma-joined string, which
 * is loaded when the view is built.
 */
package com.ixrero.vkchat.widget.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.astuetz.PagerSlidingTabStrip;
import com.ixrero.vkchat.R;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ViewPager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmojiView extends LinearLayout {
    private static final Logger logger = LoggerFactory.getLogger(EmojiView.class);

    private DisplayMetrics displayMetrics;

    /**
     * Holds one icon per pager page, indexed by position. Its five entries match the five grids
     * created in init.
     */
    private static int tabIcons[] = {
            R.drawable.ic_smileys_recent,
            R.drawable.ic_smileys_smile,
            R.drawable.ic_smileys_car,
            R.drawable.ic_smileys_bell,
            R.drawable.ic_smileys_grid};

    private PagerSlidingTabStrip tabStrip;
    private FrameLayout recentsWrap;
    private ViewPager viewPager;

    //all measuring params in dp, will be converted later
    private int TABPANEL_HEIGHT = 40;
    private int INDICATOR_HEIGHT = 2;
    private int BACKSPACE_WIDTH = 50;
    private int GRID_COLUMN_WIDTH = 50;
    private int EMOJI_ITEM_SIZE = 30;
    private int GRID_VERTICAL_SPACING = 10;

    /**
     * Holds the five page grids, created once and reused. Index 0 is the recents grid, which
     * addToRecent and the long-press handler refresh.
     */
    private ArrayList<GridView> cachedViews = new ArrayList<GridView>();

    /**
     * This default listener only logs, so taps work before setEmojiListener is called.
     */
    private EmojiListener emojiListener = new EmojiListener() {
        @Override
        public void onBackspace() {
            logger.debug("Default emojilistener: Backspace clicked");
        }

        @Override
        public void onEmojiSelected(long emojicode) {
            logger.debug("Default emojilistener: Emoji clicked: {}", emojicode);
        }
    };

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmojiView(Context context) {
        super(context);
        init();
    }

    /**
     * Relies on displayMetrics, so it can be called only after init has read them.
     */
    public float convertDpToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public void setEmojiListener(EmojiListener emojiListener) {
        this.emojiListener = emojiListener;
    }

    /**
     * Converts the dp fields to pixels in place. Each call multiplies by the density again, so
     * init runs it once. EMOJI_ITEM_SIZE is left in dp and converted in getView.
     */
    private void recalculateParams() {
        TABPANEL_HEIGHT = Math.round(convertDpToPixel(TABPANEL_HEIGHT));
        INDICATOR_HEIGHT = Math.round(convertDpToPixel(INDICATOR_HEIGHT));
        BACKSPACE_WIDTH = Math.round(convertDpToPixel(BACKSPACE_WIDTH));
        GRID_COLUMN_WIDTH = Math.round(convertDpToPixel(GRID_COLUMN_WIDTH));
        GRID_VERTICAL_SPACING = Math.round(convertDpToPixel(GRID_VERTICAL_SPACING));
    }

    private void init() {
        displayMetrics = getContext().getResources().getDisplayMetrics();

        recalculateParams();

        setOrientation(LinearLayout.VERTICAL);

        // Builds one grid per category, and the loop index becomes the adapter's row in
        // EmojiCodes.data.
        for (int i = 0; i < 5; i++) {
            GridView gridView = new GridView(getContext());
            gridView.setColumnWidth(GRID_COLUMN_WIDTH);
            gridView.setNumColumns(android.widget.GridView.AUTO_FIT);
            gridView.setAdapter(new EmojiGridAdapter(i));
            cachedViews.add(gridView);
        }

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF282828, 0xFF000000});

        setBackgroundDrawable(gradient);

        viewPager = new ViewPager(getContext());
        viewPager.setAdapter(new EmojiPagesAdapter());
        tabStrip = new PagerSlidingTabStrip(getContext());
        tabStrip.setShouldExpand(true);
        tabStrip.setIndicatorHeight(INDICATOR_HEIGHT);
        tabStrip.setUnderlineHeight(INDICATOR_HEIGHT);
        tabStrip.setDividerColor(0xFF262626);
        tabStrip.setIndicatorColor(0xFFFFFFFF);
        tabStrip.setUnderlineColor(0x66000000);
        tabStrip.setTabBackground(R.color.emoji_tab);
        // Attaching the pager lets the strip build its tabs from the adapter's count and icon IDs.
        tabStrip.setViewPager(viewPager);
        recentsWrap = new FrameLayout(getContext());

        LinearLayout linearLayout = new LinearLayout(getContext());

        linearLayout.setOrientation(HORIZONTAL);

        // Weight 1 gives the tab strip all the width that the fixed-width backspace button leaves.
        linearLayout.addView(tabStrip, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        ImageView backspaceButton = new ImageView(getContext());
        backspaceButton.setScaleType(ImageView.ScaleType.CENTER);
        backspaceButton.setImageResource(R.drawable.ic_smileys_backspace);
        backspaceButton.setBackgroundColor(0xFF1D1D1D);

        linearLayout.addView(backspaceButton, new android.widget.LinearLayout.LayoutParams(BACKSPACE_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));

        // The tab row has a fixed pixel height, and the pager below it gets weight 1 to fill the
        // rest.
        addView(linearLayout, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TABPANEL_HEIGHT));

        addView(viewPager, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        backspaceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiListener.onBackspace();
            }
        });
        // Returning true consumes the long press, so the ordinary click and its backspace event do
        // not also fire.
        backspaceButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                clearRecent();

                // clearRecent replaced row 0 with an empty array, so the recents grid must reload
                // its count.
                GridView gridView = cachedViews.get(0);
                EmojiGridAdapter adapter = (EmojiGridAdapter) gridView.getAdapter();
                adapter.notifyDataSetChanged();

                return true;
            }
        });

        setPadding(0, 0, 0, 0);

        // Must run before the check below, which picks the opening tab from the loaded recents.
        loadRecent();

        // With no recents, the pager opens on the first category instead of an empty page.
        if (EmojiCodes.data[0].length == 0)
            viewPager.setCurrentItem(1);

    }

    /**
     * Rebuilds row 0 with the code prepended, but only when the code is absent; a code already
     * present keeps its place. From recents [A, B], tapping C gives [C, A, B], and tapping A then
     * leaves [C, A, B]. The grid is refreshed and the list saved in both cases.
     */
    private void addToRecent(Long item) {
        List<Long> recentList = new ArrayList<Long>();

        for (int i = 0; i < EmojiCodes.data[0].length; i++)
            recentList.add(EmojiCodes.data[0][i]);

        if (!recentList.contains(item)) {
            recentList.add(0, item);

            long[] newList = new long[recentList.size()];

            for (int i = 0; i < recentList.size(); i++)
                newList[i] = recentList.get(i);

            EmojiCodes.data[0] = newList;
        }

        GridView gridView = cachedViews.get(0);
        BaseAdapter adapter = (BaseAdapter) gridView.getAdapter();
        adapter.notifyDataSetChanged();

        saveRecent(recentList);

    }

    /**
     * Writes synchronously with commit, storing the codes joined by commas, for example "12,7".
     */
    private void saveRecent(List<Long> list) {
        Context context = getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("emoji_recent", Context.MODE_PRIVATE);
        sharedPref.edit()
                .putString("recents", TextUtils.join(",", list))
                .commit();
    }

    /**
     * A missing or empty string leaves row 0 unchanged. Every comma-separated entry must parse as
     * a long, or parseLong throws out of init.
     */
    private void loadRecent() {
        Context context = getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("emoji_recent", Context.MODE_PRIVATE);
        String recentsString = sharedPref.getString("recents", "");
        if (recentsString == null || recentsString.length() == 0)
            return;

        String[] recentStrings = recentsString.split(",");

        long[] loadedRecents = new long[recentStrings.length];

        for (int i = 0; i < recentStrings.length; i++) {
            loadedRecents[i] = Long.parseLong(recentStrings[i]);
        }

        // Replaces the whole recents row.
        EmojiCodes.data[0] = loadedRecents;
    }

    /**
     * Clears both the stored string and the in-memory row. The caller must refresh the recents
     * grid, as the long-press handler does.
     */
    private void clearRecent() {
        Context context = getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("emoji_recent", Context.MODE_PRIVATE);
        sharedPref.edit().putString("recents", "").commit();

        EmojiCodes.data[0] = new long[0];
    }


    /**
     * Serves the cached grids as pages. instantiateItem adds the grid to the container and returns
     * that same view as the key, so isViewFromObject compares by identity. destroyItem only
     * detaches the view, which stays in cachedViews for reuse.
     */
    private class EmojiPagesAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(cachedViews.get(position));
        }

        @Override
        public int getCount() {
            logger.debug("Counting objects: {}", cachedViews.size());
            return cachedViews.size();
        }

        /**
         * Supplies the tab icons to PagerSlidingTabStrip through IconTabProvider.
         */
        @Override
        public int getPageIconResId(int position) {
            return tabIcons[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View viewToAdd = cachedViews.get(position);
            container.addView(viewToAdd);
            return viewToAdd;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Adapts one row of EmojiCodes.data to a grid. The row is read on each call, so a replaced row
     * shows after notifyDataSetChanged.
     */
    private class EmojiGridAdapter extends BaseAdapter {
        private int tab;

        private EmojiGridAdapter(int tab) {
            this.tab = tab;
        }

        @Override
        public int getCount() {
            return EmojiCodes.getNumInCategory(tab);
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The item ID is the emoji code itself, while getItem returns null.
            return EmojiCodes.data[tab][i];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView resultView;

            // Reused cells are taken to be ImageViews made here, and new cells are square.
            if (convertView != null)
                resultView = (ImageView) convertView;
            else
                resultView = new ImageView(getContext()) {
                    // keep cells square: height follows the column width
                    @Override
                    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec));
                    }
                };

            // Each call, including for reused views, loads the emoji bitmap and scales it to
            // EMOJI_ITEM_SIZE dp converted to pixels. The CENTER scale type then shows it unscaled
            // in the cell.
            Bitmap bitmap = EmojiCodes.getResBitmap(getContext(), this.tab, position);

            int emojiSize = Math.round(convertDpToPixel(EMOJI_ITEM_SIZE));

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, emojiSize, emojiSize, true);

            resultView.setImageBitmap(scaledBitmap);

            // Stores the code as a Long, which the click listener casts back to report the tap and
            // update the recents.
            resultView.setTag(EmojiCodes.data[tab][position]);

            resultView.setScaleType(ImageView.ScaleType.CENTER);
            resultView.setBackgroundResource(R.drawable.stel_click_highlight);
            resultView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    emojiListener.onEmojiSelected((Long) v.getTag());
                    addToRecent((Long) v.getTag());
                }
            });

            return resultView;
        }
    }

    /**
     * onEmojiSelected receives the tapped code, and onBackspace is called for a backspace tap.
     */
    public interface EmojiListener {
        public void onEmojiSelected(long emojicode);

        public void onBackspace();
    }
}
