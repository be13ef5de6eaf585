package me.pellania.apirequest.request

/**
 * The API's host. Requests go to https://<host><path>; the system property apirequest.baseUrl
 * (e.g. http://127.0.0.1:8080) replaces https://<host> for a run on this machine.
 */
class APIConfiguration(val host: String) {

    val baseUrl: String
        get() = System.getProperty("apirequest.baseUrl") ?: "https://$host"

    companion object {
        var current: APIConfiguration? = null
    }

}
