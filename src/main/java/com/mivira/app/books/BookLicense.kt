package com.mivira.app.books

import com.google.gson.annotations.SerializedName

/**
 * A book licensed on a device, stored by BookStore as JSON under "lic_<bookId>". It counts as
 * owned only while deviceId is this device's id.
 */
data class BookLicense(
    @SerializedName("book_id") val bookId: String,
    @SerializedName("title") val title: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("licensed_at") val licensedAt: Long,
    @SerializedName("version") val version: Int,
)
