package com.prinedor.proxyclient.config

/**
 * Settings of the proxy client: the scheme and version of the calling app, and the base URL of the
 * proxy API.
 */
data class ProxyClientConfig(
    val appScheme: String,
    val appVersion: String,
    val baseUrl: String = "http://localhost:8089/"
)
