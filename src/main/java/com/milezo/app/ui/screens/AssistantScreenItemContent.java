/*
 * Renders one assistant prompt chip inside a lazy list item. It reads the prompt string at the
 * given index and remembers a click callback that submits that prompt with the held haptics,
 * coroutine scope, sending and input states and repository. It then shows the prompt through
 * MeuChip, and it can skip work when the item scope and index are unchanged.
 */
package com.milezo.app.ui.screens;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.hapticfeedback.HapticFeedback;

import com.milezo.app.data.MeuRepository;
import com.milezo.app.ui.components.MeuComponentsKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.CoroutineScope;

public final class AssistantScreenItemContent extends Lambda implements Function4 {
    final List items;
    final HapticFeedback haptic;
    final CoroutineScope scope;
    final MeuRepository repository;
    final MutableState isSending;
    final MutableState inputText;

    public AssistantScreenItemContent(List items, HapticFeedback haptic, CoroutineScope scope,
            MeuRepository repository, MutableState isSending, MutableState inputText) {
        super(4);
        this.items = items;
        this.haptic = haptic;
        this.scope = scope;
        this.repository = repository;
        this.isSending = isSending;
        this.inputText = inputText;
    }

    @Override
    public Object invoke(Object itemScope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) itemScope, ((Number) index).intValue(), (Composer) composer,
                ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope itemScope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // The bits in 6 describe the item scope argument. When the caller left them unset, the
        // composer is asked, which yields 4 if the scope changed and 2 if not.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(itemScope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Likewise, the bits in 48 describe the index: 32 if it changed, 16 if not.
        if ((changed & 48) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Nothing changed since the last composition: keep the previous output
        if ((dirty & 147) == 146 && composer.getSkipping()) {
            // For example, a dirty value of 146 (2, 16 and 128 set, lowest bit clear) passes the
            // mask test. This code never sets 128, so that bit must come from the incoming changed
            // value.
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // The cast assumes every item is a String, and the index must lie within the list.
        final String prompt = (String) this.items.get(index);
        // Both replace groups opened here are closed below in reverse order; the inner one
        // encloses only the remembered callback.
        composer.startReplaceGroup(-1883330097);
        composer.startReplaceGroup(-199296095);
        final HapticFeedback hapticFeedback = this.haptic;
        final CoroutineScope coroutineScope = this.scope;
        final MutableState isSendingState = this.isSending;
        final MeuRepository meuRepository = this.repository;
        final MutableState inputTextState = this.inputText;
        // Only the haptics, scope, repository identity and prompt are compared. A difference in
        // any of them, or an empty slot on first composition, rebuilds the callback; otherwise the
        // stored one is reused.
        boolean changedInstance = composer.changedInstance(hapticFeedback) | composer.changedInstance(coroutineScope) | composer.changedInstance(meuRepository) | composer.changed(prompt);
        Object rememberedValue = composer.rememberedValue();
        if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
            Object obj = new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    submitPrompt();
                    return Unit.INSTANCE;
                }

                public void submitPrompt() {
                    AssistantScreenKt.submit(hapticFeedback, coroutineScope, isSendingState, inputTextState, meuRepository, prompt);
                }
            };
            composer.updateRememberedValue(obj);
            rememberedValue = obj;
        }
        composer.endReplaceGroup();
        MeuComponentsKt.MeuChip(prompt, false, (Function0) rememberedValue, null, null, composer, 48, 24);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
