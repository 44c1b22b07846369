/*
 * Orders prompt layers by ascending sortOrder, so lower values come first after sorting.
 */
package com.milezo.app.data

import java.util.Comparator

internal class SystemPromptSortOrderComparator : Comparator<PromptLayerEntity> {
    override fun compare(o1: PromptLayerEntity, o2: PromptLayerEntity): Int =
        compareValues(o1.sortOrder, o2.sortOrder)
}
