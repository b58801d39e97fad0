package app.koin

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/**
 * Resolves from the Beacon's own Koin application (see [KoinHolder]) instead of the global one,
 * so `by inject()` works without a global startKoin.
 */
interface KoinAware : KoinComponent {
    override fun getKoin(): Koin = KoinLocator.koin()
}

/**
 * Turns a `when` statement into an expression, so the compiler checks that it is exhaustive.
 */
val <T> T.exhaustive: T
    get() = this
