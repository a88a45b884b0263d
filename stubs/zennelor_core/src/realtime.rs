//! Stand-in for the native core: RealtimeVoiceCore, the live voice session over the realtime gateway.
//!
//! It speaks the gateway protocol written at the top of `stubs/backend/.../RealtimeGateway.kt` through
//! the WebSocketBridge: `connect(baseWsUrl?model=…)`, then on open `session.update` (model, voice,
//! instructions, tools, turn_detection, reasoning_effort when set) and, when replaying, the newest
//! `historyCap` turns as `conversation.item.create`. `session.updated` makes the session live:
//! `connect` resolves (`SessionStarted`), or a re-attach reports `Reconnected("network_drop", downtime)`.
//! A socket lost while live is re-attached with replay (5 tries, 0.5-8 s apart), else
//! `SessionEnded("error")`. Mic PCM goes up as `input_audio.append`; reply audio goes to the audio sink
//! with `AssistantAudioStarted`/`Finished` around it; user speech during a reply cancels it, and audio of a
//! cancelled reply still arriving is not played. Tool calls
//! go to the tool sink (`device_info` is answered here from the glasses state); results go back as
//! `function_call_output` and a `response.create` once no call is outstanding. History over
//! `historyCap` is compacted per policy: AUTO/CUSTOM ask the compaction sink (turns as JSON objects
//! with `kind` user_text|assistant_text|tool_call|tool_result), DROP_OLDEST or a cancelled request drop
//! the oldest turns. No user speech for `silenceTimeoutMs` (default 60 s) while idle ⇒ `SilenceTimeout`.
use crate::callbacks::*;
use crate::ffi::{self, lift, lift_bytes, lift_str, lower, lower_str, RustBuffer, RustCallStatus, R, W};
use crate::futures::new_future;
use crate::json::{self, b64_decode, b64_encode, J};
use crate::{cb, object_exports};
use std::sync::{Arc, Condvar, Mutex, Weak};
use std::time::{Duration, Instant};

const DEFAULT_MODEL: &str = "gpt-realtime";
const DEFAULT_VOICE: &str = "alloy";
const GREETING: &str = "Greet the user with one short, friendly sentence and ask how you can help.";
const DEVICE_INFO: &str = "device_info";
const DEVICE_INFO_DESC: &str = "Describe the user's glasses right now: which device is connected, whether it has a camera, \
microphone, speaker and display, and what the display is showing.";
const DEVICE_INFO_NOTE: &str = "When the user asks about their glasses or what they can do, call the {tool} tool instead of guessing.";
const SUMMARY: &str = "Summary of the earlier conversation: ";

#[derive(Clone)]
enum Turn {
    User(String, i64),
    Assistant(String, i64),
    Call(String, String, String, i64),
    Result(String, String, i64),
}

impl Turn {
    fn read(r: &mut R) -> Turn {
        match r.i32() {
            1 => Turn::User(r.str(), r.i64()),
            2 => Turn::Assistant(r.str(), r.i64()),
            3 => Turn::Call(r.str(), r.str(), r.str(), r.i64()),
            _ => Turn::Result(r.str(), r.str(), r.i64()),
        }
    }
    fn write(&self, w: &mut W) {
        match self {
            Turn::User(t, ts) => w.i32(1).str(t).i64(*ts),
            Turn::Assistant(t, ts) => w.i32(2).str(t).i64(*ts),
            Turn::Call(n, id, a, ts) => w.i32(3).str(n).str(id).str(a).i64(*ts),
            Turn::Result(id, o, ts) => w.i32(4).str(id).str(o).i64(*ts),
        };
    }
    fn json(&self) -> J {
        let n = |v: &i64| J::Num(*v as f64);
        match self {
            Turn::User(t, ts) => J::obj(vec![("kind", J::s("user_text")), ("text", J::s(t)), ("timestampMs", n(ts))]),
            Turn::Assistant(t, ts) => J::obj(vec![("kind", J::s("assistant_text")), ("text", J::s(t)), ("timestampMs", n(ts))]),
            Turn::Call(nm, id, a, ts) => {
                J::obj(vec![("kind", J::s("tool_call")), ("name", J::s(nm)), ("callId", J::s(id)), ("argsJson", J::s(a)), ("timestampMs", n(ts))])
            }
            Turn::Result(id, o, ts) => J::obj(vec![("kind", J::s("tool_result")), ("callId", J::s(id)), ("output", J::s(o)), ("timestampMs", n(ts))]),
        }
    }
    /// The turn as the conversation item that replays it.
    fn item(&self) -> J {
        let msg = |role: &str, t: &str| J::obj(vec![("role", J::s(role)), ("text", J::s(t))]);
        match self {
            Turn::User(t, _) => msg("user", t),
            Turn::Assistant(t, _) => msg("assistant", t),
            Turn::Call(n, _, a, _) => msg("assistant", &format!("(called {n} with {a})")),
            Turn::Result(id, o, _) => J::obj(vec![("type", J::s("function_call_output")), ("call_id", J::s(id)), ("output", J::s(o))]),
        }
    }
}

struct Tool {
    name: String,
    description: String,
    schema: Option<String>,
    blocking: bool,
}

struct Cfg {
    tools: Vec<Tool>,
    vad: Option<(f64, i32, i32)>,
    cap: usize,
    policy: i32,
    memory: Option<String>,
    memory_item: bool,
    glasses_note: bool,
    device_info: bool,
    device_note: Option<String>,
    silence: Duration,
    base_url: String,
}

#[derive(PartialEq, Clone, Copy)]
enum Link {
    Closed,
    Opening,
    Live,
}

struct S {
    link: Link,
    want: bool,
    replay: bool,
    result: Option<Option<String>>,
    reconnecting: bool,
    model: String,
    voice: String,
    instructions: String,
    effort: String,
    preamble: Option<String>,
    history: Vec<Turn>,
    speaking: bool,
    reply: Option<String>,
    cancelled: Option<String>,
    calls: Vec<(String, bool)>,
    compacting: Option<usize>,
    levels: bool,
    heard: Instant,
    silence_told: bool,
    watchdog: bool,
}

pub struct RealtimeVoiceCore {
    bridge: Handle<WebSocketBridgeVt>,
    audio: Handle<RealtimeAudioSinkVt>,
    tools: Handle<RealtimeToolSinkVt>,
    obs: Handle<RealtimeObserverVt>,
    glasses: Handle<GlassesStateSupplierVt>,
    compaction: Handle<CompactionSinkVt>,
    log: Handle<LogSinkVt>,
    clock: Clock,
    cfg: Cfg,
    s: Mutex<S>,
    changed: Condvar,
    /// Held while a reply chunk is checked and played, and while a cancel marks and flushes.
    audio_lock: Mutex<()>,
}

fn pct(s: &str) -> String {
    s.bytes().map(|b| if b.is_ascii_alphanumeric() || b"-._~".contains(&b) { (b as char).to_string() } else { format!("%{b:02X}") }).collect()
}

fn level(pcm: &[u8]) -> f32 {
    let n = pcm.len() / 2;
    if n == 0 {
        return 0.0;
    }
    let sum: f64 = pcm.chunks_exact(2).map(|c| (i16::from_le_bytes([c[0], c[1]]) as f64).powi(2)).sum();
    ((sum / n as f64).sqrt() / 32768.0).min(1.0) as f32
}

impl RealtimeVoiceCore {
    fn lock(&self) -> std::sync::MutexGuard<'_, S> {
        self.s.lock().unwrap()
    }

    fn log(&self, warn: bool, msg: &str) {
        cb!(self.log, log, RustBuffer::from_vec((1 + warn as i32).to_be_bytes().to_vec()), lower_str(msg));
    }

    fn event(&self, f: impl FnOnce(&mut W)) {
        cb!(self.obs, on_event, lower(f));
    }

    fn send(&self, kind: &str, mut fields: Vec<(&str, J)>) {
        fields.insert(0, ("type", J::s(kind)));
        cb!(self.bridge, send_text, lower_str(&J::obj(fields).to_string()));
    }

    fn live(&self) -> bool {
        self.lock().link == Link::Live
    }

    fn item(&self, item: J) {
        self.send("conversation.item.create", vec![("item", item)]);
    }

    fn say_item(&self, role: &str, text: &str) {
        self.item(J::obj(vec![("role", J::s(role)), ("text", J::s(text))]));
    }

    fn session(&self) -> J {
        let (model, voice, instructions, effort, preamble) = {
            let s = self.lock();
            (s.model.clone(), s.voice.clone(), s.instructions.clone(), s.effort.clone(), s.preamble.clone())
        };
        let c = &self.cfg;
        let mut parts: Vec<String> = preamble.into_iter().collect();
        if !c.memory_item {
            parts.extend(c.memory.clone());
        }
        parts.push(instructions);
        if c.glasses_note {
            let (ok, out) = cb!(self.glasses, current_line);
            if ok {
                if let Some(line) = lift(out_buf(out), |r| r.opt(|r| r.str())) {
                    parts.push(format!("Current state of the user's glasses: {line}"));
                }
            }
        }
        if c.device_info {
            parts.push(c.device_note.as_deref().unwrap_or(DEVICE_INFO_NOTE).replace("{tool}", DEVICE_INFO));
        }
        let text = parts.into_iter().filter(|p| !p.trim().is_empty()).collect::<Vec<_>>().join("\n\n");
        let tool = |name: &str, desc: &str, schema: Option<&str>| {
            let params = schema.and_then(json::parse).unwrap_or_else(|| J::obj(vec![("type", J::s("object")), ("properties", J::Obj(vec![]))]));
            J::obj(vec![("type", J::s("function")), ("name", J::s(name)), ("description", J::s(desc)), ("parameters", params)])
        };
        let mut tools: Vec<J> = c.tools.iter().map(|t| tool(&t.name, &t.description, t.schema.as_deref())).collect();
        if c.device_info {
            tools.push(tool(DEVICE_INFO, DEVICE_INFO_DESC, None));
        }
        let vad = match c.vad {
            Some((th, pad, sil)) => J::obj(vec![
                ("type", J::s("server_vad")),
                ("threshold", J::Num(th)),
                ("prefix_padding_ms", J::Num(pad as f64)),
                ("silence_duration_ms", J::Num(sil as f64)),
            ]),
            None => J::obj(vec![("type", J::s("semantic_vad"))]),
        };
        let mut f = vec![("model", J::s(&model)), ("voice", J::s(&voice)), ("instructions", J::s(&text)), ("tools", J::Arr(tools)), ("turn_detection", vad)];
        if !effort.is_empty() {
            f.push(("reasoning_effort", J::s(&effort)));
        }
        J::obj(f)
    }

    fn update_session(&self) {
        if self.live() {
            let s = self.session();
            self.send("session.update", vec![("session", s)]);
        }
    }

    /// Opens the socket and waits for the session to come up; the error text on failure.
    fn attach(&self, replay: bool) -> Option<String> {
        let url = {
            let mut s = self.lock();
            s.link = Link::Opening;
            s.result = None;
            s.replay = replay;
            let sep = if self.cfg.base_url.contains('?') { '&' } else { '?' };
            format!("{}{sep}model={}", self.cfg.base_url, pct(&s.model))
        };
        cb!(self.bridge, connect, lower_str(&url));
        let s = self.lock();
        let (mut s, _) = self.changed.wait_timeout_while(s, Duration::from_secs(20), |s| s.result.is_none() && s.want).unwrap();
        let r = s.result.take().unwrap_or_else(|| Some(if s.want { "the gateway did not answer within 20 s" } else { "disconnected" }.into()));
        if r.is_some() {
            s.link = Link::Closed;
            drop(s);
            cb!(self.bridge, close, 1000, lower_str("attach failed"));
        }
        r
    }

    fn connect(self: &Arc<Self>, replay: bool) -> Option<String> {
        {
            let mut s = self.lock();
            if s.link == Link::Live {
                return None;
            }
            s.want = true;
        }
        if let Some(e) = self.attach(replay) {
            self.lock().want = false;
            return Some(e);
        }
        let (model, voice, watch) = {
            let mut s = self.lock();
            s.heard = Instant::now();
            s.silence_told = false;
            (s.model.clone(), s.voice.clone(), !std::mem::replace(&mut s.watchdog, true))
        };
        self.event(|w| {
            w.i32(9).str(&model).str(&voice);
        });
        if watch {
            let me = Arc::downgrade(self);
            std::thread::spawn(move || watchdog(me));
        }
        None
    }

    fn on_open(&self) {
        let replay = {
            let s = self.lock();
            if s.link != Link::Opening {
                return;
            }
            s.replay
        };
        let session = self.session();
        self.send("session.update", vec![("session", session)]);
        if self.cfg.memory_item {
            if let Some(m) = &self.cfg.memory {
                self.say_item("system", m);
            }
        }
        if replay {
            let turns: Vec<Turn> = {
                let s = self.lock();
                s.history[s.history.len().saturating_sub(self.cfg.cap)..].to_vec()
            };
            for t in turns {
                self.item(t.item());
            }
        }
    }

    fn lost(self: &Arc<Self>, why: String) {
        let reconnect = {
            let mut s = self.lock();
            let was = std::mem::replace(&mut s.link, Link::Closed);
            if was == Link::Opening && s.result.is_none() {
                s.result = Some(Some(why.clone()));
            }
            let r = was == Link::Live && s.want && !s.reconnecting;
            s.reconnecting |= r;
            s.speaking = false;
            r
        };
        self.changed.notify_all();
        if reconnect {
            self.log(true, &format!("realtime socket lost ({why}); re-attaching"));
            let me = self.clone();
            std::thread::spawn(move || me.reconnect(why));
        }
    }

    fn reconnect(self: Arc<Self>, mut why: String) {
        let down = Instant::now();
        for wait in [500, 1000, 2000, 4000, 8000] {
            std::thread::sleep(Duration::from_millis(wait));
            if !self.lock().want {
                break;
            }
            match self.attach(true) {
                None => {
                    self.lock().reconnecting = false;
                    let ms = down.elapsed().as_millis() as i64;
                    return self.event(|w| {
                        w.i32(10).str("network_drop").i64(ms);
                    });
                }
                Some(e) => why = e,
            }
        }
        let wanted = {
            let mut s = self.lock();
            s.reconnecting = false;
            std::mem::replace(&mut s.want, false)
        };
        if wanted {
            self.event(|w| {
                w.i32(11).str("error").opt_str(Some(&format!("the realtime session could not be re-attached: {why}")));
            });
        }
    }

    fn disconnect(&self) {
        let (was, speaking) = {
            let mut s = self.lock();
            s.want = false;
            let was = std::mem::replace(&mut s.link, Link::Closed) != Link::Closed;
            (was, std::mem::take(&mut s.speaking))
        };
        self.changed.notify_all();
        if !was {
            return;
        }
        cb!(self.bridge, close, 1000, lower_str("client disconnect"));
        if speaking {
            self.stop_audio();
        }
        self.event(|w| {
            w.i32(11).str("user").opt_str(None);
        });
    }

    fn stop_audio(&self) {
        cb!(self.audio, cancel_playback);
        self.event(|w| {
            w.i32(4);
        });
    }

    fn cancel_speak(&self) {
        let _audio = self.audio_lock.lock().unwrap();
        let (live, speaking) = {
            let mut s = self.lock();
            (s.link == Link::Live, std::mem::take(&mut s.speaking))
        };
        if live {
            self.cancel_reply();
        }
        if speaking {
            self.stop_audio();
        } else {
            cb!(self.audio, cancel_playback);
        }
    }

    /// Asks the gateway to stop the reply; its audio still on the way is not played.
    fn cancel_reply(&self) {
        {
            let mut s = self.lock();
            s.cancelled = s.reply.clone();
        }
        self.send("response.cancel", vec![]);
    }

    fn respond(&self, fields: Vec<(&str, J)>) {
        if self.live() {
            self.send("response.create", fields);
        } else {
            self.log(true, "realtime: no live session; request dropped");
        }
    }

    fn push(&self, t: Turn) {
        let ask = {
            let mut s = self.lock();
            s.history.push(t);
            self.trim(&mut s)
        };
        if let Some(j) = ask {
            cb!(self.compaction, request_summary, lower_str(&j));
        }
    }

    /// Applies the compaction policy; the turns JSON when the compaction sink must be asked.
    fn trim(&self, s: &mut S) -> Option<String> {
        let cap = self.cfg.cap;
        if cap == 0 || s.history.len() <= cap {
            return None;
        }
        match self.cfg.policy {
            3 | 4 if s.compacting.is_none() => {
                s.compacting = Some(s.history.len());
                Some(J::Arr(s.history.iter().map(Turn::json).collect()).to_string())
            }
            2 => {
                let n = s.history.len() - cap;
                s.history.drain(..n);
                None
            }
            _ => None,
        }
    }

    fn compacted(&self, summary: Option<String>) {
        let item = {
            let mut s = self.lock();
            let Some(n) = s.compacting.take() else { return };
            let item = summary.filter(|t| !t.trim().is_empty()).map(|t| {
                let n = n.min(s.history.len());
                let ts = s.history[..n].last().map_or(0, |t| match t {
                    Turn::User(_, ts) | Turn::Assistant(_, ts) | Turn::Call(.., ts) | Turn::Result(.., ts) => *ts,
                });
                s.history.splice(..n, [Turn::Assistant(format!("{SUMMARY}{t}"), ts)]);
                t
            });
            let cap = self.cfg.cap;
            if cap > 0 && s.history.len() > cap {
                let n = s.history.len() - cap;
                s.history.drain(..n);
            }
            item
        };
        if let (Some(t), true) = (item, self.live()) {
            self.say_item("system", &format!("{SUMMARY}{t}"));
        }
    }

    fn on_text(&self, text: &str) {
        let Some(f) = json::parse(text) else { return };
        if self.lock().link == Link::Closed {
            return;
        }
        let str_ = |k: &str| f.str(k).unwrap_or("").to_string();
        let now = || self.clock.now();
        match f.str("type").unwrap_or("") {
            "session.updated" => {
                let first = {
                    let mut s = self.lock();
                    let sess = f.get("session").cloned().unwrap_or(J::Null);
                    if let Some(m) = sess.str("model") {
                        s.model = m.into();
                    }
                    if let Some(v) = sess.str("voice") {
                        s.voice = v.into();
                    }
                    let first = s.link == Link::Opening;
                    if first {
                        s.link = Link::Live;
                        s.result = Some(None);
                    }
                    first
                };
                if first {
                    self.changed.notify_all();
                }
            }
            "input_audio.speech_started" => {
                let speaking = {
                    let mut s = self.lock();
                    s.heard = Instant::now();
                    s.silence_told = false;
                    std::mem::take(&mut s.speaking)
                };
                if speaking {
                    self.cancel_reply();
                    self.stop_audio();
                }
            }
            "input_audio.speech_stopped" => self.heard(),
            "transcript.user" => {
                let t = str_("text");
                self.heard();
                self.event(|w| {
                    w.i32(1).str(&t);
                });
                self.push(Turn::User(t, now()));
            }
            "response.text" => {
                let t = str_("text");
                self.event(|w| {
                    w.i32(2).str(&t);
                });
                self.push(Turn::Assistant(t, now()));
            }
            "response.created" => self.lock().reply = f.str("response_id").map(String::from),
            "response.audio.delta" => {
                let _audio = self.audio_lock.lock().unwrap();
                let pcm = b64_decode(&str_("audio"));
                let rate = f.num("sampleRate").unwrap_or(24000.0) as i32;
                let (start, levels) = {
                    let mut s = self.lock();
                    if s.cancelled.is_some() && s.cancelled.as_deref() == f.str("response_id") {
                        return;
                    }
                    (!std::mem::replace(&mut s.speaking, true), s.levels)
                };
                if start {
                    self.event(|w| {
                        w.i32(3);
                    });
                }
                if levels {
                    self.event(|w| {
                        w.i32(5).f32(level(&pcm));
                    });
                }
                cb!(self.audio, play, rate, ffi::lower_bytes(&pcm));
            }
            "response.audio.done" | "response.done" => {
                let speaking = {
                    let mut s = self.lock();
                    s.heard = Instant::now();
                    std::mem::take(&mut s.speaking)
                };
                if speaking {
                    self.event(|w| {
                        w.i32(4);
                    });
                }
            }
            "response.function_call" => self.tool_call(str_("call_id"), str_("name"), f.str("arguments").unwrap_or("{}").to_string()),
            "error" => {
                let m = str_("message");
                self.log(true, &format!("realtime gateway error: {m}"));
                self.event(|w| {
                    w.i32(8).str("server").str(&m);
                });
            }
            _ => {}
        }
    }

    fn heard(&self) {
        let mut s = self.lock();
        s.heard = Instant::now();
        s.silence_told = false;
    }

    fn tool_call(&self, id: String, name: String, args: String) {
        self.event(|w| {
            w.i32(6).str(&name).str(&args).str(&id);
        });
        self.push(Turn::Call(name.clone(), id.clone(), args.clone(), self.clock.now()));
        if name == DEVICE_INFO && self.cfg.device_info {
            let (ok, out) = cb!(self.glasses, current_line);
            let line = if ok { lift(out_buf(out), |r| r.opt(|r| r.str())) } else { None };
            let out = line.unwrap_or_else(|| "No glasses are connected.".into());
            return self.tool_result(id, name, out, false, 0);
        }
        let blocking = self.cfg.tools.iter().any(|t| t.name == name && t.blocking);
        self.lock().calls.push((id.clone(), blocking));
        cb!(self.tools, on_tool_call, lower_str(&id), lower_str(&name), lower_str(&args));
    }

    fn tool_result(&self, id: String, name: String, output: String, is_error: bool, ms: i64) {
        let rest = {
            let mut s = self.lock();
            s.calls.retain(|(c, _)| *c != id);
            s.calls.len()
        };
        if self.live() {
            self.item(J::obj(vec![("type", J::s("function_call_output")), ("call_id", J::s(&id)), ("output", J::s(&output))]));
            if rest == 0 {
                self.send("response.create", vec![]);
            }
        }
        self.event(|w| {
            w.i32(7).str(&id).str(&name).str(&output).bool(is_error).i64(ms);
        });
        self.push(Turn::Result(id, output, self.clock.now()));
    }

    fn mic(&self, rate: i32, pcm: &[u8]) {
        let ok = {
            let s = self.lock();
            s.link == Link::Live && !s.calls.iter().any(|c| c.1)
        };
        if ok && !pcm.is_empty() {
            self.send("input_audio.append", vec![("audio", J::s(&b64_encode(pcm))), ("sampleRate", J::Num(rate as f64))]);
        }
    }

    fn user_turn(&self, text: String) {
        self.heard();
        if self.live() {
            self.say_item("user", &text);
            self.send("response.create", vec![]);
        }
        self.event(|w| {
            w.i32(1).str(&text);
        });
        self.push(Turn::User(text, self.clock.now()));
    }
}

fn watchdog(me: Weak<RealtimeVoiceCore>) {
    loop {
        std::thread::sleep(Duration::from_millis(200));
        let Some(o) = me.upgrade() else { return };
        let fire = {
            let mut s = o.lock();
            let idle = s.link == Link::Live && s.want && !s.speaking && s.calls.is_empty() && !s.silence_told;
            if idle && s.heard.elapsed() >= o.cfg.silence {
                s.silence_told = true;
                true
            } else {
                false
            }
        };
        if fire {
            o.event(|w| {
                w.i32(12);
            });
        }
    }
}

// ---- exports ----

object_exports!(RealtimeVoiceCore, uniffi_zennelor_core_fn_clone_realtimevoicecore, uniffi_zennelor_core_fn_free_realtimevoicecore);

#[no_mangle]
#[allow(clippy::too_many_arguments)]
pub extern "C" fn uniffi_zennelor_core_fn_constructor_realtimevoicecore_new(
    bridge: u64,
    audio: u64,
    tools: u64,
    observer: u64,
    glasses: u64,
    compaction: u64,
    log: u64,
    clock: u64,
    config: RustBuffer,
    st: *mut RustCallStatus,
) -> *const RealtimeVoiceCore {
    let (bridge, audio, tools, obs, glasses, compaction, log, clock) =
        (Handle::new(bridge), Handle::new(audio), Handle::new(tools), Handle::new(observer), Handle::new(glasses), Handle::new(compaction), Handle::new(log), Handle::new(clock));
    ffi::construct(st, move || {
        let (cfg, model, voice, instructions, effort) = lift(config, |r| {
            let _hifi = r.bool();
            let tools = r.seq(|r| Tool { name: r.str(), description: r.str(), schema: r.opt(|r| r.str()), blocking: r.bool() });
            let vad = if r.i32() == 1 { Some((r.f64(), r.i32(), r.i32())) } else { None };
            let (cap, policy, memory, model, voice) = (r.u32() as usize, r.i32(), r.opt(|r| r.str()), r.opt(|r| r.str()), r.opt(|r| r.str()));
            let (instructions, effort, memory_item, glasses_note, device_info) = (r.str(), r.str(), r.bool(), r.bool(), r.bool());
            let (device_note, silence, base_url) = (r.opt(|r| r.str()), r.opt(|r| r.i64()), r.str());
            let silence = Duration::from_millis(silence.unwrap_or(60_000).max(1) as u64);
            let cfg = Cfg { tools, vad, cap, policy, memory, memory_item, glasses_note, device_info, device_note, silence, base_url };
            (cfg, model, voice, instructions, effort)
        });
        RealtimeVoiceCore {
            bridge,
            audio,
            tools,
            obs,
            glasses,
            compaction,
            log,
            clock,
            cfg,
            s: Mutex::new(S {
                link: Link::Closed,
                want: false,
                replay: false,
                result: None,
                reconnecting: false,
                model: model.unwrap_or_else(|| DEFAULT_MODEL.into()),
                voice: voice.unwrap_or_else(|| DEFAULT_VOICE.into()),
                instructions,
                effort,
                preamble: None,
                history: Vec::new(),
                speaking: false,
                reply: None,
                cancelled: None,
                calls: Vec::new(),
                compacting: None,
                levels: false,
                heard: Instant::now(),
                silence_told: false,
                watchdog: false,
            }),
            changed: Condvar::new(),
            audio_lock: Mutex::new(()),
        }
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realtimevoicecore_connect(p: *const RealtimeVoiceCore, replay: i8) -> u64 {
    let o = unsafe { ffi::obj_take(p) };
    let opt = |e: Option<String>| lower(|w| {
        w.opt_str(e.as_deref());
    })
    .into_vec();
    let (h, promise) = new_future(opt(Some("connect was cancelled".into())));
    std::thread::spawn(move || {
        if let Ok(v) = ffi::catch(|| opt(o.connect(ffi::b(replay)))) {
            promise.resolve(v);
        }
    });
    h
}

macro_rules! methods {
    ($($name:ident ( $($a:ident : $t:ty),* ) => |$o:ident| $body:expr;)*) => {$(
        #[no_mangle]
        pub extern "C" fn $name(p: *const RealtimeVoiceCore, $($a: $t,)* st: *mut RustCallStatus) {
            ffi::method(st, p, |$o| $body)
        }
    )*};
}

fn set(o: &RealtimeVoiceCore, f: impl FnOnce(&mut S)) {
    f(&mut o.lock());
    o.update_session();
}

methods! {
    uniffi_zennelor_core_fn_method_realtimevoicecore_disconnect() => |o| o.disconnect();
    uniffi_zennelor_core_fn_method_realtimevoicecore_on_open() => |o| o.on_open();
    uniffi_zennelor_core_fn_method_realtimevoicecore_on_text(text: RustBuffer) => |o| o.on_text(&lift_str(text));
    uniffi_zennelor_core_fn_method_realtimevoicecore_on_failure(code: RustBuffer, message: RustBuffer) => |o| {
        o.lost(format!("{}: {}", lift_str(code), lift_str(message)))
    };
    uniffi_zennelor_core_fn_method_realtimevoicecore_on_closed() => |o| o.lost("the gateway closed the socket".into());
    uniffi_zennelor_core_fn_method_realtimevoicecore_on_mic_audio(rate: i32, pcm: RustBuffer) => |o| o.mic(rate, &lift_bytes(pcm));
    uniffi_zennelor_core_fn_method_realtimevoicecore_say(text: RustBuffer) => |o| o.respond(vec![("say", J::s(&lift_str(text)))]);
    uniffi_zennelor_core_fn_method_realtimevoicecore_greet(prompt: RustBuffer) => |o| {
        let p = lift(prompt, |r| r.opt(|r| r.str())).unwrap_or_else(|| GREETING.into());
        o.respond(vec![("instructions", J::s(&p))])
    };
    uniffi_zennelor_core_fn_method_realtimevoicecore_cancel_speak() => |o| o.cancel_speak();
    uniffi_zennelor_core_fn_method_realtimevoicecore_set_voice(voice: RustBuffer) => |o| set(o, |s| s.voice = lift_str(voice));
    uniffi_zennelor_core_fn_method_realtimevoicecore_set_model(model: RustBuffer) => |o| set(o, |s| s.model = lift_str(model));
    uniffi_zennelor_core_fn_method_realtimevoicecore_set_reasoning_effort(effort: RustBuffer) => |o| set(o, |s| s.effort = lift_str(effort));
    uniffi_zennelor_core_fn_method_realtimevoicecore_update_instructions(text: RustBuffer) => |o| set(o, |s| s.instructions = lift_str(text));
    uniffi_zennelor_core_fn_method_realtimevoicecore_set_memory_preamble(text: RustBuffer) => |o| {
        set(o, |s| s.preamble = lift(text, |r| r.opt(|r| r.str())))
    };
    uniffi_zennelor_core_fn_method_realtimevoicecore_set_audio_levels_enabled(on: i8) => |o| o.lock().levels = ffi::b(on);
    uniffi_zennelor_core_fn_method_realtimevoicecore_inject_system_context(text: RustBuffer) => |o| {
        if o.live() {
            o.say_item("system", &lift_str(text))
        }
    };
    uniffi_zennelor_core_fn_method_realtimevoicecore_inject_user_turn(text: RustBuffer) => |o| o.user_turn(lift_str(text));
    uniffi_zennelor_core_fn_method_realtimevoicecore_include_image(url: RustBuffer, prompt: RustBuffer) => |o| {
        let (url, prompt) = (lift_str(url), lift(prompt, |r| r.opt(|r| r.str())));
        if o.live() {
            o.item(J::obj(vec![("role", J::s("user")), ("image_url", J::s(&url)), ("text", J::opt_s(prompt.as_deref()))]));
            if prompt.is_some() {
                o.send("response.create", vec![]);
            }
        }
    };
    uniffi_zennelor_core_fn_method_realtimevoicecore_send_video_frame(frame: RustBuffer, mime: RustBuffer) => |o| {
        let (frame, mime) = (lift_bytes(frame), lift_str(mime));
        if o.live() {
            o.send("input_video.frame", vec![("mime", J::s(&mime)), ("data", J::s(&b64_encode(&frame)))])
        }
    };
    uniffi_zennelor_core_fn_method_realtimevoicecore_append_history(turn: RustBuffer) => |o| o.push(lift(turn, Turn::read));
    uniffi_zennelor_core_fn_method_realtimevoicecore_replace_history(turns: RustBuffer) => |o| o.lock().history = lift(turns, |r| r.seq(Turn::read));
    uniffi_zennelor_core_fn_method_realtimevoicecore_clear_history() => |o| o.lock().history.clear();
    uniffi_zennelor_core_fn_method_realtimevoicecore_submit_tool_result(id: RustBuffer, name: RustBuffer, output: RustBuffer, is_error: i8, ms: i64) => |o| {
        o.tool_result(lift_str(id), lift_str(name), lift_str(output), ffi::b(is_error), ms)
    };
    uniffi_zennelor_core_fn_method_realtimevoicecore_submit_compacted(summary: RustBuffer) => |o| o.compacted(Some(lift_str(summary)));
    uniffi_zennelor_core_fn_method_realtimevoicecore_cancel_compaction() => |o| o.compacted(None);
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realtimevoicecore_conversation_history(p: *const RealtimeVoiceCore, limit: i32, st: *mut RustCallStatus) -> RustBuffer {
    ffi::method(st, p, |o| {
        let s = o.lock();
        let h = &s.history[s.history.len().saturating_sub(limit as u32 as usize)..];
        lower(|w| {
            w.seq(h.iter(), |w, t| t.write(w));
        })
    })
}
