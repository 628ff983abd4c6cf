/*
 * Commerce steps for analytics events, each pairing a label string with a numeric step.
 */
package com.evrivo.analytics;

public enum EventAction {
    SHOW_DESCRIPTION("detail", 1), DEMO("click", 2), PROMO("click", 2), GO_TO_BUY("checkout_option", 3);

    final String label;
    final int value;

    EventAction(String label, int value) {
        this.label = label;
        this.value = value;
    }
}
