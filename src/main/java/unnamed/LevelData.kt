/*
 * Pairs a level with the uptime base that uptimeNow subtracts from SystemClock.uptimeMillis, plus
 * a nextExplodes flag flipped by toggleHelpExplode.
 */
package unnamed

import android.os.SystemClock
import net.quatenia.color.common.model.Lvl

const val UPTIME_OFFSET = -10000

data class LevelData(val lvl: Lvl, var baseUptimeMillis: Long, var nextExplodes: Boolean = false) {

    /** Returns the milliseconds of uptime elapsed since [baseUptimeMillis]. */
    fun uptimeNow(): Long {
        return SystemClock.uptimeMillis() - this.baseUptimeMillis
    }

    fun toggleHelpExplode() {
        nextExplodes = !nextExplodes
    }

}
