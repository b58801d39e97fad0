/*
 * Resolves dependencies by class from the Beacon Koin application, or from the global context when
 * start has not run.
 */
package app.koin

import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

object KoinLocator {
    // Uses the Beacon's own Koin application when started, otherwise the global one
    @JvmStatic
    fun koin(): Koin {
        return KoinHolder.KoinSetup.koinApplication?.koin ?: GlobalContext.get()
    }

    @JvmStatic
    fun inject(clazz: Class<*>) = injectLazy(clazz)

    /**
     * The lookup, including the choice of Koin instance, happens on first read, so the lazy can be
     * created before start.
     */
    @JvmStatic
    fun injectLazy(clazz: Class<*>, qualifier: Qualifier? = null, parameters: (() -> ParametersHolder)? = null) =
        lazy {
            get(clazz, qualifier, parameters)
        }

    @JvmStatic
    fun get(clazz: Class<*>, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Any =
        koin().get<Any>(clazz = clazz.kotlin, qualifier = qualifier, parameters = parameters)
}
