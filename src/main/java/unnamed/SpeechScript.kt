package unnamed

/**
 * The end of the chunk of [text] that starts at [start] and holds at most [maxLength] characters:
 * the last whitespace within the limit when there is one, never inside a surrogate pair.
 */
internal fun nextChunkEnd(text: String, start: Int, maxLength: Int): Int {
    if (text.length - start <= maxLength) return text.length
    var end = start + maxLength
    val space = text.lastIndexOfAny(charArrayOf(' ', '\n', '\t', '\r'), end - 1)
    if (space > start) return space + 1
    if (Character.isHighSurrogate(text[end - 1]) && end - 1 > start) end--
    return end
}

/**
 * The page script of Web Speech synthesis: window.speechSynthesis and SpeechSynthesisUtterance over
 * the WtaSpeechSynthesis message channel. It posts {action: "voices"}, {action: "speak", id, text,
 * lang, voice, rate, pitch, volume} and {action: "stop", id}, and reads {event, id, ...} replies
 * (voices, start, boundary, progress, end, error). Utterances queue in the page; one is spoken at a time.
 */
internal object SpeechScript {
    fun source(): String = """
(function () {
  var channel = window.WtaSpeechSynthesis;
  if (!channel || window.__wtaSpeechInstalled) return;
  window.__wtaSpeechInstalled = true;
  function Target() { this._listeners = {}; }
  Target.prototype.addEventListener = function (type, fn) { (this._listeners[type] = this._listeners[type] || []).push(fn); };
  Target.prototype.removeEventListener = function (type, fn) {
    var list = this._listeners[type] || []; var i = list.indexOf(fn); if (i >= 0) list.splice(i, 1);
  };
  function fire(target, type, extra) {
    var event = { type: type, target: target, utterance: target, charIndex: 0, charLength: 0, elapsedTime: 0, name: '' };
    for (var key in extra) event[key] = extra[key];
    if (typeof target['on' + type] === 'function') target['on' + type](event);
    (target._listeners[type] || []).slice().forEach(function (fn) { fn.call(target, event); });
  }
  function send(message) { channel.postMessage(JSON.stringify(message)); }

  function SpeechSynthesisUtterance(text) {
    Target.call(this);
    this.text = text == null ? '' : String(text);
    this.lang = ''; this.voice = null; this.rate = 1; this.pitch = 1; this.volume = 1;
  }
  SpeechSynthesisUtterance.prototype = Object.create(Target.prototype);

  var synth = new Target(), queue = [], current = null, voices = [], nextId = 0;
  synth.speaking = false; synth.pending = false; synth.paused = false;
  synth.getVoices = function () { return voices.slice(); };
  synth.speak = function (utterance) { queue.push(utterance); synth.pending = true; next(); };
  synth.cancel = function () {
    queue = []; synth.pending = false;
    if (current) { send({ action: 'stop', id: current.id }); var u = current.utterance; current = null; synth.speaking = false; fire(u, 'end'); }
  };
  synth.pause = function () {};
  synth.resume = function () {};
  function next() {
    if (current || !queue.length) return;
    var u = queue.shift();
    synth.pending = queue.length > 0;
    current = { id: 'u' + (++nextId), utterance: u };
    send({ action: 'speak', id: current.id, text: u.text, lang: u.lang || '', voice: u.voice ? u.voice.name : '',
      rate: u.rate, pitch: u.pitch, volume: u.volume });
  }
  channel.onmessage = function (event) {
    var m; try { m = JSON.parse(event.data); } catch (e) { return; }
    if (m.event === 'voices') { voices = m.voices || []; fire(synth, 'voiceschanged'); return; }
    if (!current || m.id !== current.id) return;
    var u = current.utterance;
    if (m.event === 'start') { synth.speaking = true; fire(u, 'start'); }
    else if (m.event === 'boundary') fire(u, 'boundary', { name: 'word', charIndex: m.charIndex, charLength: m.charLength });
    else if (m.event === 'end' || m.event === 'error') {
      current = null; synth.speaking = false;
      if (m.event === 'end') fire(u, 'end'); else fire(u, 'error', { error: m.error });
      next();
    }
  };
  try { Object.defineProperty(window, 'speechSynthesis', { value: synth, configurable: true }); } catch (e) { window.speechSynthesis = synth; }
  window.SpeechSynthesisUtterance = SpeechSynthesisUtterance;
  send({ action: 'voices' });
})();
""".trimIndent()
}
