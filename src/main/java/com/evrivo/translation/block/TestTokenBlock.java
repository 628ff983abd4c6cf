/*
 * Test token block holding an order, a group, token text and a closeFlag.
 */
package com.evrivo.translation.block;

public class TestTokenBlock extends BaseBlock {

    public int order;
    public String group;
    public String tokenText;
    public boolean closeFlag;

    public TestTokenBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }

    /**
     * Output looks like "order = 2, group = g,tokenText = t, closeFlag = false"; null strings
     * print as null.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("order = ")
                .append(order)
                .append(", group = ").append(group)
                .append(",tokenText = ").append(tokenText)
                .append(", closeFlag = ").append(closeFlag);
        return str.toString();
    }
}
