/*
 * Test input block with an input type, group, answer list, initial value and closeFlag; its
 * toString lists each answer for logging.
 */
package com.evrivo.translation.block;

public class TestInputBlock extends BaseBlock {
    public int inputType;
    public String group;
    public String[] answerList;
    public String initValue;
    public boolean closeFlag;

    public TestInputBlock(int styleIndex, String text, BlockType type) {
        super(styleIndex, text, type);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("inputType = ")
                .append(inputType)
                .append(", group = ").append(group)
                .append(",answerList.len = ").append(answerList == null ? 0 : answerList.length)
                .append(", initValue = ").append(initValue)
                .append(", closeFlag = ").append(closeFlag);
        // A null answerList is reported as length 0 above and skips this loop, so toString never
        // dereferences it.
        if (answerList != null) {
            for (String string : answerList) {
                str.append(" ,str = ").append(string);
            }
        }
        return str.toString();
    }
}
