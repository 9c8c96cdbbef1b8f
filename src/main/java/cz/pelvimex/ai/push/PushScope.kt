/*
 * Private IO scope whose supervisor job stops one child's failure cancelling siblings.
 */
package cz.pelvimex.ai.push

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

private val pushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
