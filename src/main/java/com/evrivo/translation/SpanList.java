/*
 * Collects token blocks in the order they are added, beside a count that is set separately and is
 * not changed by addSpan.
 */
package com.evrivo.translation;

import com.evrivo.translation.block.TestTokenBlock;

import java.util.ArrayList;
import java.util.List;

public class SpanList {
    private int count;
    private List<TestTokenBlock> spans = new ArrayList<TestTokenBlock>(3);

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void addSpan(TestTokenBlock span) {
        spans.add(span);
    }
}
