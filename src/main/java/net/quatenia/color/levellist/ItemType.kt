/*
 * Kinds of list entry; the adapter uses each ordinal as a view type.
 */
package net.quatenia.color.levellist

enum class ItemType {
    LEVEL
}
