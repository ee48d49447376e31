/*
 * Bundles a score, suspected flag, Box list and Long ms.
 */
package org.ixdavia

data class Result(val score: Float, val suspected: Boolean, val boxes: List<Box>, val ms: Long)
