/*
 * Connects a Flutter method channel to an on-device generative model for two narrow bookkeeping
 * tasks: choosing one account from a set of candidates, and extracting ledger fields as a JSON
 * string. onCall checks arguments synchronously, then runs the model work in a coroutine and
 * replies through the channel result. Both tasks go through generate, which takes the shared mutex
 * and tries warmup until it first succeeds, tracked by the shared warmedUp flag. Failures come
 * back to Flutter as a null success, never as an error reply. Call dispose to detach the handler
 * and cancel the scope.
 */
package com.rensavia.mirato

import android.content.Context
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.prompt.TextPart
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * MethodChannel 侧：用 ML Kit GenAI prompt API 做受限小任务。
 * 所有推理经 [lock] 串行化。
 *
 * 三个 method：
 * - availability：探测端侧模型是否可用 → {available: bool, reason: string}。**不**主动下载模型。
 * - disambiguate：候选账户里挑最匹配的一个。输入 text + candidates: List<String>，
 *   返回 {index}，或 null（模型判不出）。
 * - extract：从原文抽取账本字段，返回 JSON 对象字符串（payee, amount, currency, date, category），或 null。
 *
 * 端侧模型不可用时 disambiguate / extract 返回 null。
 */
class OnDeviceModelChannel(
    private val context: Context,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, CHANNEL_NAME)
    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings. The main dispatcher
     * means result.success is called on the main thread, which Flutter channel replies require.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val lock = Mutex()
    /**
     * This is set only after a warmup succeeds, so a failed warmup is tried again on the next
     * call. probeAvailability warms up without holding the lock, so the flag can be read from
     * overlapping coroutines.
     */
    private val warmedUp = AtomicBoolean(false)

    init {
        channel.setMethodCallHandler { call, result -> onCall(call, result) }
    }

    /**
     * 把 [text] 和编号后的 [candidates] 交给端侧模型，让它挑最匹配的一个；
     * 返回 {"index": 该候选的索引}，或 null（不可用 / 输出里没有有效编号）。
     */
    private suspend fun disambiguate(text: String, candidates: List<String>): Map<String, Any?>? {
        // Numbering starts at zero so the number the model prints matches a list index. For
        // example, ["Cash", "Visa"] becomes "0. Cash\n1. Visa".
        val menu = candidates.mapIndexed { i, c -> "$i. $c" }.joinToString("\n")
        val user = "用户在记账应用里输入了这句话：\n${text.trim()}\n\n" +
            "下面是从账本里检索出的候选账户（判断这笔钱更可能记到哪一个）：\n$menu\n\n" +
            "只输出最匹配的那一个编号，纯数字，不要解释、不要标点。"
        // The 8-token cap leaves room for a short number only.
        val raw = generate(DISAMBIGUATE_SYSTEM, user, maxOutputTokens = 8) ?: return null
        // This takes the first run of digits in the output, so "编号：1" gives 1. A digit run too
        // long for Int makes toIntOrNull return null, and a number such as 5 with two candidates
        // fails the range check.
        val idx = Regex("\\d+").find(raw)?.value?.toIntOrNull()
        return if (idx != null && idx in candidates.indices) mapOf("index" to idx) else null
    }

    /**
     * 用端侧模型从 [text] 里抽账本字段。返回 JSON 对象字符串，或 null。
     */
    private suspend fun extract(text: String): String? {
        val user = "从下面这句话里抽取结构化字段：\n${text.trim()}\n\n" +
            "只输出一个 JSON 对象，字段：payee（商户/对方名称，无则空串）" +
            "、amount（金额数字，不含币种；收入也写正数）、currency（三字母币种代码，无法判断则空串）" +
            "、date（YYYY-MM-DD，无则空串）、category（最贴切类目，如 餐饮/交通/购物/工资/投资，无法判断则空串）。" +
            "不要输出解释，不要用 markdown 代码块。"
        // Output cut off at the 200-token cap usually lacks its closing brace or fails to parse,
        // and then becomes null.
        val raw = generate(EXTRACT_SYSTEM, user, maxOutputTokens = 200) ?: return null
        return normalizeJsonObject(raw)
    }

    /**
     * 串行化的生成核心：拿到 client → 持 [lock] 做 warmup（首次）→ inference。
     * 任意一步抛异常或输出为空 → 返回 null。不重试。
     */
    private suspend fun generate(system: String, user: String, maxOutputTokens: Int): String? {
        // The client is fetched before taking the lock, so a failure here returns without waiting
        // behind other requests.
        val model = try {
            Generation.getClient()
        } catch (e: Throwable) {
            return null
        }
        // The lock covers both warmup and inference, so only one generation runs at a time.
        return lock.withLock {
            try {
                warmUpOnce(model)
                // The system and user prompts are sent as a single text part, separated by a blank
                // line.
                val request = GenerateContentRequest.builder(TextPart("$system\n\n$user"))
                    .apply {
                        // Temperature 0 with a single candidate favours the model's most likely
                        // output.
                        temperature = 0f
                        this.maxOutputTokens = maxOutputTokens
                        candidateCount = 1
                    }
                    .build()
                val response = model.generateContent(request)
                // Output that is empty after trimming becomes null, so callers treat it the same
                // as a failure.
                response.candidates.firstOrNull()?.text?.trim()?.takeIf { it.isNotEmpty() }
            } catch (e: Throwable) {
                null
            }
        }
    }

    /**
     * 去掉 ```json 代码块包裹；抠出最外层 `{...}` 子串并验证可解析。
     */
    private fun normalizeJsonObject(raw: String): String? {
        var s = raw.trim()
        // 去 ```json / ```
        if (s.startsWith("```")) {
            // "```json\n{...}\n```" becomes "{...}". A bare ``` fence is handled by the second
            // removePrefix.
            s = s.removePrefix("```json").removePrefix("```").trim()
            if (s.endsWith("```")) s = s.substring(0, s.length - 3).trim()
        }
        val start = s.indexOf('{')
        val end = s.lastIndexOf('}')
        // This covers output with no braces, and output where the last } comes before the first {.
        if (start < 0 || end <= start) return null
        // The span runs from the first { to the last }, so surrounding prose is dropped: "Sure:
        // {\"a\":1} ok" gives {"a":1}.
        val candidate = s.substring(start, end + 1)
        return try {
            // The parse only validates. The substring is returned as it is, not re-serialized.
            JSONObject(candidate)
            candidate
        } catch (e: Throwable) {
            null
        }
    }

    private fun onCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "availability" -> scope.launch {
                val (available, reason) = probeAvailability()
                result.success(mapOf("available" to available, "reason" to reason))
            }

            "disambiguate" -> {
                val text = call.argument<String>("text").orEmpty()
                val candidates = call.argument<List<String>>("candidates").orEmpty()
                // With fewer than two candidates there is nothing to choose between, so the reply
                // is null without calling the model.
                if (text.isBlank() || candidates.size < 2) {
                    result.success(null)
                } else {
                    // Blank or trivial input gets an immediate reply. Only real work is launched
                    // into the coroutine scope.
                    scope.launch { result.success(disambiguate(text, candidates)) }
                }
            }

            "extract" -> {
                val text = call.argument<String>("text").orEmpty()
                if (text.isBlank()) {
                    result.success(null)
                } else {
                    scope.launch { result.success(extract(text)) }
                }
            }

            else -> result.notImplemented()
        }
    }

    /**
     * 把端侧模型状态映射到 (available, reason)：
     * - 3 → warmup 后 (true, "ok")
     * - 1 / 2 → 可下载 / 下载中，(false, ...)；**不**主动触发下载。
     * - 0 → 机型/系统不支持，(false, ...)。
     *
     * 拿 client 或查状态时的任何异常都包成不可用。
     */
    private suspend fun probeAvailability(): Pair<Boolean, String> {
        val model = try {
            Generation.getClient()
        } catch (e: Throwable) {
            return false to "AICore 不可用（本机不支持端侧模型）: ${e.message.orEmpty()}"
        }
        return try {
            // The status is converted to Int so the when can match it against literal values.
            when (val status = model.checkStatus().toInt()) {
                3 -> {
                    // warmup 错误在 warmUpOnce 里吞掉，不影响 availability
                    warmUpOnce(model)
                    true to "ok"
                }
                1 -> false to "端侧模型可下载（未下载；不自动下载）"
                2 -> false to "端侧模型下载中"
                0 -> false to "本机无端侧模型（机型/系统不支持或未生效）"
                else -> false to "未知状态: $status"
            }
        } catch (e: GenAiException) {
            // GenAiException is caught before Throwable so that its error code is included in the
            // reason.
            false to "探测失败(code=${e.errorCode}): ${e.message.orEmpty()}"
        } catch (e: Throwable) {
            false to "探测失败: ${e.message.orEmpty()}"
        }
    }

    /** 首次成功前每次都尝试 warmup；失败吞掉，不影响后续 inference。 */
    private suspend fun warmUpOnce(model: com.google.mlkit.genai.prompt.GenerativeModel) {
        if (warmedUp.get()) return
        try {
            model.warmup()
            warmedUp.set(true)
        } catch (_: Throwable) {
            /* warmup 失败不影响后续 inference */
        }
    }

    /**
     * The handler is cleared first so no new channel calls arrive, then the scope is cancelled.
     */
    fun dispose() {
        channel.setMethodCallHandler(null)
        scope.cancel()
    }

    companion object {
        const val CHANNEL_NAME = "com.rensavia.mirato/on_device_model"

        /**
         * This lets Java code send a call straight to the private onCall, sharing the same scope,
         * lock and warmup flag as channel-delivered calls.
         */
        @JvmStatic
        fun dispatchCall(channel: OnDeviceModelChannel, call: MethodCall, result: MethodChannel.Result) =
            channel.onCall(call, result)

        /** 消歧 system prompt。 */
        private const val DISAMBIGUATE_SYSTEM =
            "你是记账应用的账户消歧助手。只输出一个编号，不输出任何其它字符。"

        /** 抽取 system prompt。 */
        private const val EXTRACT_SYSTEM =
            "你是记账应用的字段抽取助手。只输出一个 JSON 对象，不输出任何解释。"
    }
}
