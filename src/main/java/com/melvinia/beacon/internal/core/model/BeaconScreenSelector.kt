/*
 * Holds which Beacon screen to open and its string arguments. Construction throws SDKInitException
 * for an article or search screen whose first argument is missing or empty. Every other screen
 * accepts any argument list, including an empty one.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.SDKInitException
import com.melvinia.beacon.model.BeaconScreens
import java.io.Serializable

data class BeaconScreenSelector(
    val screen: BeaconScreens = BeaconScreens.DEFAULT,
    val args: List<String> = emptyList()
) : Serializable {
    init {
        when (screen) {
            BeaconScreens.ARTICLE_SCREEN -> {
                if (args.isEmpty() || args[0].isEmpty()) {
                    throw SDKInitException("You cannot open an article screen without adding an article id")
                }
            }

            BeaconScreens.SEARCH_SCREEN -> {
                if (args.isEmpty() || args[0].isEmpty()) {
                    throw SDKInitException("You cannot open a search screen without adding a search term")
                }
            }

            else -> {
                // Other screens don't have any required args
            }
        }
    }

    companion object {
        /**
         * Passes an empty mutable list, so default() equals a selector built with no arguments,
         * because list equality compares contents.
         */
        fun default() = BeaconScreenSelector(BeaconScreens.DEFAULT, mutableListOf())
    }
}
