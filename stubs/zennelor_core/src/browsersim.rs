//! Stand-in for the native core: BrowserSimCore, the browser-simulator session over a WebSocket.
//!
//! Protocol (JSON text frames keyed by `type`; the simulator stand-in speaks the other side):
//! * core → sim: `hello{protocol_version:1, client{sdk,sdk_version,platform,reachable_vendors},
//!   device_install_id, mcp_install_id, host_app}` right after the socket opens;
//!   `capture_photo{request_id,resolution,format,dedicated_capture}`,
//!   `capture_video{request_id,max_duration_seconds,include_audio,format}`, `abort_capture_video`,
//!   `record_audio{request_id,max_duration_seconds,silence_timeout_seconds,quality}`,
//!   `speak{request_id,text,voice,rate,pitch,volume,wait_for_completion}`, `cancel_speak`,
//!   `earcon{sound,volume}`, `stream_start{stream_id,kind:audio|transcription|video,…}`,
//!   `stream_stop{stream_id}`, `tts_audio_chunk{sample_rate,pcm_base64}`; `send_outbound` text verbatim.
//!   Enum values are sent by name (`LOW`, `JPEG`, `MP4_H264`, `STANDARD`, `CONFIRMATION`, …).
//! * sim → core: `session_init` / `session_attached{display_capable?, device?{id,model_name,vendor,model_id}}`
//!   make the session Active (connect resolves then); `device_changed{display_capable?,device?}`;
//!   `response{request_id, ok, error?{code,message}, …}` answers a request (photo: `uri` or
//!   `jpeg_base64`, `width`, `height`, `format`; video: `uri`, `duration_ms`, `width`, `height`,
//!   `format`; audio: `transcript`, `audio_duration_ms`, `raw_audio_uri`);
//!   `audio_chunk{stream_id?,sample_rate,pcm_base64}` (binary frames are PCM16 for every audio
//!   stream), `video_frame{stream_id?,width,height,jpeg_base64}`, `stt_transcript{is_final,text,confidence?}`,
//!   `camera_state{state}`, `pair_code{code,expires_at_ms}`, `awaiting_browser{session_url}`,
//!   `browser_missing{reason}`, `browser_reconnected`, `hardware_unavailable{reason}`,
//!   `session_expired{reason,detail?}`, `browser_closed{reason}`, `meter_exhausted{events_limit,upgrade_url}`,
//!   `protocol_mismatch{server_version}`. Unknown types are ignored.
use crate::callbacks::*;
use crate::ffi::{self, lift, lift_bytes, lift_str, lower, lower_str, RustBuffer, RustCallStatus, W};
use crate::futures::{self, spawn};
use crate::json::{self, b64_decode, b64_encode, J};
use crate::transport::*;
use crate::{cb, object_exports};
use std::sync::{Arc, Condvar, Mutex};
use std::time::Duration;

const RESOLUTION: [&str; 3] = ["LOW", "MEDIUM", "HIGH"];
const PHOTO_FORMAT: [&str; 2] = ["JPEG", "HEIC"];
const VIDEO_FORMAT: [&str; 3] = ["MP4_HEVC", "MP4_H264", "MOV"];
const QUALITY: [&str; 2] = ["STANDARD", "HIGH"];
const EARCON: [&str; 6] = ["CONFIRMATION", "ERROR", "NOTIFICATION", "START", "STOP", "COMPLETE"];
const CAMERA: [&str; 5] = ["IDLE", "ARMING", "STREAMING", "PAUSED", "STOPPING"];
const EXPIRE: [&str; 5] = ["IDLE_TIMEOUT", "LIFETIME_CAP", "USER_ENDED", "BACKEND_RESTART", "UNKNOWN"];

fn name(names: &[&str], tag: i32) -> J {
    J::s(names.get((tag - 1).max(0) as usize).unwrap_or(&names[0]))
}

fn tag_of(names: &[&str], v: Option<&str>) -> Option<i32> {
    let v = v?.to_ascii_uppercase();
    names.iter().position(|n| *n == v).map(|i| i as i32 + 1)
}

enum Sink {
    Audio(Handle<AudioChunkSinkVt>, i32),
    Transcription(Handle<TranscriptSinkVt>, bool),
    Video(Handle<VideoFrameSinkVt>),
}

#[derive(PartialEq, Clone, Copy)]
enum Link {
    Closed,
    Opening,
    Open,
    Active,
}

struct S {
    link: Link,
    connect_result: Option<Option<String>>,
    session_url: Option<String>,
    device: Device,
    display_capable: bool,
    camera: i32,
    streams: Vec<(String, Arc<Sink>)>,
    closing: bool,
    shut: bool,
    mcp: Option<String>,
}

pub struct BrowserSimCore {
    bridge: Handle<WebSocketBridgeVt>,
    events: Events,
    log: Handle<LogSinkVt>,
    clock: Clock,
    sdk: (String, String, String, Vec<String>),
    pending_mode: bool,
    install_id: Option<String>,
    pending_base: String,
    host_app: Option<String>,
    pending: Pending<J>,
    s: Mutex<S>,
    changed: Condvar,
}

fn default_device(display: bool, d: Option<&J>) -> Device {
    let d = d.cloned().unwrap_or(J::Null);
    let model = d.str("model_id").map(String::from).unwrap_or_else(|| if display { "rayban_display" } else { "rayban_meta" }.into());
    Device {
        id: d.str("id").unwrap_or("browser-sim").into(),
        model_name: d.str("model_name").unwrap_or(if display { "Ray-Ban Display (simulated)" } else { "Ray-Ban Meta (simulated)" }).into(),
        firmware: d.str("firmware_version").unwrap_or("sim").into(),
        device_type: if display { 2 } else { 1 },
        vendor: d.str("vendor").unwrap_or("meta").into(),
        model_id: Some(model),
    }
}

impl BrowserSimCore {
    fn lock(&self) -> std::sync::MutexGuard<'_, S> {
        self.s.lock().unwrap()
    }

    fn log(&self, warn: bool, msg: &str) {
        cb!(self.log, log, RustBuffer::from_vec((1 + warn as i32).to_be_bytes().to_vec()), lower_str(msg));
    }

    fn send(&self, v: J) {
        cb!(self.bridge, send_text, lower_str(&v.to_string()));
    }

    fn request(&self, kind: &str, mut fields: Vec<(&str, J)>, timeout: Duration) -> Result<J, BridgeError> {
        if self.lock().link != Link::Active {
            return Err(BridgeError::new("not_connected", "the simulator session is not active"));
        }
        let (id, rx) = self.pending.open();
        fields.insert(0, ("type", J::s(kind)));
        fields.push(("request_id", J::s(&id)));
        self.send(J::obj(fields));
        match self.pending.wait(&id, rx, timeout) {
            Some(r) if r.bool("ok").unwrap_or(true) => Ok(r),
            Some(r) => {
                let e = r.get("error").cloned().unwrap_or(J::Null);
                Err(BridgeError::new(e.str("code").unwrap_or("sim_error"), e.str("message").unwrap_or("")))
            }
            None => Err(BridgeError::new("sim_timeout", &format!("no answer to {kind}"))),
        }
    }

    fn connect(&self, mcp: Option<String>) -> Option<Vec<u8>> {
        let url = {
            let s = self.lock();
            if s.shut {
                return Some(connect_failure("shut_down", "the transport was shut down"));
            }
            if s.link == Link::Active {
                return None;
            }
            s.session_url.clone()
        };
        let url = match url {
            Some(u) => u,
            None if self.pending_mode => {
                let id = self.install_id.clone().unwrap_or_default();
                format!("{}/pair?install_id={}", self.pending_base.trim_end_matches('/'), id)
            }
            None => return Some(1i32.to_be_bytes().to_vec()),
        };
        let ws = if let Some(r) = url.strip_prefix("https://") { format!("wss://{r}") } else if let Some(r) = url.strip_prefix("http://") { format!("ws://{r}") } else { url.clone() };
        {
            let mut s = self.lock();
            s.link = Link::Opening;
            s.connect_result = None;
            s.closing = false;
            s.mcp = mcp;
        }
        self.events.state(&Glasses::Registered);
        self.log(false, &format!("connecting to {ws}"));
        cb!(self.bridge, connect, lower_str(&ws));
        let s = self.lock();
        let (mut s, _) = self.changed.wait_timeout_while(s, Duration::from_secs(300), |s| s.connect_result.is_none() && !s.shut).unwrap();
        match s.connect_result.take() {
            Some(None) => None,
            Some(Some(msg)) => Some(connect_failure("sim_connect_failed", &msg)),
            None => {
                s.link = Link::Closed;
                drop(s);
                cb!(self.bridge, close, 1000, lower_str("connect timeout"));
                Some(connect_failure("sim_timeout", "the simulator session did not start"))
            }
        }
    }

    fn hello(&self, mcp: Option<&str>) {
        let (sdk, ver, platform, vendors) = &self.sdk;
        let client = J::obj(vec![
            ("sdk", J::s(sdk)),
            ("sdk_version", J::s(ver)),
            ("platform", J::s(platform)),
            ("reachable_vendors", J::Arr(vendors.iter().map(|v| J::s(v)).collect())),
        ]);
        self.send(J::obj(vec![
            ("type", J::s("hello")),
            ("protocol_version", J::Num(1.0)),
            ("client", client),
            ("device_install_id", J::opt_s(self.install_id.as_deref())),
            ("mcp_install_id", J::opt_s(mcp)),
            ("host_app", J::opt_s(self.host_app.as_deref())),
        ]));
    }

    fn on_open(&self) {
        let mcp = {
            let mut s = self.lock();
            s.link = Link::Open;
            s.mcp.clone()
        };
        self.hello(mcp.as_deref());
    }

    fn link_lost(&self, cause: Cause, msg: String) {
        let (was_active, user) = {
            let mut s = self.lock();
            let was = s.link == Link::Active;
            s.link = Link::Closed;
            if s.connect_result.is_none() {
                s.connect_result = Some(Some(msg));
            }
            (was, s.closing)
        };
        self.changed.notify_all();
        self.pending.clear();
        if was_active && !user {
            self.set_camera(1);
            self.events.state(&Glasses::Disconnected(cause));
        }
    }

    fn set_camera(&self, c: i32) {
        let changed = {
            let mut s = self.lock();
            std::mem::replace(&mut s.camera, c) != c
        };
        if changed {
            self.events.camera(c);
        }
    }

    fn activate(&self, f: &J) {
        let dev = {
            let mut s = self.lock();
            if let Some(b) = f.get("display_capable") {
                s.display_capable = matches!(b, J::Bool(true)) || b.as_str() == Some("true");
            }
            s.device = default_device(s.display_capable, f.get("device"));
            s.link = Link::Active;
            s.device.clone()
        };
        self.events.hint(None);
        self.events.state(&Glasses::Discovered(dev.id.clone()));
        self.events.state(&Glasses::Connecting(dev.id.clone()));
        self.events.state(&Glasses::Active(dev, 1));
        // connect resolves only once Active is out, so a caller acting on its result (a disconnect)
        // cannot have its state overtaken by this session's Active.
        self.lock().connect_result.get_or_insert(None);
        self.changed.notify_all();
    }

    fn hint(&self, f: impl FnOnce(&mut W)) {
        let mut w = W::new();
        f(&mut w);
        self.events.hint(Some(&w.0));
    }

    fn on_text(&self, text: &str) {
        let Some(f) = json::parse(text) else { return };
        let s = |k: &str| f.str(k).unwrap_or("").to_string();
        match f.str("type").unwrap_or("") {
            "session_init" | "session_attached" => self.activate(&f),
            "device_changed" => {
                if self.lock().link == Link::Active {
                    self.activate(&f)
                }
            }
            "response" => self.pending.reply(&s("request_id"), f.clone()),
            "audio_chunk" => self.audio(f.str("stream_id"), f.num("sample_rate").map(|r| r as i32), b64_decode(&s("pcm_base64"))),
            "video_frame" => {
                let (w, h) = (f.num("width").unwrap_or(0.0) as i32, f.num("height").unwrap_or(0.0) as i32);
                let jpeg = b64_decode(&s("jpeg_base64"));
                let now = self.clock.now();
                for sink in self.sinks(f.str("stream_id")) {
                    if let Sink::Video(v) = &*sink {
                        cb!(*v, on_video_frame, now, w, h, ffi::lower_bytes(&jpeg));
                    }
                }
            }
            "stt_transcript" => {
                let is_final = f.bool("is_final").or(f.bool("isFinal")).unwrap_or(true);
                let text = f.str("text").or(f.str("transcript")).unwrap_or("").to_string();
                let t = Transcript { is_final, text, confidence: f.num("confidence").unwrap_or(1.0), start_ms: None, end_ms: None };
                for sink in self.sinks(None) {
                    if let Sink::Transcription(h, partial) = &*sink {
                        if is_final || *partial {
                            let mut w = W::new();
                            t.write(&mut w);
                            cb!(*h, on_transcript, w.buf());
                        }
                    }
                }
                let source = if f.str("source") == Some("whisper") { 4 } else { 3 };
                self.events.transcript(source, is_final, t.text_len(), f.num("confidence"), f.num("duration_ms").unwrap_or(0.0) as i64);
            }
            "camera_state" => {
                if let Some(c) = tag_of(&CAMERA, f.str("state")) {
                    self.set_camera(c)
                }
            }
            "pair_code" => self.hint(|w| {
                w.i32(8).str(&s("code")).i64(f.num("expires_at_ms").unwrap_or(0.0) as i64);
            }),
            "awaiting_browser" => self.hint(|w| {
                w.i32(1).str(&s("session_url"));
            }),
            "browser_missing" => self.hint(|w| {
                w.i32(2).str(&s("reason"));
            }),
            "browser_reconnected" => self.hint(|w| {
                w.i32(3);
            }),
            "hardware_unavailable" => self.hint(|w| {
                w.i32(4).str(&s("reason"));
            }),
            "session_expired" => {
                let reason = tag_of(&EXPIRE, f.str("reason")).unwrap_or(5);
                let detail = f.str("detail").map(String::from);
                self.hint(|w| {
                    w.i32(6).i32(reason).opt_str(detail.as_deref());
                });
                self.end(Cause::Expired(reason, detail));
            }
            "browser_closed" => self.end(Cause::BrowserClosed(s("reason"))),
            "meter_exhausted" => self.end(Cause::MeterExhausted(f.num("events_limit").unwrap_or(0.0) as i32, s("upgrade_url"))),
            "protocol_mismatch" => {
                let server = f.num("server_version").map(|v| v.to_string()).or(f.str("server_version").map(String::from)).unwrap_or_default();
                self.hint(|w| {
                    w.i32(7).str(&format!("server protocol {server}, client 1"));
                });
                let mut e = W::new();
                e.i32(3).str(&server).str("1");
                self.end(Cause::Transport(e.0));
            }
            _ => {}
        }
    }

    /// A simulator-side ending: the session closes and the state says why.
    fn end(&self, cause: Cause) {
        let was = {
            let mut s = self.lock();
            s.closing = true;
            std::mem::replace(&mut s.link, Link::Closed) == Link::Active
        };
        cb!(self.bridge, close, 1000, lower_str("session ended"));
        self.pending.clear();
        if was {
            self.set_camera(1);
            self.events.state(&Glasses::Disconnected(cause));
        }
    }

    fn sinks(&self, id: Option<&str>) -> Vec<Arc<Sink>> {
        self.lock().streams.iter().filter(|(sid, _)| id.map_or(true, |i| i == sid)).map(|(_, s)| s.clone()).collect()
    }

    fn audio(&self, id: Option<&str>, rate: Option<i32>, pcm: Vec<u8>) {
        let now = self.clock.now();
        for sink in self.sinks(id) {
            if let Sink::Audio(h, r) = &*sink {
                cb!(*h, on_audio_chunk, now, rate.unwrap_or(*r), ffi::lower_bytes(&pcm));
            }
        }
    }

    fn start_stream(&self, kind: &str, sink: Sink, mut fields: Vec<(&str, J)>) -> String {
        let id = self.pending.id();
        self.lock().streams.push((id.clone(), Arc::new(sink)));
        fields.splice(0..0, [("type", J::s("stream_start")), ("stream_id", J::s(&id)), ("kind", J::s(kind))]);
        self.send(J::obj(fields));
        id
    }

    fn stop_stream(&self, id: &str) {
        let removed = {
            let mut s = self.lock();
            let n = s.streams.len();
            s.streams.retain(|(sid, _)| sid != id);
            n != s.streams.len()
        };
        if removed {
            self.send(J::obj(vec![("type", J::s("stream_stop")), ("stream_id", J::s(id))]));
        }
    }

    fn disconnect(&self, shut: bool) {
        let (was, streams) = {
            let mut s = self.lock();
            s.closing = true;
            s.shut |= shut;
            let streams = if shut { std::mem::take(&mut s.streams) } else { Vec::new() };
            (std::mem::replace(&mut s.link, Link::Closed) != Link::Closed, streams)
        };
        drop(streams);
        self.changed.notify_all();
        self.pending.clear();
        if was {
            cb!(self.bridge, close, 1000, lower_str("client disconnect"));
            self.set_camera(1);
            self.events.state(&Glasses::Disconnected(Cause::User));
        }
    }

    fn refuse(&self) -> Option<i32> {
        let s = self.lock();
        if s.link != Link::Active {
            Some(1)
        } else if s.camera == 4 {
            Some(6)
        } else {
            None
        }
    }

    fn capture_photo(&self, res: i32, fmt: i32, dedicated: bool) -> Vec<u8> {
        if let Some(t) = self.refuse() {
            return result(Err(t.to_be_bytes().to_vec()));
        }
        let fields = vec![("resolution", name(&RESOLUTION, res)), ("format", name(&PHOTO_FORMAT, fmt)), ("dedicated_capture", J::Bool(dedicated))];
        match self.request("capture_photo", fields, Duration::from_secs(60)) {
            Ok(r) => {
                let uri = r.str("uri").map(String::from).or_else(|| r.str("jpeg_base64").map(|b| format!("data:image/jpeg;base64,{b}")));
                let mut w = W::new();
                w.opt_str(uri.as_deref()).i32(r.num("width").unwrap_or(0.0) as i32).i32(r.num("height").unwrap_or(0.0) as i32);
                w.i32(tag_of(&PHOTO_FORMAT, r.str("format")).unwrap_or(fmt)).opt_str(r.str("exif"));
                result(Ok(w.0))
            }
            Err(e) => result(Err(capture_error(&e))),
        }
    }

    fn capture_video(&self, max_s: Option<i32>, audio: bool, fmt: i32) -> Vec<u8> {
        if let Some(t) = self.refuse() {
            return result(Err(t.to_be_bytes().to_vec()));
        }
        let fields = vec![("max_duration_seconds", max_s.map_or(J::Null, |v| J::Num(v as f64))), ("include_audio", J::Bool(audio)), ("format", name(&VIDEO_FORMAT, fmt))];
        let wait = Duration::from_secs(max_s.map_or(3600, |s| s.max(0) as u64 + 60));
        match self.request("capture_video", fields, wait) {
            Ok(r) => {
                let mut w = W::new();
                w.opt_str(r.str("uri")).i64(r.num("duration_ms").unwrap_or(0.0) as i64).i32(tag_of(&VIDEO_FORMAT, r.str("format")).unwrap_or(fmt));
                w.i32(r.num("width").unwrap_or(0.0) as i32).i32(r.num("height").unwrap_or(0.0) as i32);
                result(Ok(w.0))
            }
            Err(e) => result(Err(capture_error(&e))),
        }
    }

    fn record_audio(&self, max_s: Option<i32>, silence: Option<f64>, quality: i32) -> Vec<u8> {
        if self.lock().link != Link::Active {
            return result(Err(1i32.to_be_bytes().to_vec()));
        }
        let fields = vec![
            ("max_duration_seconds", max_s.map_or(J::Null, |v| J::Num(v as f64))),
            ("silence_timeout_seconds", silence.map_or(J::Null, J::Num)),
            ("quality", name(&QUALITY, quality)),
        ];
        let wait = Duration::from_secs(max_s.map_or(600, |s| s.max(0) as u64 + 60));
        match self.request("record_audio", fields, wait) {
            Ok(r) => {
                let mut w = W::new();
                w.str(r.str("transcript").unwrap_or("")).i64(r.num("audio_duration_ms").unwrap_or(0.0) as i64).opt_str(r.str("raw_audio_uri"));
                result(Ok(w.0))
            }
            Err(e) => result(Err(audio_error(&e))),
        }
    }

    fn speak(&self, text: String, voice: Option<String>, rate: f64, pitch: f64, volume: f64, wait: bool) -> Vec<u8> {
        let fields = vec![
            ("text", J::s(&text)),
            ("voice", J::opt_s(voice.as_deref())),
            ("rate", J::Num(rate)),
            ("pitch", J::Num(pitch)),
            ("volume", J::Num(volume)),
            ("wait_for_completion", J::Bool(wait)),
        ];
        match self.request("speak", fields, Duration::from_secs(600)) {
            Ok(_) => 1i32.to_be_bytes().to_vec(),
            Err(e) => result(Err(audio_error(&e))),
        }
    }
}

object_exports!(BrowserSimCore, uniffi_zennelor_core_fn_clone_browsersimcore, uniffi_zennelor_core_fn_free_browsersimcore);

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_constructor_browsersimcore_new(
    bridge: u64,
    events: u64,
    log: u64,
    clock: u64,
    config: RustBuffer,
    st: *mut RustCallStatus,
) -> *const BrowserSimCore {
    let (bridge, events, log, clock) = (Handle::new(bridge), Events(Handle::new(events)), Handle::new(log), Handle::new(clock));
    ffi::construct(st, move || {
        let (sdk, url, pending_mode, install_id, pending_base, host_app) = lift(config, |r| {
            let sdk = (r.str(), r.str(), r.str(), r.seq(|r| r.str()));
            (sdk, r.opt(|r| r.str()), r.bool(), r.opt(|r| r.str()), r.str(), r.opt(|r| r.str()))
        });
        BrowserSimCore {
            bridge,
            events,
            log,
            clock,
            sdk,
            pending_mode,
            install_id,
            pending_base,
            host_app,
            pending: Pending::new("bs"),
            s: Mutex::new(S {
                link: Link::Closed,
                connect_result: None,
                session_url: url,
                device: default_device(false, None),
                display_capable: false,
                camera: 1,
                streams: Vec::new(),
                closing: false,
                shut: false,
                mcp: None,
            }),
            changed: Condvar::new(),
        }
    })
}

fn cancelled(audio: bool) -> Vec<u8> {
    let e = BridgeError::new("cancelled", "the operation was cancelled");
    result(Err(if audio { audio_error(&e) } else { capture_error(&e) }))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_connect(p: *const BrowserSimCore, mcp: RustBuffer) -> u64 {
    let mcp = lift(mcp, |r| r.opt(|r| r.str()));
    spawn(p, opt_connect(Some(connect_failure("cancelled", "connect was cancelled"))), move |o| opt_connect(o.connect(mcp)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_disconnect(p: *const BrowserSimCore, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.disconnect(false))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_shutdown(p: *const BrowserSimCore, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.disconnect(true))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_on_open(p: *const BrowserSimCore, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.on_open())
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_on_text(p: *const BrowserSimCore, text: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.on_text(&lift_str(text)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_on_binary(p: *const BrowserSimCore, bytes: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.audio(None, None, lift_bytes(bytes)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_on_closed(p: *const BrowserSimCore, code: i32, reason: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| {
        let reason = lift_str(reason);
        let r = (!reason.is_empty()).then_some(reason.as_str());
        o.link_lost(Cause::Transport(ws_closed(code, r)), format!("socket closed ({code}) {reason}"))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_on_failure(p: *const BrowserSimCore, code: RustBuffer, message: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| {
        let (code, message) = (lift_str(code), lift_str(message));
        o.events.error(&platform_error(&code, &message));
        o.link_lost(Cause::Transport(platform_error(&code, &message)), format!("{code}: {message}"))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_send_outbound(p: *const BrowserSimCore, json: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| {
        cb!(o.bridge, send_text, lower_str(&lift_str(json)));
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_send_outgoing_audio_chunk(p: *const BrowserSimCore, rate: i32, pcm: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| {
        let pcm = lift_bytes(pcm);
        o.send(J::obj(vec![("type", J::s("tts_audio_chunk")), ("sample_rate", J::Num(rate as f64)), ("pcm_base64", J::s(&b64_encode(&pcm)))]))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_capture_photo(p: *const BrowserSimCore, res: RustBuffer, fmt: RustBuffer, dedicated: i8) -> u64 {
    let (res, fmt) = (lift(res, |r| r.i32()), lift(fmt, |r| r.i32()));
    spawn(p, cancelled(false), move |o| o.capture_photo(res, fmt, ffi::b(dedicated)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_capture_video(p: *const BrowserSimCore, max_s: RustBuffer, audio: i8, fmt: RustBuffer) -> u64 {
    let (max_s, fmt) = (lift(max_s, |r| r.opt(|r| r.i32())), lift(fmt, |r| r.i32()));
    spawn(p, cancelled(false), move |o| o.capture_video(max_s, ffi::b(audio), fmt))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_abort_capture_video(p: *const BrowserSimCore) -> u64 {
    let o = unsafe { ffi::obj_take(p) };
    let _ = ffi::catch(|| o.send(J::obj(vec![("type", J::s("abort_capture_video"))])));
    futures::ready(Vec::new())
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_record_audio(p: *const BrowserSimCore, max_s: RustBuffer, silence: RustBuffer, quality: RustBuffer) -> u64 {
    let (max_s, silence, quality) = (lift(max_s, |r| r.opt(|r| r.i32())), lift(silence, |r| r.opt(|r| r.f64())), lift(quality, |r| r.i32()));
    spawn(p, cancelled(true), move |o| o.record_audio(max_s, silence, quality))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_speak(
    p: *const BrowserSimCore,
    text: RustBuffer,
    voice: RustBuffer,
    rate: f64,
    pitch: f64,
    volume: f64,
    wait: i8,
) -> u64 {
    let (text, voice) = (lift_str(text), lift(voice, |r| r.opt(|r| r.str())));
    spawn(p, cancelled(true), move |o| o.speak(text, voice, rate, pitch, volume, ffi::b(wait)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_cancel_speak(p: *const BrowserSimCore, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.send(J::obj(vec![("type", J::s("cancel_speak"))])))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_earcon(p: *const BrowserSimCore, sound: RustBuffer, volume: f32, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| {
        let sound = lift(sound, |r| r.i32());
        o.send(J::obj(vec![("type", J::s("earcon")), ("sound", name(&EARCON, sound)), ("volume", J::Num(volume as f64))]))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_camera_stream_state(p: *const BrowserSimCore, st: *mut RustCallStatus) -> RustBuffer {
    ffi::method(st, p, |o| RustBuffer::from_vec(o.lock().camera.to_be_bytes().to_vec()))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_is_camera_paused(p: *const BrowserSimCore, st: *mut RustCallStatus) -> i8 {
    ffi::method(st, p, |o| (o.lock().camera == 4) as i8)
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_start_audio_stream(p: *const BrowserSimCore, chunk_ms: i32, rate: i32, sink: u64, st: *mut RustCallStatus) -> RustBuffer {
    let sink = Sink::Audio(Handle::new(sink), rate);
    ffi::method(st, p, |o| {
        let f = vec![("chunk_ms", J::Num(chunk_ms as f64)), ("sample_rate", J::Num(rate as f64))];
        lower_str(&o.start_stream("audio", sink, f))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_start_transcription_stream(
    p: *const BrowserSimCore,
    language: RustBuffer,
    partial: i8,
    sink: u64,
    st: *mut RustCallStatus,
) -> RustBuffer {
    let sink = Sink::Transcription(Handle::new(sink), ffi::b(partial));
    ffi::method(st, p, |o| {
        let f = vec![("language", J::s(&lift_str(language))), ("partial", J::Bool(ffi::b(partial)))];
        lower_str(&o.start_stream("transcription", sink, f))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_start_video_stream(p: *const BrowserSimCore, fps: i32, res: RustBuffer, sink: u64, st: *mut RustCallStatus) -> RustBuffer {
    let sink = Sink::Video(Handle::new(sink));
    ffi::method(st, p, |o| {
        let f = vec![("frame_rate", J::Num(fps as f64)), ("resolution", name(&RESOLUTION, lift(res, |r| r.i32())))];
        lower_str(&o.start_stream("video", sink, f))
    })
}

macro_rules! stop_stream {
    ($($name:ident),*) => {$(
        #[no_mangle]
        pub extern "C" fn $name(p: *const BrowserSimCore, id: RustBuffer, st: *mut RustCallStatus) {
            ffi::method(st, p, |o| o.stop_stream(&lift_str(id)))
        }
    )*};
}

stop_stream!(
    uniffi_zennelor_core_fn_method_browsersimcore_stop_audio_stream,
    uniffi_zennelor_core_fn_method_browsersimcore_stop_transcription_stream,
    uniffi_zennelor_core_fn_method_browsersimcore_stop_video_stream
);

fn opt_str_buf(v: Option<&str>) -> RustBuffer {
    lower(|w| {
        w.opt_str(v);
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_device_vendor(p: *const BrowserSimCore, st: *mut RustCallStatus) -> RustBuffer {
    ffi::method(st, p, |o| {
        let s = o.lock();
        opt_str_buf((s.link == Link::Active).then_some(s.device.vendor.as_str()))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_device_model_id(p: *const BrowserSimCore, st: *mut RustCallStatus) -> RustBuffer {
    ffi::method(st, p, |o| {
        let s = o.lock();
        opt_str_buf(if s.link == Link::Active { s.device.model_id.as_deref() } else { None })
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_set_session_url(p: *const BrowserSimCore, url: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.lock().session_url = lift(url, |r| r.opt(|r| r.str())))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_browsersimcore_current_session_url(p: *const BrowserSimCore, st: *mut RustCallStatus) -> RustBuffer {
    ffi::method(st, p, |o| opt_str_buf(o.lock().session_url.as_deref()))
}
