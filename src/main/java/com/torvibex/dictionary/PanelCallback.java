/*
 * Notifies a listener when a panel opens or closes.
 */
package com.torvibex.dictionary;

public interface PanelCallback {

    void onOpen();

    void onClose();

}
