/*
 * Orders quake matches by score, with the highest first, by swapping the arguments.
 */
package com.milezo.app.data

import java.util.Comparator

internal class QuakeScoreDescendingComparator : Comparator<QuakeMatch> {
    override fun compare(o1: QuakeMatch, o2: QuakeMatch): Int = compareValues(o2.score, o1.score)
}
