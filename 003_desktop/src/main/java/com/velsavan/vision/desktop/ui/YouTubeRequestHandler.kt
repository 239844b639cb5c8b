/*
 * Adds the app origin as referrer to outgoing requests whose URL mentions the YouTube, ytimg or
 * googlevideo hosts, and leaves all other requests unchanged.
 */
package com.velsavan.vision.desktop.ui

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.handler.CefResourceRequestHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.misc.BoolRef
import org.cef.network.CefRequest

/**
 * Request handler that sets referrer for YouTube resource requests.
 */
internal class YouTubeRequestHandler(
    private val appOrigin: String,
) : CefRequestHandlerAdapter() {
    /**
     * Returns a new stateless adapter for each request, whether navigation or download; the only
     * behaviour it adds is the referrer change.
     */
    override fun getResourceRequestHandler(
        browser: CefBrowser?,
        frame: CefFrame?,
        request: CefRequest?,
        isNavigation: Boolean,
        isDownload: Boolean,
        requestInitiator: String?,
        disableDefaultHandling: BoolRef?,
    ): CefResourceRequestHandler =
        object : CefResourceRequestHandlerAdapter() {
            override fun onBeforeResourceLoad(
                browser: CefBrowser?,
                frame: CefFrame?,
                request: CefRequest?,
            ): Boolean {
                // The match is a substring test anywhere in the URL, not a host comparison; a null
                // request yields an empty URL that matches nothing.
                val url = request?.getURL() ?: ""
                // Set referrer for YouTube resource requests
                if (url.contains("youtube.com") || url.contains("ytimg.com") ||
                    url.contains("googlevideo.com")
                ) {
                    request?.setReferrer(appOrigin, CefRequest.ReferrerPolicy.REFERRER_POLICY_NEVER_CLEAR_REFERRER)
                }
                // Returning false lets the request continue rather than cancelling it.
                return false
            }
        }
}
