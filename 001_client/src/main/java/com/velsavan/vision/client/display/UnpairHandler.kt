/*
 * Callback contract for unpairing, which is a suspending call, so implementations may await work,
 * and its reason may be null.
 */
package com.velsavan.vision.client.display

interface UnpairHandler {
    suspend fun onUnpair(reason: String?)
}
