/*
 * Holds a shared stream's name, its optional text and an unreadable flag.
 */
package com.rensavia.mirato

data class SharedStream(
    val name: String,
    val text: String?,
    val unreadable: Boolean = false,
)
