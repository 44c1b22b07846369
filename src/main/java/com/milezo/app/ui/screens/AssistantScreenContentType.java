/*
 * Turns a per-item content type function into a per-index one: the position selects the item from
 * the list, and that item is passed to contentType.
 */
package com.milezo.app.ui.screens;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AssistantScreenContentType extends Lambda implements Function1 {
    final Function1 contentType;
    final List items;

    public AssistantScreenContentType(Function1 contentType, List items) {
        super(1);
        this.contentType = contentType;
        this.items = items;
    }

    @Override
    public Object invoke(Object index) {
        // This is the generic Function1 entry point; it unboxes the index and delegates to the int
        // overload.
        return invoke(((Number) index).intValue());
    }

    // Content type of the item at the given position
    public final Object invoke(int index) {
        return this.contentType.invoke(this.items.get(index));
    }
}
