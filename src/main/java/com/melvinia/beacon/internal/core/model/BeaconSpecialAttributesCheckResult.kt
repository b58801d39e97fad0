/*
 * Carries three independent boolean flags, one per checked attribute, as one immutable value.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconSpecialAttributesCheckResult(
    val isCompanyValid: Boolean,
    val isJobTitleValid: Boolean,
    val isAvatarURLValid: Boolean
)
