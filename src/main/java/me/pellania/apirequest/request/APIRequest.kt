/*
 * Sends one HTTP call on a new thread and hands the parsed JSON and a status back on the main
 * thread. withBody stores an optional JSON body before execute runs. execute builds the URL from
 * APIConfiguration.current at call time, writes the body if there is one, and reads the reply. It
 * then posts completion to the main looper once, both when the call succeeds and when it throws.
 */
package me.pellania.apirequest.request

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import org.json.JSONTokener
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * One request to the current API: sent on a background thread, answered on the main thread with
 * the parsed JSON (a JSONObject or JSONArray, null when the reply has none) and the status.
 */
class APIRequest(private val method: String, private val path: String) {

    private var body: JSONObject? = null

    fun withBody(body: JSONObject): APIRequest {
        this.body = body
        return this
    }

    fun execute(completion: (Any?, APIResponseStatus) -> Unit) {
        // The configuration is read when execute runs, not when the request is built. With no
        // current configuration the URL is null, so the connection attempt throws inside the try
        // and the status is ERROR.
        val url = APIConfiguration.current?.let { it.baseUrl + path }
        val main = Handler(Looper.getMainLooper())
        thread {
            var data: Any? = null
            val status = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.setRequestProperty("Accept", "application/json")
                body?.let { json ->
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(json.toString().toByteArray()) }
                }
                val code = connection.responseCode
                // Codes of 400 and up carry their body on errorStream. A 404 with a JSON body
                // therefore still reaches the completion, paired with NOT_FOUND.
                val text = (if (code < 400) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }
                // A reply that is not JSON, or is a bare number or string, leaves data null.
                data = text?.let { runCatching { JSONTokener(it).nextValue() }.getOrNull() }
                    ?.takeIf { it is JSONObject || it is org.json.JSONArray }
                APIResponseStatus.of(code)
            } catch (e: Exception) {
                APIResponseStatus.ERROR
            }
            main.post { completion(data, status) }
        }
    }

}
