package com.jalnoto.smartstorage

// A synced file: its tree, document id, size and modification time.
data class Synced(val tree: String, val doc: String, val size: Long, val mtime: Long)
