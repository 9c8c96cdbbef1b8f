/*
 * Treats a message as the user's when its role is "user" or "human", ignoring case.
 */
package cz.pelvimex.ai.data.api

val ChatMessage.isUser: Boolean
    get() = role.equals("user", ignoreCase = true) || role.equals("human", ignoreCase = true)
