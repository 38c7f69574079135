/*
 * Target center height and zoom used when a finished level is framed.
 */
package net.quatenia.color.game

object GameViewConfig {

    const val levelEndY = 0.9f
    const val levelEndScale = 0.8f
}
