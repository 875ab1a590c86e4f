/*
 * Posts JSON to a server and hands the outcome to a callback on the main thread. Responses use an
 * envelope with code, msg and data fields. postJson does the network work on an IO coroutine and
 * reports both success and failure through one three-argument handler.
 */
package com.velvabex.merchant.business

import android.content.Context
import fuel.httpPost
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

open class BaseBusiness {
    companion object {
        /** Ends a failed call without crashing the app; its callback is skipped. */
        val quietFailure = CoroutineExceptionHandler { _, _ -> }

        fun postJson(
            context: Context,
            url: String,
            params: Map<String, String>,
            responseHandler: (isError: Boolean, errorMsg: String, data: JSONObject?) -> Unit
        ) {
            // Each call gets its own scope, tied to no lifecycle, so the handler may run after the
            // caller's screen has closed.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val paramJsonString = JSONObject(params).toString()
                    val result = httpPost(url,null, paramJsonString, mapOf("Content-Type" to "application/json")).body
                    println("---------------------- $url ----------------------")
                    println("params: $params")
                    println("result: $result")

                    val resultJson = JSONObject(result)
                    val code = resultJson.getInt("code")
                    // A code of 0 means success, so {"code":0,"data":{...}} gives handler(false,
                    // "", data). {"code":3,"msg":"x"} is thrown and ends as handler(true, "x",
                    // null).
                    if (code != 0) {
                        val msg = resultJson.getString("msg")
                        throw Exception(msg)
                    } else {
                        val data = resultJson.getJSONObject("data")
                        withContext(Dispatchers.Main) {
                            responseHandler(false, "", data)
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        responseHandler(true, e.message ?: e.toString(), null)
                    }
                }
            }
        }

    }
}
