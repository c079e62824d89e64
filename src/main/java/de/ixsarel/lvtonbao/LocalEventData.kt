/*
 * Declares one shared constant, a region-based time-zone identifier string.
 */
package de.ixsarel.lvtonbao

const val COURT_ZONE = "Asia/Shanghai"
