/*
 * Adds a tie-breaker to an existing match comparator: only when that comparator returns zero do
 * verified people sort before unverified ones.
 */
package com.milezo.app.data

import java.util.Comparator

internal class ThenByDescendingVerifiedComparator(
    private val previous: Comparator<QuakeMatch>,
) : Comparator<QuakeMatch> {
    override fun compare(o1: QuakeMatch, o2: QuakeMatch): Int {
        val cmp = previous.compare(o1, o2)
        if (cmp != 0) return cmp
        return compareValues(o2.person.verified, o1.person.verified)
    }
}
