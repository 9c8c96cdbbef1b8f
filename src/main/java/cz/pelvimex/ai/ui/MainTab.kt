/*
 * Six main tabs, declared Home through Settings; that order sets each ordinal.
 */
package cz.pelvimex.ai.ui

enum class MainTab { Home, Chat, Cameras, Trading, Studio, Settings }
