/*
 * Block with an aboutText string and a hidden flag; isAbout matches that text against "about"
 * ignoring case.
 */
package com.evrivo.translation.block;

public class AboutBlock extends BaseBlock {
    public String aboutText;
    public boolean hidden;
    public AboutBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }

    /**
     * The literal is the receiver, so a null aboutText gives false, while "About" or "ABOUT" give
     * true.
     */
    public boolean isAbout() {
        return "about".equalsIgnoreCase(aboutText);
    }
}
