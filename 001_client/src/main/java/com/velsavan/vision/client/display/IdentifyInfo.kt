/*
 * Carries a screen's name and public id together with its tenant's name as one immutable value.
 */
package com.velsavan.vision.client.display

data class IdentifyInfo(
    val screenName: String,
    val screenPublicId: String,
    val tenantName: String,
)
