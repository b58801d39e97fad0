package com.melvinia.beacon.internal.presentation.ui.home

/**
 * The two tabs of the Beacon's home: answers from the docs, and ways to ask.
 */
enum class HomeTab { ANSWERS, ASK }
