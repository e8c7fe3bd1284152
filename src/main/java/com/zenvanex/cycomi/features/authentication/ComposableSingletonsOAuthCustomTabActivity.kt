/*
 * Holds three composable lambdas that are each created once and reused, and each renders one fixed
 * Japanese text: a signing-in title, browser sign-in instructions and a cancel label that takes a
 * RowScope receiver. Each body runs the same steps: record source information, decide whether to
 * run, open an optional trace span, emit Text and close the span, or else skip its group.
 */
package com.zenvanex.cycomi.features.authentication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt

/**
 * The fields are built once with this singleton, so every caller shares the same lambda instances.
 */
object `ComposableSingletons$OAuthCustomTabActivityKt` {
    // "Signing in" label
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$933085031`: Function2<Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            933085031,
            false,
            { composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C372@12255L21:OAuthCustomTabActivity.kt#n21fbr")
                // changed is a bit mask from the caller: with changed = 2 the test 2 and 3 gives
                // 2, so this is false and the composer decides whether to run, while changed = 0
                // gives 0, which differs from 2, so the body runs.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The start and end calls use the same check, so a span opened here is always
                    // closed after Text.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            933085031, changed, -1,
                            "com.zenvanex.cycomi.features.authentication.ComposableSingletons\$OAuthCustomTabActivityKt.lambda\$933085031.<anonymous> (OAuthCustomTabActivity.kt:372)"
                        )
                    }
                    // Only the string differs between the three Text calls; every other argument
                    // is the same in each.
                    TextKt.Text_Nvy7gAk(
                        "サインイン中", null, 0L, null, 0L, null, null, null, 0L, null,
                        null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    // On a skip the composer jumps past this group, so the text emitted earlier
                    // stays in place.
                    composer.skipToGroupEnd()
                }
                Unit
            }
        ) as Function2<Composer, Int, Unit>

    // Instructions to finish signing in from the browser
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$2012627078`: Function2<Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            2012627078,
            false,
            { composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C375@12317L54:OAuthCustomTabActivity.kt#n21fbr")
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            2012627078, changed, -1,
                            "com.zenvanex.cycomi.features.authentication.ComposableSingletons\$OAuthCustomTabActivityKt.lambda\$2012627078.<anonymous> (OAuthCustomTabActivity.kt:375)"
                        )
                    }
                    // The embedded newline splits the message across two lines of text.
                    TextKt.Text_Nvy7gAk(
                        "ブラウザからサインインを完了してください\nサインインを確認次第、次に進みます",
                        null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6,
                        0, 262142
                    )
                    // This closes the span opened before Text, under the same condition.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
        ) as Function2<Composer, Int, Unit>

    // "Cancel" label for the text button
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$502240270`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            502240270,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C379@12470L20:OAuthCustomTabActivity.kt#n21fbr")
                // The RowScope receiver changes the test: 0x11 keeps bits 0 and 4, so changed = 16
                // gives 16, which matches the skip value, while changed = 17 gives 17 and the body
                // runs.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            502240270, changed, -1,
                            "com.zenvanex.cycomi.features.authentication.ComposableSingletons\$OAuthCustomTabActivityKt.lambda\$502240270.<anonymous> (OAuthCustomTabActivity.kt:379)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "キャンセル", null, 0L, null, 0L, null, null, null, 0L, null, null,
                        0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    // As in the other two lambdas, skipping leaves the cancel label already in the
                    // composition untouched.
                    composer.skipToGroupEnd()
                }
                Unit
            }
        ) as Function3<RowScope, Composer, Int, Unit>
}
