/*
 * Contract for picking media: two variants upload to a given domain, and one returns the picked
 * images as Base64.
 */
package com.velvabex.merchant.interfaces

interface MediaPickable {
    fun requestChooseMediaAndUpload(allowMultiple: Boolean, requireSignedUrl: Boolean, domain: String)
    fun requestChooseOnlyImageAndUpload(allowMultiple: Boolean, requireSignedUrl: Boolean, domain: String)
    fun requestChooseImageAndReturnBase64(allowMultiple: Boolean)
}
