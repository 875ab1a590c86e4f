/*
 * Asks the app's server whether a newer version exists: checkUpdate reads the installed version
 * name, posts it with the platform to the signed-in checkUpdate URL, and hands the answer's fields
 * to uiUpdate.
 */
package com.velvabex.merchant.business

import android.app.Activity
import com.velvabex.merchant.common.AuthHelper

class UpdateService : BaseBusiness() {
    companion object {
        /**
         * Posts the installed version to the server. On an error every value is null, so the
         * caller opens nothing.
         */
        fun checkUpdate(
            context: Activity,
            uiUpdate: (
                hasCandidate: Boolean?, appLink: String?, updateDescriptions: String?, newVersion: String?,
                needForceUpdate: Boolean?, googlePlayUrl: String?, appleStoreUrl: String?
            ) -> Unit
        ) {
            // versionName can be null, and then the version is sent as an empty string.
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            val params = mapOf("version" to version, "platform" to "android")
            // getAuthUrl appends the stored login as query parameters before the post.
            postJson(context, AuthHelper.getAuthUrl(context, UrlSchema.checkUpdate), params) { isError, errorMsg, json ->
                if (isError || json == null) {
                    // The failure is only printed to standard output before the callback runs.
                    println("check update failed: $errorMsg")
                    uiUpdate(null, null, null, null, null, null, null)
                } else {
                    // A key missing from the answer falls back to false or an empty string, so no
                    // value is null on success; for example an answer of only
                    // {"hasCandidate":true} gives true, "", "", "", false, "", "".
                    uiUpdate(
                        json.optBoolean("hasCandidate", false),
                        json.optString("appLink", ""),
                        json.optString("updateDescriptions", ""),
                        json.optString("newVersion", ""),
                        json.optBoolean("needForceUpdate", false),
                        json.optString("googlePlayUrl", ""),
                        json.optString("appleStoreUrl", ""),
                    )
                }
            }
        }
    }
}
