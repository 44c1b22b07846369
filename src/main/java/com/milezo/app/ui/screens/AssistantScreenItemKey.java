/*
 * Turns a per-item key function into a per-index one: the position picks the item from the list,
 * and key computes that item's key.
 */
package com.milezo.app.ui.screens;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AssistantScreenItemKey extends Lambda implements Function1 {
    final Function1 key;
    final List items;

    public AssistantScreenItemKey(Function1 key, List items) {
        super(1);
        this.key = key;
        this.items = items;
    }

    @Override
    public Object invoke(Object index) {
        // Unboxes the generic index and delegates to the int overload.
        return invoke(((Number) index).intValue());
    }

    // Key of the item at the given position
    public final Object invoke(int index) {
        return this.key.invoke(this.items.get(index));
    }
}
