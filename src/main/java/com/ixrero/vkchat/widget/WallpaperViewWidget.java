/*
 * Shows a full-size wallpaper preview that fills the layout, with a horizontally scrolling strip
 * of square thumbnails pinned to the bottom. Each wallpaper added from a file path or a drawable
 * resource appends one ImageWallpaper to wallpapers and one tagged thumbnail to imageThumbList, in
 * step, so a thumbnail's tag is its index in wallpapers. A thumbnail tap goes through onClick to
 * selectWallpaper, which decodes the full image at wallpaperWidth by wallpaperHeight, highlights
 * the chosen cell and stores selectedIndex for the current-wallpaper getters. The static helpers
 * decode bitmaps with an inSampleSize so that large images load at reduced size.
 */
package com.ixrero.vkchat.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixrero.vkchat.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;

public class WallpaperViewWidget extends RelativeLayout implements View.OnClickListener {

    /**
     * These are raw pixels, not converted from dp. Each thumbnail image is this much smaller than
     * its cell, so a strip of the cell's background shows around it as the selection border.
     */
    final private int thumbPadding = 5;
    private View currentView;
    private int selectedIndex = 0;
    /**
     * Holds one RelativeLayout cell per thumbnail, and a cell's child index matches its
     * wallpaper's index in wallpapers.
     */
    private LinearLayout imageThumbList;

    /**
     * Starts in dp and is replaced with pixels by initParams, which runs once from init. The same
     * value is used for the strip height, the square cell size and the strip's side padding.
     */
    private int scrollThumbWidgetHeight = 100;
    private int wallpaperWidth = 480;
    private int wallpaperHeight = 800;

    public int getWallpaperWidth() {
        return wallpaperWidth;
    }

    /**
     * Affects only wallpapers decoded after the call; the wallpaper already shown is not decoded
     * again.
     */
    public void setWallpaperWidth(int wallpaperWidth) {
        this.wallpaperWidth = wallpaperWidth;
    }

    public int getWallpaperHeight() {
        return wallpaperHeight;
    }

    public void setWallpaperHeight(int wallpaperHeight) {
        this.wallpaperHeight = wallpaperHeight;
    }

    ImageView backgroundWallpaper;

    public WallpaperViewWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public WallpaperViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WallpaperViewWidget(Context context) {
        super(context);
        init();
    }

    /**
     * Must run before init builds any layout that reads scrollThumbWidgetHeight. Running it a
     * second time would convert an already converted value.
     */
    private void initParams() {
        scrollThumbWidgetHeight = UnitConverter.dpToPx(scrollThumbWidgetHeight, getContext());
    }

    private void init() {
        initParams();

        backgroundWallpaper = new ImageView(this.getContext());
        RelativeLayout.LayoutParams imageViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundWallpaper.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(backgroundWallpaper, imageViewParams);
        HorizontalScrollView wallpaperThumbScroller = new HorizontalScrollView(this.getContext());
        // Side padding equal to one thumbnail, together with setClipToPadding(false) below, keeps
        // the list one cell in from each edge while thumbnails that scroll into the padding are
        // still drawn.
        wallpaperThumbScroller.setPadding(scrollThumbWidgetHeight, 0, scrollThumbWidgetHeight, 0);
        wallpaperThumbScroller.setClipToPadding(false);
        wallpaperThumbScroller.setHorizontalFadingEdgeEnabled(false);

        // The over-scroll mode is set only on API levels above FROYO.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            wallpaperThumbScroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // The strip is exactly one cell high and aligned to the parent's bottom, so it overlays
        // the lower part of the full-size preview.
        RelativeLayout.LayoutParams wallpaperThumbScrollerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, scrollThumbWidgetHeight);
        wallpaperThumbScrollerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        addView(wallpaperThumbScroller, wallpaperThumbScrollerParams);
        imageThumbList = new LinearLayout(getContext());
        imageThumbList.setOrientation(LinearLayout.HORIZONTAL);
        wallpaperThumbScroller.addView(imageThumbList);
    }

    /**
     * Wraps the image in a square cell of scrollThumbWidgetHeight pixels, with the image centred
     * and thumbPadding pixels smaller, then appends the cell to the strip. Each call must be
     * paired with exactly one addition to wallpapers, as the add methods do, or tags and wallpaper
     * indices drift apart.
     */
    public void addImageItem(ImageView imageView) {
        LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(scrollThumbWidgetHeight, scrollThumbWidgetHeight);
        RelativeLayout thumbLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams thumbInnerParams = new RelativeLayout.LayoutParams(scrollThumbWidgetHeight - thumbPadding, scrollThumbWidgetHeight - thumbPadding);
        thumbInnerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        thumbLayout.addView(imageView, thumbInnerParams);
        imageThumbList.addView(thumbLayout, imageThumbList.getChildCount(), thumbParams);
        imageView.setOnClickListener(this);
        // The tag is read after addView, so getChildCount() - 1 is the new cell's index; the third
        // thumbnail gets tag 2.
        imageView.setTag(imageThumbList.getChildCount() - 1);
    }

    /**
     * Resource wallpapers go through decodeExactBitmapFromResource, which rescales to fit the
     * request. Path wallpapers go through decodeSampledBitmapFromPath, which only subsamples by
     * powers of two and can come out smaller than requested.
     */
    public void setBackgroundWallpaper(ImageWallpaper wallpaper) {
        Drawable wpDrawable;

        if(wallpaper.type == WallpaperType.RESOURCE){
            wpDrawable = new BitmapDrawable(decodeExactBitmapFromResource(getResources(), wallpaper.resource, wallpaperWidth, wallpaperHeight));
        }else{
            wpDrawable = new BitmapDrawable(decodeSampledBitmapFromPath(wallpaper.path, wallpaperWidth, wallpaperHeight));
        }

        backgroundWallpaper.setImageDrawable(wpDrawable);
    }

    /**
     * Returns the selected wallpaper's path, or null when it came from a resource. wallpapers must
     * not be empty, because selectedIndex starts at 0 and is read without a check.
     */
    public String getCurrentWallpaperPath(){
        ImageWallpaper imageWallpaper = wallpapers.get(selectedIndex);
        if(imageWallpaper.type == WallpaperType.PATH)
            return imageWallpaper.path;
        else
            return null;
    }

    /**
     * Returns the selected wallpaper's resource ID, or 0 when it came from a file path. Like the
     * path getter, it needs at least one wallpaper.
     */
    public int getCurrentWallpaperResource(){
        ImageWallpaper imageWallpaper = wallpapers.get(selectedIndex);
        if(imageWallpaper.type == WallpaperType.RESOURCE)
            return imageWallpaper.resource;
        else
            return 0;
    }

    /**
     * Only images registered through addImageItem carry an Integer tag; views without a tag are
     * ignored.
     */
    public void onClick(View v) {
        if (v.getTag() != null)
            selectWallpaper((Integer) v.getTag());
    }

    /**
     * Clears the previous cell's highlight before marking the new one, so at most one cell shows
     * the white border. The highlighted view is the wrapping cell, not the thumbnail image.
     */
    private void selectWallpaper(Integer index) {
        ImageWallpaper wallpaper = wallpapers.get(index);
        setBackgroundWallpaper(wallpaper);
        selectedIndex = index;
        if (currentView != null)
            currentView.setBackgroundResource(android.R.color.transparent);
        final View view = imageThumbList.getChildAt(index);
        view.setBackgroundResource(android.R.color.white);
        currentView = view;
    }

    public void addImagesFromPath(List<String> files) {
        for (String path : files) {
            ImageWallpaper imageWallpaper = new ImageWallpaper(path);
            wallpapers.add(imageWallpaper);
            ImageView thumb = new ImageView(getContext());
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Thumbnails use a fixed sample size of 10 whatever the source dimensions, so the
            // thumbnail bitmap's size follows the source file's size before the view crops it.
            thumb.setImageDrawable(new BitmapDrawable(decodeSampledBitmapFromPath(path, 10)));
            addImageItem(thumb);
        }

        // This selects the first item when the preview shows no wallpaper yet and there is one.
        if (backgroundWallpaper.getDrawable() == null && !wallpapers.isEmpty())
            selectWallpaper(0);

    }

    /**
     * Same flow as addImagesFromPath, except that each entry stores a drawable resource ID.
     */
    public void addImagesFromResources(List<Integer> resources) {
        for (Integer res : resources) {
            ImageWallpaper imageWallpaper = new ImageWallpaper(res);
            wallpapers.add(imageWallpaper);
            ImageView thumb = new ImageView(getContext());
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setImageDrawable(new BitmapDrawable(decodeSampledBitmapFromResource(getResources(), res, 10)));
            addImageItem(thumb);
        }

        if (backgroundWallpaper.getDrawable() == null && !wallpapers.isEmpty())
            selectWallpaper(0);

    }


    /**
     * Holds one wallpaper source. type tells which of resource or path is set, and the other stays
     * null.
     */
    private class ImageWallpaper {
        public WallpaperType type;
        public Integer resource;
        public String path;

        private ImageWallpaper(Integer resource) {
            this.type = WallpaperType.RESOURCE;
            this.resource = resource;
        }

        private ImageWallpaper(String path) {
            this.type = WallpaperType.PATH;
            this.path = path;
        }

    }

    public enum WallpaperType {
        PATH,
        RESOURCE
    }

    /**
     * Matched by index with the cells in imageThumbList. selectWallpaper and the getters index
     * into it.
     */
    public List<ImageWallpaper> wallpapers = new ArrayList<ImageWallpaper>();

    /**
     * Picks the smaller of the rounded height and width ratios, so both decoded sides stay at or
     * above roughly the requested size. A 2000x3000 image (width x height) against 480x800 gives
     * round(3.75)=4 and round(4.17)=4, so it returns 4. An image no larger than the request
     * returns 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Decodes at a reduced size, then rescales so the side with the larger ratio matches the
     * request while keeping the aspect ratio.
     */
    public static Bitmap decodeExactBitmapFromResource(Resources res, int resId,
                                                       int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        int outWidth = options.outWidth;
        int outHeight = options.outHeight;

        // Both ratios come from integer division before widening to double, so fractions are
        // dropped: a 1500-pixel height against 800 gives 1.0.
        double ratioHeight = (options.outHeight / reqHeight);
        double ratioWidth = (options.outWidth / reqWidth);

        double precizeRatio = ratioHeight > ratioWidth ? ratioHeight : ratioWidth;

        // Scaling happens only when a ratio exceeds 1; otherwise the output keeps the source
        // dimensions. The floor of the same ratio becomes inSampleSize. A 1440x2400 source against
        // 480x800 gives both ratios 3, an output of 480x800 and inSampleSize 3.
        if (ratioHeight > 1 || ratioWidth > 1) {
            outHeight = (int) (options.outHeight / precizeRatio);
            outWidth = (int) (options.outWidth / precizeRatio);
        }

        // Calculate inSampleSize
        options.inSampleSize = (int) Math.floor(precizeRatio);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The sampled bitmap is then scaled, so the returned bitmap is exactly outWidth by
        // outHeight pixels.
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        return Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
    }

    /**
     * Halves both dimensions until both fit, so inSampleSize is a power of two and the result is
     * never larger than the request.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                         int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        // A 1080x1920 source against 480x800 halves to 540x960, which is still too tall, then to
        // 270x480, giving inSampleSize 4.
        while (height > reqHeight || width > reqWidth) {
            height /= 2;
            width /= 2;
            inSampleSize *= 2;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.outHeight = height;
        options.outWidth = width;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Uses the same power-of-two halving as the resource version, but reads the image from a file
     * path.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        while (height > reqHeight || width > reqWidth) {
            height /= 2;
            width /= 2;
            inSampleSize *= 2;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.outHeight = height;
        options.outWidth = width;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The sample size comes from the caller, not from the bounds read first.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int sampleSize) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * File-path counterpart of the resource overload above.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int sampleSize) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

}
