/* Stand-in for ML Kit GenAI's StreamingCallback: receives generated text as it comes. */
package com.google.mlkit.genai.common

fun interface StreamingCallback {
    fun onNewText(text: String)
}
