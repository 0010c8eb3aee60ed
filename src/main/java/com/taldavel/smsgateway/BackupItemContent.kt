/*
 * Draws one row of the backups list. It folds whether the scope and the index changed into a set
 * of flags, then either draws the message card for the backup at that index or skips the row.
 */
package com.taldavel.smsgateway

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.internal.ComposableLambda
import com.taldavel.smsgateway.data.SmsBackup
import kotlin.jvm.internal.Lambda

@OptIn(InternalComposeApi::class)
internal class BackupItemContent(private val items: List<SmsBackup>) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
                // Card content in its compiled form, taking the composer and change flags explicitly
                private val messageCard = @Composable { backup: SmsBackup -> MessageCard(backup) } as ComposableLambda

                override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
                    var dirty = changed
                    // The composer is asked only when the caller's flags leave these bits clear: 4
                    // if the scope changed, otherwise 2; the index check below does the same with
                    // 32 and 16.
                    if ((changed and 6) == 0) {
                        dirty = dirty or if (composer.changed(lazyItemScope)) 4 else 2
                    }
                    if ((changed and 0x30) == 0) {
                        dirty = dirty or if (composer.changed(index)) 32 else 16
                    }
                    // Skip when neither the scope nor the index changed
                    if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
                        // Reached, for example, with changed 0 and both inputs unchanged: dirty is
                        // 18 and stays 18 when masked, which is not 146, so the card is drawn.
                        composer.startReplaceGroup(-836985259)
                        messageCard(items[index], composer, 0)
                        composer.endReplaceGroup()
                    } else {
                        composer.skipToGroupEnd()
                    }
                }
            }
