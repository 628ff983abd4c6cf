/*
 * Links blocks into a chain in which each added block becomes the tail and head stays the first
 * block added, and adds each block's length to a running total.
 */
package com.evrivo.translation;

import com.evrivo.translation.block.BaseBlock;

public class NodeChain {
    private BaseBlock head;
    private BaseBlock tail;
    private int totalSize = 0;

    private  void append(BaseBlock block) {
        if (block != null) {
            if (head == null) head = block;
            if (tail != null) {
                // Links run backwards from the newest block: nextBlock points to the block added
                // before and previousBlock to the one added after, so following nextBlock from
                // tail reaches head.
                tail.previousBlock = block;
            }
            block.nextBlock = tail;
            tail = block;
        }
    }

    public BaseBlock add(BaseBlock block) {
        append(block);
        totalSize += block.length;
        return block;
    }

    public void clear() {
        for(BaseBlock tmp = tail; tmp != null; ) {
            // The link is read before release so that release may alter the block.
            BaseBlock next = tmp.nextBlock;
            release(tmp);
            tmp = next;
        }
        head = null;
        tail = null;
    }

    public void release(BaseBlock block) {
    }

    public BaseBlock getHead() {
        return head;
    }

    public BaseBlock getTail() {
        return tail;
    }
}
