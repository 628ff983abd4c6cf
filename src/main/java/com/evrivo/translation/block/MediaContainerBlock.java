package com.evrivo.translation.block;

/**
 * Media container (a box around images and text) with the layout properties the engine sends;
 * parent is the enclosing or preceding container, set while the session receives the blocks.
 */
public class MediaContainerBlock extends BaseBlock {
    public boolean closeFlag;
    public MediaContainerBlock parent;

    public int containerType;
    public int displayType;
    public int floatType;
    public int flowType;
    public int clearType;
    public int align;
    public int verticalAlign;

    /**
     * Sizes, margins, paddings and the border size stay strings as the engine sends them; no units
     * are parsed here.
     */
    public int widthType;
    public String widthValue;
    public String heightValue;

    public String marginTop;
    public String marginRight;
    public String marginBottom;
    public String marginLeft;
    public String paddingTop;
    public String paddingRight;
    public String paddingBottom;
    public String paddingLeft;

    public int backgroundColor;
    public int backgroundImage;
    public int repeatType;
    public int gradientType;
    public int gradientStart;
    public int gradientEnd;

    public int borderStyle;
    public String borderSize;
    public int borderColor;

    public int zoomToFull;
    public int interactivity;
    public int shadow;
    public int overlaySrc;
    public int overlayPos;
    public int baseline;

    /**
     * Every layout field starts at 0, null or false until the session fills it in, and parent
     * stays null until set.
     */
    public MediaContainerBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }
}
