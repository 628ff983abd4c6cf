/*
 * Block holding a switch state with null text; the integer initial state becomes a final boolean,
 * where non-zero means true.
 */
package com.evrivo.translation.block;

public class SwitchStateBlock extends BaseBlock {
    public final boolean initialState;
    public SwitchBaseBlock switchBlock;

    public SwitchStateBlock(int styleIndex, int initialState) {
        super(styleIndex, null, BlockType.EBlockTypeSwitchState);
        this.initialState = initialState != 0;
    }
}
