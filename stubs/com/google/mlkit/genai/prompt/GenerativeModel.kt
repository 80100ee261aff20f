/*
 * Stand-in for ML Kit GenAI's prompt API (not served on Maven Central). The device model behind it
 * (AICore) cannot run here, so this model is plain: its feature status comes from the system
 * property mirato.genai.status (default 0, no model; 3 is available) and its reply text from
 * mirato.genai.reply. Warmup and generation throw GenAiException where a device without the model
 * would. Caches keep cached contexts in memory.
 */
package com.google.mlkit.genai.prompt

import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback

object Generation {
    @JvmStatic
    fun getClient(): GenerativeModel = GenerativeModel()
}

class GenerativeModel internal constructor() {
    val caches = Caches()

    suspend fun checkStatus(): Int = status()

    suspend fun warmup() {
        requireModel()
    }

    suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse = respond(request)

    /**
     * The callback gets the first candidate's whole text in one call, not in the pieces that a
     * streaming model sends as it generates.
     */
    suspend fun generateContent(request: GenerateContentRequest, callback: StreamingCallback): GenerateContentResponse =
        respond(request).also { callback.onNewText(it.candidates.first().text) }

    suspend fun generateContent(text: String): GenerateContentResponse =
        respond(GenerateContentRequest.builder(TextPart(text)).build())

    suspend fun generateContent(text: String, callback: StreamingCallback): GenerateContentResponse =
        respond(GenerateContentRequest.builder(TextPart(text)).build())
            .also { callback.onNewText(it.candidates.first().text) }

    suspend fun getBaseModelName(): String {
        requireModel()
        return System.getProperty("mirato.genai.model", "on-device")
    }

    private fun status(): Int = System.getProperty("mirato.genai.status", "0").toInt()

    private fun requireModel() {
        if (status() != AVAILABLE) {
            throw GenAiException("on-device model not available (status ${status()})", GenAiException.NOT_AVAILABLE)
        }
    }

    /**
     * The request's prompt, temperature and token limit are ignored, so each candidate carries the
     * same mirato.genai.reply text, which is empty by default.
     */
    private fun respond(request: GenerateContentRequest): GenerateContentResponse {
        requireModel()
        val reply = System.getProperty("mirato.genai.reply", "")
        return GenerateContentResponse(List(request.candidateCount ?: 1) { Candidate(reply) })
    }

    private companion object {
        const val AVAILABLE = 3
    }
}

class GenerateContentRequest private constructor(
    val part: Part,
    val temperature: Float?,
    val maxOutputTokens: Int?,
    val candidateCount: Int?,
) {
    class Builder internal constructor(private val part: Part) {
        var temperature: Float? = null
        var maxOutputTokens: Int? = null
        var candidateCount: Int? = null

        fun build() = GenerateContentRequest(part, temperature, maxOutputTokens, candidateCount)
    }

    companion object {
        @JvmStatic
        fun builder(part: Part) = Builder(part)
    }
}

class GenerateContentResponse(val candidates: List<Candidate>)

class Candidate(val text: String)

class GenerationConfig private constructor() {
    class Builder
}

class ModelConfig private constructor() {
    class Builder {
        fun build() = ModelConfig()
    }

    companion object {
        fun builder() = Builder()
    }
}

class ImagePart(val bitmap: android.graphics.Bitmap) : Part(null as kotlin.jvm.internal.DefaultConstructorMarker?) {
    companion object
}

class CreateCachedContextRequest(val name: String, val prefix: PromptPrefix)

class CachedContext(val name: String, val prefix: PromptPrefix)

class Caches internal constructor() {
    private val contexts = LinkedHashMap<String, CachedContext>()

    suspend fun create(request: CreateCachedContextRequest): CachedContext =
        synchronized(contexts) { CachedContext(request.name, request.prefix).also { contexts[it.name] = it } }

    suspend fun get(name: String): CachedContext? = synchronized(contexts) { contexts[name] }

    suspend fun delete(name: String): Boolean = synchronized(contexts) { contexts.remove(name) != null }

    suspend fun list(): List<CachedContext> = synchronized(contexts) { contexts.values.toList() }
}
