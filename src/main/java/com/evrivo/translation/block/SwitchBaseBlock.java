/*
 * Shared base for switch blocks. It passes null text, so length is 0, turns the integer bordered
 * and shaded arguments into booleans, and accepts only thematic codes 0 to 16.
 */
package com.evrivo.translation.block;

import android.util.Log;

public abstract class SwitchBaseBlock extends BaseBlock {
    public int order;
    public boolean bordered, shaded;
    public int thematic;
    public int switchSize;
    public String label = null;

    public SwitchBaseBlock(int styleIndex, BlockType type, int bordered, int shaded,
                           int thematic, int size) {
        super(styleIndex, null, type);
        // Non-zero means true, so an argument of 2 sets bordered.
        this.bordered = bordered != 0;
        this.shaded = shaded != 0;
        // Codes 0 through 16 are kept; any other code, such as 17 or -1, logs a warning and falls
        // back to 0.
        switch (thematic) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                this.thematic = thematic;
                break;
            default:
                Log.w(getClass().getName(), "Unknown switch thematic: " + thematic);
                this.thematic = 0;
        }
        this.switchSize = size;
    }
}
