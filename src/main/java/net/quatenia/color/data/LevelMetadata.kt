/*
 * Holds one level's number, identifier and display name as an immutable value.
 */
package net.quatenia.color.data

data class LevelMetadata(val num: Int, val id: String, val name: String)
