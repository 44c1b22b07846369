/*
 * Adds a tie-breaker to an existing match comparator: only when that comparator returns zero are
 * matches ordered by person name, ascending.
 */
package com.milezo.app.data

import java.util.Comparator

internal class ThenByPersonNameComparator(
    private val previous: Comparator<QuakeMatch>,
) : Comparator<QuakeMatch> {
    override fun compare(o1: QuakeMatch, o2: QuakeMatch): Int {
        val cmp = previous.compare(o1, o2)
        if (cmp != 0) return cmp
        return compareValues(o1.person.name, o2.person.name)
    }
}
