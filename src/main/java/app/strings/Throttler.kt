/*
 * Drops calls to a block that arrive within intervalMillis of the last run that went through.
 */
package app.strings

class Throttler(private val intervalMillis: Long = 1000) {

    private var lastRunTime: Long = 0

    fun throttle(code: () -> Unit) {
        val currentTime = System.currentTimeMillis()
        // With 1000 ms, runs at 5000 and 6001 pass, but a call at 6000 is dropped.
        if (lastRunTime == 0L || currentTime - lastRunTime > intervalMillis) {
            lastRunTime = currentTime
            code()
        }
    }
}
