/*
 * Holds one detection: its score and the corners x1,y1 and x2,y2.
 */
package org.ixdavia

data class Box(val score: Float, val x1: Float, val y1: Float, val x2: Float, val y2: Float)
