/*
 * Holds the user agent and other headers chosen for one URL.
 */
package io.enode.link.model

data class CustomHeaders (
    val userAgent: String? = null,
    val headers: Map<String, String>? = null
)
