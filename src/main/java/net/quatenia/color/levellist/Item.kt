/*
 * Any entry that the level list adapter can show exposes its kind through type.
 */
package net.quatenia.color.levellist

interface Item {
    val type: ItemType
}
