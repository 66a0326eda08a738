package com.jalnoto.smartstorage

/**
 * A folder chosen for backup: its tree [uri], the [app] it belongs to,
 * and the user's own [label].
 */
data class Folder(val uri: String, val app: String, val label: String)
