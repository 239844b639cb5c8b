/*
 * Sends a GET to the given URL and decodes the body as LatestRelease JSON only when the status is
 * 200.
 */
package com.velsavan.vision.desktop

import com.velsavan.vision.client.update.LatestRelease

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

import kotlinx.serialization.json.Json

/** Fetch the latest release metadata; null when the response status is not 200. */
internal suspend fun fetchLatestRelease(
    latestUrl: String,
    httpClient: HttpClient,
    json: Json,
): LatestRelease? {
    val request =
        HttpRequest
            .newBuilder()
            .uri(URI.create(latestUrl))
            .GET()
            .build()
    // send is synchronous, so it blocks the calling thread despite suspend; network failures throw
    // rather than return null.
    val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
    return if (response.statusCode() == 200) {
        // Malformed JSON throws here instead of returning null.
        json.decodeFromString(LatestRelease.serializer(), response.body())
    } else {
        null
    }
}
