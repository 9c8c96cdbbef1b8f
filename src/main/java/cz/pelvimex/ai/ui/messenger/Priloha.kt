/*
 * Value holder whose trvaniS defaults to 0; equality compares all five properties.
 */
package cz.pelvimex.ai.ui.messenger

data class Priloha(val nazev: String, val velikost: Long, val mime: String, val odkaz: String, val trvaniS: Int = 0)
