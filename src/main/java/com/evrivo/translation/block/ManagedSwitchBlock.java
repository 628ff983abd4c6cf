/*
 * Interactive block with the managed-switch type, which turns its integer initial state into a
 * boolean.
 */
package com.evrivo.translation.block;

public class ManagedSwitchBlock extends BaseBlock {
    public boolean initialState;

    public ManagedSwitchBlock(int styleIndex, String text, int initialState) {
        super(styleIndex, text, BlockType.EBlockTypeManagedSwitch);
        // Any non-zero value, such as 2, means true; only 0 means false.
        this.initialState = initialState != 0;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }
}
