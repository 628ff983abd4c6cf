/*
 * Block that takes a serial number from a shared static counter each time an instance is
 * constructed.
 */
package com.evrivo.translation.block;

public class IdentifiedBlock extends BaseBlock {
    public static int serialCounter = 0;

    public boolean pinned;
    public String label;

    /**
     * Post-increment: the first instance gets 0 and leaves the counter at 1, the next gets 1.
     */
    public final int serial = serialCounter++;

    public IdentifiedBlock(int styleIndex, String text, BlockType p_type) {
        super(styleIndex, text, p_type);
    }
}
