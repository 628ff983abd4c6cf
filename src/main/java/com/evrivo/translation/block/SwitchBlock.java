/*
 * Switch block with a fixed type, a name and a managed type limited to 0 or 1.
 */
package com.evrivo.translation.block;

import android.util.Log;

public class SwitchBlock extends SwitchBaseBlock {
    public final int managedType;
    public final String name;

    public SwitchBlock(int styleIndex, int bordered, int shaded, int managedType,
                       String name, int thematic, int size) {
        super(styleIndex, BlockType.EBlockTypeSwitch, bordered, shaded, thematic, size);
        this.name = name;
        // Values other than 0 and 1, such as 5, log a warning and become 1; managedType is final,
        // so each branch must assign it exactly once.
        switch (managedType) {
            case 0:
            case 1:
                this.managedType = managedType;
                break;
            default:
                Log.w(getClass().getName(), "Unknown switch managed type: " + managedType);
                this.managedType = 1;
        }
    }
}
