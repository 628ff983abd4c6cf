/*
 * Decides once, on first request, whether the app runs as a single-product standalone build or as
 * a multi-product container, and picks one of two resource ids to match. The holder class makes
 * creation lazy and thread-safe.
 */
package com.torvibex.container;

import com.torvibex.container.catalog.ProductCatalog;

public class BuildMode {

    private static class InstanceHolder {
        private static final BuildMode INSTANCE = new BuildMode();
    }

    public static BuildMode getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private Mode mode;

    private BuildMode() {
        if (ProductCatalog.isSingleProduct())
            mode = Mode.STANDALONE;
        else
            mode = Mode.CONTAINER;
    }

    public int selectByMode(int containerRes, int uiRes){
        switch (mode){
            case CONTAINER:
                return containerRes;
            case STANDALONE:
                return uiRes;
        }
        return -1;
    }

    private enum Mode {CONTAINER, STANDALONE, PHRASEBOOK}

}
