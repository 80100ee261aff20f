/* Stand-in for ML Kit GenAI's GenAiException (ML Kit GenAI is not served on Maven Central). */
package com.google.mlkit.genai.common

class GenAiException(message: String, val errorCode: Int) : Exception(message) {
    companion object {
        /** The device has no usable on-device model. */
        const val NOT_AVAILABLE = 1
    }
}
