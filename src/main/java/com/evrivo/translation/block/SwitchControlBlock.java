/*
 * Switch control block whose shaded flag is always false and whose caption is stored in label
 * rather than text.
 */
package com.evrivo.translation.block;

import java.util.Set;
import java.util.TreeSet;

public class SwitchControlBlock extends SwitchBaseBlock {
    /**
     * The TreeSet keeps control values sorted and drops duplicates.
     */
    public Set<String> controlValues = new TreeSet<>();

    public SwitchControlBlock(int styleIndex, int bordered, int thematic, int size,
                              String text) {
        super(styleIndex, BlockType.EBlockTypeSwitchControl, bordered, 0, thematic, size);
        this.label = text;
    }
}
