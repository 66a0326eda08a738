package com.jalnoto.smartstorage

import android.net.Uri
import android.provider.DocumentsContract

/**
 * One file inside a chosen document tree. Its address is the document Uri
 * built from the [tree] and its [docId].
 */
data class PhoneFile(
    val tree: Uri,
    val docId: String,
    val name: String,
    val mime: String?,
    val size: Long,
    val mtime: Long,
) {
    /**
     * Going through the tree lets access use the permission granted for that tree.
     */
    fun uri(): Uri = DocumentsContract.buildDocumentUriUsingTree(tree, docId)
}
