/*
 * Keeps the spendable star balance and a lifetime total in the stars preferences file, along with
 * fixed prices for purchases. Earning adds 3 to both counts, paying lowers only the balance, and
 * both changes refresh the star properties through Logger.
 */
package net.quatenia.color.data.sharedprefs

import android.content.Context

import net.quatenia.color.log.Logger

object Stars {

    const val FIND_PRICE = 1
    const val EXPLODE_PRICE = 10
    const val COLOR_PRICE = 5

    private const val SHARED_PREF_NAME = "stars"
    private const val TOTAL_STARS_KEY= "total_stars"
    private const val LIFETIME_STARS_KEY= "lifetime_stars"

    fun canPurchase(context: Context, price: Int) = getStars(context) >= price

    fun getStars(context: Context): Int {
        // A player with no stored balance starts at 20.
        return getSharedPrefs(context).getInt(TOTAL_STARS_KEY, 20)
    }

    fun getLifetimeStars(context: Context): Int {
        return getSharedPrefs(context).getInt(LIFETIME_STARS_KEY, 0)
    }

    fun addStarsForLevel(context: Context) {
        putStars(context, getStars(context) + 3)
        putLifetimeStars(context, getLifetimeStars(context) + 3)
        Logger.refreshStarUserProperties(context)
    }

    fun payStars(context: Context, stars: Int): Boolean {
        // Refuses without changing anything when the price exceeds the balance; with 4 stars,
        // EXPLODE_PRICE 10 and COLOR_PRICE 5 both return false, while FIND_PRICE 1 succeeds and
        // leaves 3.
        if(stars > getStars(context))
            return false
        putStars(context, getStars(context) - stars)
        Logger.refreshStarUserProperties(context)
        return true
    }

    private fun putStars(context: Context, stars: Int) {
        getSharedPrefs(context).edit().putInt(TOTAL_STARS_KEY, stars).apply()
    }

    private fun putLifetimeStars(context: Context, stars: Int) {
        getSharedPrefs(context).edit().putInt(LIFETIME_STARS_KEY, stars).apply()
    }

    private fun getSharedPrefs(context: Context) = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)

    private val DEBUG_STARS : Int? = null
}
