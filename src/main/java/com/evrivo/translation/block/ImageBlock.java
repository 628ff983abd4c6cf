/*
 * Image block that finds its picture either by an index or by an extension key, optionally with a
 * separate full-size source, and works out its display size in pixels. measure reads the raw
 * bytes. It treats them as SVG markup when AppUtils.hasMarkupHeader says so, and otherwise as a
 * bitmap decoded only for its bounds. It then writes showWidthPx and showHeightPx. The remaining
 * helpers compare the index and key fields to pick a source and to tell whether a distinct full
 * image exists.
 */
package com.evrivo.translation.block;

import android.graphics.BitmapFactory;

import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.TextFormatter;
import com.evrivo.jni.engine.TMetadataExtKey;

public class ImageBlock extends BaseBlock {

    /**
     * -1 means no index is set; usesExtKey and hasFullImage test against this value.
     */
    public int imageIndex = -1;
    public int fullImageIndex = -1;

    public int showWidthPx;
    public int showHeightPx;
    public String showWidthStr;
    public String showHeightStr;
    public TMetadataExtKey extKey;
    public TMetadataExtKey fullExtKey;

    public boolean closeFlag;

    /**
     * Picture parsed by measure, kept after a successful parse.
     */
    private com.larvalabs.svgandroid.SVG decoded;

    public ImageBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }


    /**
     * Measure size in pixels for displayed image from its raw data,
     * keeping the aspect ratio when one side is already set.
     * Sets showWidthPx, showHeightPx fields.
     *
     * @param buffer - raw data (image data may be not decoded yet)
     */
    public void measure(byte[] buffer, Boolean aspectFixed) {
        // A null buffer leaves both sizes untouched.
        if (buffer != null) {
            boolean isMarkup = AppUtils.hasMarkupHeader(buffer);
            if (isMarkup) {
                String string;
                try {
                    string = TextFormatter.decodeUtf8(buffer);
                    decoded = new com.larvalabs.svgandroid.SVGBuilder().readFromString(string).build();
                } catch (com.larvalabs.svgandroid.SVGParseException exception) {
                    exception.printStackTrace();
                    return;
                }

                // null takes the natural size; true keeps showHeightPx and derives the width;
                // false keeps showWidthPx and derives the height. For example, a 400x200 picture
                // with showHeightPx 100 gets width 400*100/200 = 200.
                if (aspectFixed == null) {
                    showWidthPx = decoded.getPicture().getWidth();
                    showHeightPx = decoded.getPicture().getHeight();
                } else if (aspectFixed) {
                    showWidthPx = decoded.getPicture().getWidth() * showHeightPx / decoded.getPicture().getHeight();
                } else {
                    showHeightPx = decoded.getPicture().getHeight() * showWidthPx / decoded.getPicture().getWidth();
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixel
                // memory.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                if (aspectFixed == null) {
                    showWidthPx = options.outWidth;
                    showHeightPx = options.outHeight;
                } else if (aspectFixed) {
                    // Integer arithmetic truncates: a 333x100 image with height 50 gets width
                    // 333*50/100 = 166.
                    showWidthPx = options.outWidth * showHeightPx / options.outHeight;
                } else {
                    // Example: a 400x300 image with showWidthPx 200 gets height 300*200/400 = 150.
                    showHeightPx = options.outHeight * showWidthPx / options.outWidth;
                }
            }
        }
    }

    @Override
    public boolean isVisibleCss() {
        return hasCssEntry() && !closeFlag;
    }

    /**
     * The key-based source applies only when no index was set and a key exists.
     */
    public boolean usesExtKey() {
        return imageIndex < 0 && extKey != null;
    }

    /**
     * A full image exists only when its index is set and differs from the display index; equal
     * indexes mean the same picture.
     */
    public boolean hasFullImage() {
        return fullImageIndex != -1 && imageIndex != fullImageIndex;
    }

    /**
     * True when a full key exists and differs from extKey, including when extKey is null.
     */
    public boolean hasDistinctFullKey() {
        return fullExtKey != null && !fullExtKey.equals(extKey);
    }


    @Override
    public String toString() {
        return "ImageBlock {" +
                " closeFlag : " + closeFlag +
                " imageIndex : " + imageIndex +
                " fullImageIndex : " + fullImageIndex +
                " showWidthPx : " + showWidthPx +
                " showHeightPx : " + showHeightPx +
                " showWidthStr : " + showWidthStr +
                " showHeightStr : " + showHeightStr +
                " extKey : " + extKey +
                " fullExtKey : " + fullExtKey +
                " }";
    }
}
