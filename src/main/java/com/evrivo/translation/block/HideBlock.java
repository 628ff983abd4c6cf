/*
 * Block holding a hide level, hidden and controllable flags and a control id, with nested enums
 * naming two hide kinds and the open/close states.
 */
package com.evrivo.translation.block;

public class HideBlock extends BaseBlock {
    public int hideLevel;
    public boolean hidden;
    public boolean controllable;
    public String controlId;

    public enum HideKind {
        SimpleHblock,
        ControllableHblock,
        ;
    }

    public enum HideState {
        Open,
        Close,
        ;
    }

    public HideBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }


}
