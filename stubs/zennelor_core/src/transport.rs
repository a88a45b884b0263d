//! Stand-in for the native core: wire types shared by the transport cores (RealMetaCore, BrowserSimCore).
use crate::callbacks::{Handle, TransportEventObserverVt};
use crate::cb;
use crate::ffi::{R, W};

#[derive(Clone, Debug, Default)]
pub struct Device {
    pub id: String,
    pub model_name: String,
    pub firmware: String,
    pub device_type: i32,
    pub vendor: String,
    pub model_id: Option<String>,
}

impl Device {
    pub fn read(r: &mut R) -> Device {
        Device { id: r.str(), model_name: r.str(), firmware: r.str(), device_type: r.i32(), vendor: r.str(), model_id: r.opt(|r| r.str()) }
    }
    pub fn write(&self, w: &mut W) {
        w.str(&self.id).str(&self.model_name).str(&self.firmware).i32(self.device_type).str(&self.vendor).opt_str(self.model_id.as_deref());
    }
}

#[derive(Clone, Debug)]
pub struct BridgeError {
    pub code: String,
    pub message: String,
}

impl BridgeError {
    pub fn read(r: &mut R) -> BridgeError {
        BridgeError { code: r.str(), message: r.str() }
    }
    pub fn new(code: &str, message: &str) -> BridgeError {
        BridgeError { code: code.into(), message: message.into() }
    }
}

/// DisconnectCause (converter tags).
pub enum Cause {
    User,
    Dropped,
    Thermal,
    Hinges,
    Expired(i32, Option<String>),
    BrowserClosed(String),
    MeterExhausted(i32, String),
    Transport(Vec<u8>),
}

/// GlassesState; `Active` is ActiveState.Connected(device, CameraStatus READY=1 / STARTING=2 / BROKEN=3).
pub enum Glasses {
    NotRegistered,
    Registered,
    Discovered(String),
    Connecting(String),
    Active(Device, i32),
    Disconnected(Cause),
}

pub fn write_glasses(w: &mut W, g: &Glasses) {
    match g {
        Glasses::NotRegistered => {
            w.i32(1);
        }
        Glasses::Registered => {
            w.i32(2);
        }
        Glasses::Discovered(id) => {
            w.i32(3).str(id);
        }
        Glasses::Connecting(id) => {
            w.i32(4).str(id);
        }
        Glasses::Active(d, camera) => {
            w.i32(5).i32(1);
            d.write(w);
            w.i32(*camera);
        }
        Glasses::Disconnected(c) => {
            w.i32(6);
            match c {
                Cause::User => w.i32(1),
                Cause::Dropped => w.i32(2),
                Cause::Thermal => w.i32(3),
                Cause::Hinges => w.i32(4),
                Cause::Expired(reason, detail) => w.i32(5).i32(*reason).opt_str(detail.as_deref()),
                Cause::BrowserClosed(reason) => w.i32(6).str(reason),
                Cause::MeterExhausted(limit, url) => w.i32(7).i32(*limit).str(url),
                Cause::Transport(e) => {
                    w.i32(8).0.extend_from_slice(e);
                    w
                }
            };
        }
    }
}

/// TransportError.WebsocketClosed{code, reason}.
pub fn ws_closed(code: i32, reason: Option<&str>) -> Vec<u8> {
    let mut w = W::new();
    w.i32(1).i32(code).opt_str(reason);
    w.0
}

/// TransportError.PlatformError{code, message}.
pub fn platform_error(code: &str, message: &str) -> Vec<u8> {
    let mut w = W::new();
    w.i32(6).str(code).str(message);
    w.0
}

/// ConnectError.TransportFailure{code, message} (tag 5); the other variants carry no fields.
pub fn connect_failure(code: &str, message: &str) -> Vec<u8> {
    let mut w = W::new();
    w.i32(5).str(code).str(message);
    w.0
}

/// CaptureError from a bridge error code.
pub fn capture_error(e: &BridgeError) -> Vec<u8> {
    let mut w = W::new();
    match e.code.as_str() {
        "device_disconnected" | "not_connected" => w.i32(1),
        c if c.contains("permission") => w.i32(2),
        "thermal_critical" => w.i32(3),
        "hinges_closed" => w.i32(4),
        "coexistence_blocked" | "htc_resource_conflict" => w.i32(5),
        "stream_paused" => w.i32(6),
        _ => w.i32(8).str(&e.code).str(&e.message),
    };
    w.0
}

/// AudioError from a bridge error code.
pub fn audio_error(e: &BridgeError) -> Vec<u8> {
    let mut w = W::new();
    match e.code.as_str() {
        "device_disconnected" | "not_connected" => w.i32(1),
        c if c.contains("permission") => w.i32(2),
        "coexistence_blocked" | "htc_resource_conflict" => w.i32(3),
        _ => w.i32(5).str(&e.code).str(&e.message),
    };
    w.0
}

/// A result enum: 1 Ok(payload) / 2 Err(error).
pub fn result(ok: Result<Vec<u8>, Vec<u8>>) -> Vec<u8> {
    let (tag, body) = match ok {
        Ok(b) => (1, b),
        Err(b) => (2, b),
    };
    let mut w = W::new();
    w.i32(tag).0.extend_from_slice(&body);
    w.0
}

pub struct Events(pub Handle<TransportEventObserverVt>);

impl Events {
    fn send(&self, tag: i32, body: &[u8]) {
        let mut w = W::new();
        w.i32(tag).0.extend_from_slice(body);
        cb!(self.0, on_event, w.buf());
    }
    pub fn state(&self, g: &Glasses) {
        let mut w = W::new();
        write_glasses(&mut w, g);
        self.send(1, &w.0);
    }
    /// HardwareAlert, already tagged.
    pub fn alert(&self, body: &[u8]) {
        self.send(2, body)
    }
    /// TransportError, already tagged.
    pub fn error(&self, body: &[u8]) {
        self.send(3, body)
    }
    /// Option<SimulatorHint>; the hint already tagged.
    pub fn hint(&self, hint: Option<&[u8]>) {
        let mut w = W::new();
        w.opt(hint, |w, h| w.0.extend_from_slice(h));
        self.send(4, &w.0)
    }
    pub fn transcript(&self, source: i32, is_final: bool, text_len: i32, confidence: Option<f64>, duration_ms: i64) {
        let mut w = W::new();
        w.i32(source).bool(is_final).i32(text_len).opt(confidence, |w, c| {
            w.f64(c);
        });
        w.i64(duration_ms);
        self.send(5, &w.0)
    }
    pub fn camera(&self, state: i32) {
        self.send(6, &state.to_be_bytes())
    }
}

/// A Transcript as read from the wire: 1 Partial{text, confidence} / 2 Final{text, confidence, startMs?, endMs?}.
pub struct Transcript {
    pub is_final: bool,
    pub text: String,
    pub confidence: f64,
    pub start_ms: Option<i64>,
    pub end_ms: Option<i64>,
}

impl Transcript {
    pub fn read(r: &mut R) -> Transcript {
        let is_final = r.i32() == 2;
        let (text, confidence) = (r.str(), r.f64());
        let (start_ms, end_ms) = if is_final { (r.opt(|r| r.i64()), r.opt(|r| r.i64())) } else { (None, None) };
        Transcript { is_final, text, confidence, start_ms, end_ms }
    }
    pub fn write(&self, w: &mut W) {
        w.i32(if self.is_final { 2 } else { 1 }).str(&self.text).f64(self.confidence);
        if self.is_final {
            w.opt(self.start_ms, |w, t| {
                w.i64(t);
            });
            w.opt(self.end_ms, |w, t| {
                w.i64(t);
            });
        }
    }
    /// Length as Kotlin's String.length counts it (UTF-16 units).
    pub fn text_len(&self) -> i32 {
        self.text.encode_utf16().count() as i32
    }
    pub fn duration_ms(&self) -> i64 {
        match (self.start_ms, self.end_ms) {
            (Some(s), Some(e)) if e >= s => e - s,
            _ => 0,
        }
    }
}

/// Requests waiting for a reply that arrives through a hook, keyed by request id.
pub struct Pending<T> {
    map: std::sync::Mutex<std::collections::HashMap<String, std::sync::mpsc::Sender<T>>>,
    next: std::sync::atomic::AtomicU64,
    prefix: &'static str,
}

impl<T> Pending<T> {
    pub fn new(prefix: &'static str) -> Self {
        Pending { map: Default::default(), next: Default::default(), prefix }
    }
    pub fn id(&self) -> String {
        format!("{}-{}", self.prefix, self.next.fetch_add(1, std::sync::atomic::Ordering::Relaxed) + 1)
    }
    /// Registers a new request id before the bridge is called, so a synchronous reply is not lost.
    pub fn open(&self) -> (String, std::sync::mpsc::Receiver<T>) {
        let id = self.id();
        let (tx, rx) = std::sync::mpsc::channel();
        self.map.lock().unwrap().insert(id.clone(), tx);
        (id, rx)
    }
    pub fn wait(&self, id: &str, rx: std::sync::mpsc::Receiver<T>, timeout: std::time::Duration) -> Option<T> {
        let r = rx.recv_timeout(timeout).ok();
        self.map.lock().unwrap().remove(id);
        r
    }
    /// Delivers a reply; replies for unknown or finished ids are dropped.
    pub fn reply(&self, id: &str, v: T) {
        let tx = self.map.lock().unwrap().get(id).cloned();
        if let Some(tx) = tx {
            let _ = tx.send(v);
        }
    }
    /// Fails every waiting request at once.
    pub fn clear(&self) {
        self.map.lock().unwrap().clear();
    }
}

/// A connect result: no error, or the serialized failure.
pub fn opt_connect(e: Option<Vec<u8>>) -> Vec<u8> {
    let mut w = crate::ffi::W::new();
    w.opt(e, |w, b| w.0.extend_from_slice(&b));
    w.0
}
