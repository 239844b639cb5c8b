/*
 * A function object whose every call builds a message naming a published cache event's type and
 * topic.
 */
package com.velsavan.vision.client.display

class CacheEventMessage(private val eventType: String, private val topic: String) : () -> Any {
    override fun invoke() = "Published cache event: type=$eventType topic=$topic"
}
