package de.ixsarel.lvtonbao

/**
 * A sync server reply outside 2xx: the HTTP status and the server's detail.
 */
class SyncException(val status: Int, message: String) : Exception(message)
