/*
 * Receives the group id from a screen's config, which may be null.
 */
package com.velsavan.vision.client.config

interface GroupSubscriptionUpdater {
    suspend fun updateGroupSubscription(groupId: String?)
}
