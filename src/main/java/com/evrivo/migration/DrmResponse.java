package com.evrivo.migration;

/**
 * Answer of another installed app's licence service about its own purchase.
 */
public class DrmResponse {
    /**
     * Also false when the reply carries no "licensed" flag, since Bundle.getBoolean then gives
     * false.
     */
    public final boolean licensed;

    public DrmResponse(boolean licensed) {
        this.licensed = licensed;
    }
}
