/*
 * List item type that adds no members to BaseListItem.
 */
package com.evrivo.wordlist;

public class PlainWordItem extends BaseListItem {
}
