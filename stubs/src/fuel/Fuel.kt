// Stand-in for the `fuel` package (Fuel 3's API), which is not served here: a small replacement
// on java.net.HttpURLConnection with only the members the app calls.
package fuel

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class HttpResponse(val body: String)

fun httpPost(
    url: String,
    parameters: List<Pair<String, String>>?,
    body: String?,
    headers: Map<String, String>?,
): HttpResponse = request("POST", url, parameters, body, headers)

@JvmName("httpPostOn")
fun String.httpPost(
    parameters: List<Pair<String, String>>? = null,
    body: String?,
    headers: Map<String, String>?,
): HttpResponse = request("POST", this, parameters, body, headers)

fun String.httpGet(parameters: List<Pair<String, String>>?): HttpResponse =
    request("GET", this, parameters, null, null)

/** Parameters go into the query string; a body is sent as UTF-8 text. */
private fun request(
    method: String,
    url: String,
    parameters: List<Pair<String, String>>?,
    body: String?,
    headers: Map<String, String>?,
): HttpResponse {
    var fullUrl = url
    if (!parameters.isNullOrEmpty()) {
        val query = parameters.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }
        fullUrl += (if (url.contains('?')) "&" else "?") + query
    }
    val connection = URL(fullUrl).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        headers?.forEach { (k, v) -> connection.setRequestProperty(k, v) }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        val stream = if (status >= 400) connection.errorStream else connection.inputStream
        val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        return HttpResponse(text)
    } finally {
        connection.disconnect()
    }
}
