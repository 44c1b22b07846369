package com.milezo.app.ui.screens;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Content-type function that returns null for every item. It holds no state, so the single
 * INSTANCE is shared.
 */
public final class AssistantScreenDefaultContentType extends Lambda<Void> implements Function1<Object, Void> {
    public static final AssistantScreenDefaultContentType INSTANCE = new AssistantScreenDefaultContentType();

    public AssistantScreenDefaultContentType() {
        super(1);
    }

    @Override
    public final Void invoke(Object item) {
        return null;
    }
}
