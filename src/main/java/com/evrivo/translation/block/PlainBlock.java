/*
 * Adds no fields and uses BaseBlock's no-argument constructor, so every field starts at its
 * default.
 */
package com.evrivo.translation.block;

public class PlainBlock extends BaseBlock {
}
