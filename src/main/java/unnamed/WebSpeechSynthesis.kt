/*
 * Connects a page script to Android text-to-speech over a web message channel. handleMessage turns
 * JSON messages into a pending voice-list request or a single pending Utterance. ensureReady
 * creates one TextToSpeech engine on first use, and its asynchronous init result sets either ready
 * or unavailable. Once ready, dispatchPending answers the voice request, and startUtterance
 * applies voice, language, rate and pitch before speakChunk feeds the text to the engine in
 * slices. Engine progress callbacks are posted to the main looper and kept only when they carry
 * the latest chunk id.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/** Bridges Web Speech synthesis requests from a WebView to Android text-to-speech. */
internal class WebSpeechSynthesis private constructor(private val context: Context) {
    /**
     * Init and progress callbacks are posted through this handler, so they run on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    private val progress = UtteranceListener()
    private var engine: TextToSpeech? = null
    /**
     * ready and unavailable are set only by onEngineInit, and at most one of them is ever set;
     * released makes later messages and init results do nothing.
     */
    private var ready = false
    private var unavailable = false
    private var released = false
    /**
     * Each speak call takes the next value as its utterance id, so runOnMain can drop callbacks
     * for older chunks; after chunk "4" replaces "3", a late onDone("3") is ignored.
     */
    private var chunkId = 0L
    /**
     * Only one pending voice request is held, so a second "voices" message replaces the earlier
     * reply proxy, which then gets no answer.
     */
    private var voiceRequest: JavaScriptReplyProxy? = null
    /**
     * Only one utterance exists at a time; its chunkEnd stays 0 until it is first sent to the
     * engine.
     */
    private var speech: Utterance? = null
    private var scriptHandler: ScriptHandler? = null

    /**
     * Drops pending voice and speech requests from the previous document, stops the TextToSpeech
     * queue and injects the page script again.
     */
    fun resetForPage(webView: WebView) {
        // The old document's voice request is dropped rather than answered.
        voiceRequest = null
        stopCurrent()
        injectScript(webView)
    }

    /** Injects the page script when no document-start script is registered. */
    fun injectScript(webView: WebView) {
        // The script is evaluated by hand only when create could not register it as a
        // document-start script.
        if (scriptHandler == null) webView.evaluateJavascript(SpeechScript.source(), null)
    }

    /** Shuts down the engine and removes the WebView script and message listener. */
    fun release(webView: WebView) {
        // Setting released first makes an engine init result that is still posted return early.
        released = true
        voiceRequest = null
        stopCurrent()
        engine?.shutdown()
        engine = null
        // Each removal is wrapped on its own, so one failure does not skip the other.
        runCatching { scriptHandler?.remove() }
            .onFailure { AppLogger.v(TAG, "Could not remove Web Speech script", it) }
        scriptHandler = null
        runCatching { WebViewCompat.removeWebMessageListener(webView, CHANNEL) }
            .onFailure { AppLogger.v(TAG, "Could not remove Web Speech listener", it) }
    }

    /** Handles a JSON message posted by the page script. */
    private fun handleMessage(data: String?, reply: JavaScriptReplyProxy) {
        // Null, oversized or unparsable messages are dropped without any reply.
        if (released || data == null || data.length > MAX_MESSAGE_LENGTH) return
        val message = try {
            JSONObject(data)
        } catch (e: JSONException) {
            return
        }
        when (message.optString("action")) {
            "voices" -> {
                voiceRequest = reply
                ensureReady()
            }
            "speak" -> {
                val id = message.optString("id")
                // Bad ids get no error event, because the event could not carry a usable id.
                if (id.isEmpty() || id.length > 32) return
                val text = message.optString("text")
                // Too-long text is refused before stopCurrent, so the utterance already playing
                // keeps going.
                if (text.length > MAX_TEXT_LENGTH) return postEvent(reply, "error", id) { put("error", "text-too-long") }
                // A new speak request replaces the current one, and the replaced utterance gets no
                // end or error event.
                stopCurrent()
                speech = Utterance(
                    id = id,
                    reply = reply,
                    text = text,
                    language = message.optString("lang").take(128),
                    voice = message.optString("voice").take(512),
                    rate = message.optClampedFloat("rate", 1f, 0.1f, 10f),
                    pitch = message.optClampedFloat("pitch", 1f, 0f, 2f),
                    volume = message.optClampedFloat("volume", 1f, 0f, 1f)
                )
                ensureReady()
            }
            "stop" -> speech?.takeIf { it.reply === reply && it.id == message.optString("id") }?.let { stopCurrent() }
        }
    }

    /** Dispatches pending requests, or creates the TextToSpeech engine on first use. */
    private fun ensureReady() {
        // The branch order matters: when the engine exists but neither flag is set, init is still
        // running and the request waits for onEngineInit.
        when {
            ready -> dispatchPending()
            unavailable -> onUnavailable()
            engine == null -> try {
                engine = TextToSpeech(context) { status -> main.post { onEngineInit(status) } }
            } catch (e: RuntimeException) {
                AppLogger.v(TAG, "Could not initialize Android text-to-speech", e)
                // A constructor failure goes through the same path as a failed init status.
                onEngineInit(TextToSpeech.ERROR)
            }
        }
    }

    /** Handles the engine's init status on the main thread; ignored once released or already resolved. */
    private fun onEngineInit(status: Int) {
        // Ignores a late result after release or after the outcome is already settled.
        if (released || unavailable || ready) return
        val current = engine
        if (
            status == TextToSpeech.SUCCESS &&
            current != null &&
            current.setOnUtteranceProgressListener(progress) == TextToSpeech.SUCCESS
        ) {
            ready = true
            dispatchPending()
        } else {
            current?.shutdown()
            engine = null
            // Unavailability is permanent for this instance, so later requests are answered at
            // once by onUnavailable.
            unavailable = true
            onUnavailable()
        }
    }

    /** Answers pending voice and speech requests when text-to-speech is unavailable. */
    private fun onUnavailable() {
        // A voice request is answered with an empty list rather than an error.
        voiceRequest?.let { postEvent(it, "voices") { put("voices", JSONArray()) } }
        voiceRequest = null
        speech?.let { failUtterance(it, "synthesis-unavailable") }
    }

    /** Sends one JSON event to the page. */
    private fun postEvent(reply: JavaScriptReplyProxy, event: String, id: String? = null, body: JSONObject.() -> Unit = {}) {
        // Builds e.g. {"event":"error","id":"a1","error":"voice-unavailable"}; the id key is left
        // out when id is null.
        val message = JSONObject()
            .put("event", event)
            .apply { id?.let { put("id", it) } }
            .apply(body)
        reply.postMessage(message.toString())
    }

    /** Answers a pending voice list request and starts a pending utterance. */
    private fun dispatchPending() {
        // Only reached while ready, when the engine is set.
        val current = checkNotNull(engine)
        voiceRequest?.let {
            voiceRequest = null
            val defaultName = current.defaultVoice?.name
            val voices = current.voices ?: emptySet()
            val encoded = JSONArray()
            // Voices are sorted by name for a stable order, and the engine voice name serves as
            // both voiceURI and name.
            voices.sortedBy { voice -> voice.name }.forEach { voice ->
                encoded.put(JSONObject().apply {
                    put("voiceURI", voice.name)
                    put("name", voice.name)
                    put("lang", voice.locale.toLanguageTag())
                    put("localService", !voice.isNetworkConnectionRequired)
                    put("default", voice.name == defaultName)
                })
            }
            postEvent(it, "voices") { put("voices", encoded) }
        }
        // chunkEnd 0 means not yet started, so a later voices request does not restart speech
        // already playing.
        speech?.let { if (it.chunkEnd == 0) startUtterance(current, it) }
    }

    /** Applies the supplied voice or locale, falling back to the engine default voice. */
    private fun startUtterance(current: TextToSpeech, utterance: Utterance) {
        // Empty text gets start and end at once without the engine.
        if (utterance.text.isEmpty()) {
            speech = null
            postEvent(utterance.reply, "start", utterance.id)
            postEvent(utterance.reply, "end", utterance.id)
            return
        }
        // A named voice takes precedence, and lang is then ignored.
        if (utterance.voice.isNotEmpty()) {
            val voice = (current.voices ?: emptySet())
                .firstOrNull { it.name == utterance.voice }
            if (voice == null || current.setVoice(voice) == TextToSpeech.ERROR) {
                failUtterance(utterance, "voice-unavailable")
                return
            }
        } else if (utterance.language.isNotEmpty()) {
            val locale = Locale.forLanguageTag(utterance.language)
            // An ill-formed tag gives an empty language; a setLanguage result below LANG_AVAILABLE
            // means missing or unsupported.
            if (locale.language.isEmpty() || current.setLanguage(locale) < TextToSpeech.LANG_AVAILABLE) {
                failUtterance(utterance, "language-unavailable")
                return
            }
        } else {
            // Resets to the default voice, because setVoice from an earlier utterance stays on the
            // engine.
            current.defaultVoice?.let { current.setVoice(it) }
        }
        if (
            current.setSpeechRate(utterance.rate) != TextToSpeech.SUCCESS ||
            current.setPitch(utterance.pitch.coerceAtLeast(0.1f)) != TextToSpeech.SUCCESS
        ) return failUtterance(utterance, "synthesis-failed")
        speakChunk(current, utterance)
    }

    /** Speaks the next chunk of text, no longer than the engine's input limit. */
    private fun speakChunk(current: TextToSpeech, utterance: Utterance) {
        val length = TextToSpeech.getMaxSpeechInputLength()
        // chunkStart to chunkEnd is the slice spoken now, bounded by the engine's per-call input
        // limit.
        utterance.chunkEnd = nextChunkEnd(utterance.text, utterance.chunkStart, length)
        val parameters = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, utterance.volume) }
        // QUEUE_FLUSH drops anything still queued on the engine.
        val result = current.speak(
            utterance.text.substring(utterance.chunkStart, utterance.chunkEnd),
            TextToSpeech.QUEUE_FLUSH,
            parameters,
            (++chunkId).toString()
        )
        if (result != TextToSpeech.SUCCESS) failUtterance(utterance, "synthesis-failed")
    }

    /** Clears the current utterance and stops the engine if it has started speaking. */
    private fun stopCurrent() {
        speech?.also {
            speech = null
            // The engine is stopped only if a chunk was sent; clearing speech first makes
            // callbacks for the stopped chunk find null and be dropped.
            if (it.chunkEnd > 0) engine?.stop()
        }
    }

    /** Runs a progress callback on the main thread if it belongs to the latest chunk. */
    private fun runOnMain(id: String, action: Utterance.() -> Unit) {
        main.post {
            val current = speech
            // Both checks are needed: a matching id alone does not prove an utterance is still
            // active.
            if (current != null && id == chunkId.toString()) current.action()
        }
    }

    /** Clears the current utterance and reports the error to the page. */
    private fun failUtterance(utterance: Utterance, code: String) {
        speech = null
        postEvent(utterance.reply, "error", utterance.id) { put("error", code) }
    }

    private inner class UtteranceListener : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) = runOnMain(utteranceId) {
            // Start is sent only for the first chunk, so the page sees one start per utterance.
            if (chunkStart == 0) postEvent(reply, "start", id)
        }

        override fun onRangeStart(utteranceId: String, start: Int, end: Int, frame: Int) = runOnMain(utteranceId) {
            // Engine offsets are relative to the chunk; with chunkStart 4000, start 10 and end 15,
            // charIndex is 4010 and charLength 5, clamped to the chunk's bounds.
            val char = (chunkStart + start).coerceIn(chunkStart, chunkEnd)
            val length = (chunkStart + end).coerceIn(char, chunkEnd) - char
            postEvent(reply, "boundary", id) {
                put("charIndex", char)
                put("charLength", length)
            }
        }

        override fun onDone(utteranceId: String) = runOnMain(utteranceId) {
            // Reaching the text length means the last chunk finished.
            if (chunkEnd == text.length) {
                speech = null
                postEvent(reply, "end", id)
            } else {
                // The next chunk begins where this one ended, and the progress event reports that
                // position.
                chunkStart = chunkEnd
                postEvent(reply, "progress", id) { put("charIndex", chunkStart) }
                // The engine is still set here, because release clears speech before it nulls the
                // engine.
                speakChunk(checkNotNull(engine), this)
            }
        }

        override fun onError(utteranceId: String, errorCode: Int) = runOnMain(utteranceId) {
            failUtterance(
                this,
                when (errorCode) {
                    // Engine error codes map to page error strings; any other code becomes
                    // synthesis-failed.
                    TextToSpeech.ERROR_NOT_INSTALLED_YET -> "language-unavailable"
                    TextToSpeech.ERROR_INVALID_REQUEST -> "invalid-argument"
                    TextToSpeech.ERROR_NETWORK_TIMEOUT, TextToSpeech.ERROR_NETWORK -> "network"
                    TextToSpeech.ERROR_OUTPUT -> "audio-busy"
                    TextToSpeech.ERROR_SERVICE -> "synthesis-unavailable"
                    else -> "synthesis-failed"
                }
            )
        }

        /**
         * The single-argument overload reports a generic ERROR, which maps to synthesis-failed.
         */
        override fun onError(utteranceId: String) = onError(utteranceId, TextToSpeech.ERROR)
    }

    /**
     * Holds one speak request plus a cursor over its text; both cursor fields stay 0 until the
     * first chunk is sent.
     */
    private class Utterance(
        val id: String,
        val reply: JavaScriptReplyProxy,
        val text: String,
        val language: String,
        val voice: String,
        val rate: Float,
        val pitch: Float,
        val volume: Float
    ) {
        var chunkStart = 0
        var chunkEnd = 0
    }

    companion object {
        private const val TAG = "WebSpeechSynthesis"
        private const val CHANNEL = "WtaSpeechSynthesis"
        /**
         * The raw message is capped before parsing, and the text field has its own lower cap.
         */
        private const val MAX_MESSAGE_LENGTH = 210_000
        private const val MAX_TEXT_LENGTH = 32_767
        /**
         * Messages and the document-start script are accepted from any origin; the listener
         * instead filters by main frame.
         */
        private val origins = setOf("*")

        /**
         * Registers the message listener and, when supported, the document-start script;
         * returns null when web message listeners are not supported.
         */
        fun create(webView: WebView): WebSpeechSynthesis? {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return null
            // The application context is used, so the engine does not hold the WebView's context.
            val speech = WebSpeechSynthesis(webView.context.applicationContext)
            WebViewCompat.addWebMessageListener(
                webView,
                CHANNEL,
                origins
            ) { _, message, _, isMainFrame, reply ->
                if (isMainFrame) {
                    speech.handleMessage(message.data, reply)
                }
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // A failed registration leaves scriptHandler null, so injectScript falls back to
                // evaluateJavascript.
                speech.scriptHandler = runCatching {
                    WebViewCompat.addDocumentStartJavaScript(webView, SpeechScript.source(), origins)
                }.onFailure { AppLogger.v(TAG, "Web Speech document-start registration failed", it) }
                    .getOrNull()
            }
            return speech
        }

        /** Reads an optional finite number clamped to [min, max], or returns the fallback. */
        private fun JSONObject.optClampedFloat(name: String, fallback: Float, min: Float, max: Float): Float =
            optDouble(name, fallback.toDouble()).toFloat().takeIf { it.isFinite() }
                ?.coerceIn(min, max) ?: fallback
    }
}
