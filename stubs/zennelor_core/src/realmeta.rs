//! Stand-in for the native core: RealMetaCore, the portable session logic behind the Meta, HTC and
//! phone-audio transports.
//!
//! Every bridge request carries a fresh request id registered before the bridge is called; the
//! bridge answers through the `on_*` hooks (synchronously or from any thread) and the waiting
//! worker thread resumes. Connect: initSdk → startRegistration → a reachable device →
//! createDeviceSession → startDeviceSession → Active(Connected). A failing device session is not
//! fatal (phone audio has none): the state becomes Active with camera BROKEN. Captures open a
//! stream first (closed again after 5 idle minutes). No lock is held while calling Kotlin.
use crate::callbacks::{Handle, HardwareBridgeVt, TranscriptSinkVt, RB};
use crate::ffi::{self, lift, lift_str, lower, lower_str, RustBuffer, RustCallStatus, R, W};
use crate::futures::{self, spawn};
use crate::transport::*;
use crate::{cb, object_exports};
use std::sync::{Arc, Condvar, Mutex};
use std::time::{Duration, Instant};

enum Reply {
    Done(Option<BridgeError>),
    Registration(i32, Option<String>),
    Session(Option<Device>, Option<BridgeError>),
    Payload(Option<Vec<u8>>, Option<BridgeError>),
}

struct Stt {
    id: String,
    partial: bool,
    sink: Arc<Handle<TranscriptSinkVt>>,
}

struct S {
    active: bool,
    device: Option<Device>,
    reachable: Option<Device>,
    camera: i32,
    device_paused: bool,
    stream_open: bool,
    stream_used: Instant,
    thermal_critical: bool,
    hinges_closed: bool,
    leaving: bool,
    route: i32,
    lifecycle: i32,
    stt: Vec<Stt>,
    stt_on: bool,
    shut: bool,
}

pub struct RealMetaCore {
    bridge: Handle<HardwareBridgeVt>,
    events: Events,
    pending: Pending<Reply>,
    s: Mutex<S>,
    reach: Condvar,
}

const SECS: fn(u64) -> Duration = Duration::from_secs;

fn dse(r: &mut R) -> BridgeError {
    match r.i32() {
        1 => BridgeError::new("no_eligible_device", "no eligible device"),
        _ => BridgeError::read(r),
    }
}

fn rid(id: &str) -> RB {
    lower_str(id)
}

impl RealMetaCore {
    fn lock(&self) -> std::sync::MutexGuard<'_, S> {
        self.s.lock().unwrap()
    }

    fn ask(&self, timeout: Duration, send: impl FnOnce(&str)) -> Option<Reply> {
        let (id, rx) = self.pending.open();
        send(&id);
        self.pending.wait(&id, rx, timeout)
    }

    fn set_camera(&self, c: i32) {
        let changed = {
            let mut s = self.lock();
            let ch = s.camera != c;
            s.camera = c;
            ch
        };
        if changed {
            self.events.camera(c);
        }
    }

    fn connect(&self, device_id: Option<String>) -> Option<Vec<u8>> {
        if self.lock().shut {
            return Some(connect_failure("shut_down", "the transport was shut down"));
        }
        match self.ask(SECS(60), |r| { cb!(self.bridge, init_sdk, rid(r)); }) {
            Some(Reply::Done(None)) => {}
            Some(Reply::Done(Some(e))) => return Some(connect_failure(&e.code, &e.message)),
            _ => return Some(connect_failure("sdk_init_timeout", "the glasses SDK did not initialise")),
        }
        match self.ask(SECS(180), |r| { cb!(self.bridge, start_registration, rid(r)); }) {
            Some(Reply::Registration(1 | 4, _)) => self.events.state(&Glasses::Registered),
            Some(Reply::Registration(2, _)) => {
                self.events.state(&Glasses::NotRegistered);
                return Some(4i32.to_be_bytes().to_vec());
            }
            Some(Reply::Registration(_, reason)) => return Some(connect_failure("registration_unavailable", &reason.unwrap_or_default())),
            _ => return Some(connect_failure("registration_timeout", "registration did not complete")),
        }
        let dev = {
            let s = self.lock();
            let (s, _) = self.reach.wait_timeout_while(s, SECS(15), |s| s.reachable.is_none() && !s.shut).unwrap();
            s.reachable.clone()
        };
        let Some(dev) = dev else { return Some(1i32.to_be_bytes().to_vec()) };
        self.events.state(&Glasses::Discovered(dev.id.clone()));
        self.events.state(&Glasses::Connecting(dev.id.clone()));
        let (device, camera) = match self.open_session(device_id) {
            Ok(info) => (info.unwrap_or(dev), 1),
            Err(e) if e.code == "no_eligible_device" => {
                self.events.state(&Glasses::Registered);
                return Some(1i32.to_be_bytes().to_vec());
            }
            Err(e) => {
                ffi::log(&format!("device session unavailable ({}): {}", e.code, e.message));
                (dev, 3)
            }
        };
        {
            let mut s = self.lock();
            s.active = true;
            s.device = Some(device.clone());
        }
        self.events.state(&Glasses::Active(device, camera));
        None
    }

    fn open_session(&self, device_id: Option<String>) -> Result<Option<Device>, BridgeError> {
        let did = lower(|w| {
            w.opt_str(device_id.as_deref());
        });
        let info = match self.ask(SECS(60), |r| { cb!(self.bridge, create_device_session, rid(r), did); }) {
            Some(Reply::Session(_, Some(e))) => return Err(e),
            Some(Reply::Session(info, None)) => info,
            _ => return Err(BridgeError::new("create_session_timeout", "no device session")),
        };
        match self.ask(SECS(60), |r| { cb!(self.bridge, start_device_session, rid(r)); }) {
            Some(Reply::Done(None)) => Ok(info),
            Some(Reply::Done(Some(e))) => Err(e),
            _ => Err(BridgeError::new("start_session_timeout", "the device session did not start")),
        }
    }

    fn disconnect(&self) {
        let was = {
            let mut s = self.lock();
            s.leaving = true;
            let was = s.active || s.device.is_some();
            s.active = false;
            s.device = None;
            s.stream_open = false;
            was
        };
        cb!(self.bridge, close_stream);
        cb!(self.bridge, stop_device_session);
        self.set_camera(1);
        self.lock().leaving = false;
        if was {
            self.events.state(&Glasses::Disconnected(Cause::User));
        }
    }

    fn shutdown(&self) {
        self.disconnect();
        let (stt_on, sinks) = {
            let mut s = self.lock();
            s.shut = true;
            (std::mem::take(&mut s.stt_on), std::mem::take(&mut s.stt))
        };
        if stt_on {
            cb!(self.bridge, stop_stt_session);
        }
        drop(sinks);
        self.pending.clear();
        self.reach.notify_all();
    }

    /// The shared refusals before a capture: NotConnected, ThermalCritical, HingesClosed, StreamPaused.
    fn refuse_capture(&self) -> Option<i32> {
        let s = self.lock();
        if !s.active {
            Some(1)
        } else if s.thermal_critical {
            Some(3)
        } else if s.hinges_closed {
            Some(4)
        } else if s.camera == 4 || s.device_paused {
            Some(6)
        } else {
            None
        }
    }

    fn ensure_stream(self: &Arc<Self>, resolution: &[u8]) -> Result<(), BridgeError> {
        if self.lock().stream_open {
            return Ok(());
        }
        self.set_camera(2);
        let cfg = lower(|w| {
            w.0.extend_from_slice(resolution);
            w.i32(24);
        });
        match self.ask(SECS(60), |r| { cb!(self.bridge, open_stream, rid(r), cfg); }) {
            Some(Reply::Done(None)) => {
                {
                    let mut s = self.lock();
                    s.stream_open = true;
                    s.stream_used = Instant::now();
                }
                if self.lock().camera == 2 {
                    self.set_camera(3);
                }
                let me = self.clone();
                std::thread::spawn(move || me.retire_stream());
                Ok(())
            }
            other => {
                self.set_camera(1);
                Err(match other {
                    Some(Reply::Done(Some(e))) => e,
                    _ => BridgeError::new("open_stream_timeout", "the camera stream did not open"),
                })
            }
        }
    }

    fn retire_stream(&self) {
        const IDLE: Duration = Duration::from_secs(300);
        loop {
            std::thread::sleep(Duration::from_secs(5));
            let close = {
                let mut s = self.lock();
                if !s.stream_open || s.shut {
                    return;
                }
                let idle = s.stream_used.elapsed() >= IDLE;
                if idle {
                    s.stream_open = false;
                }
                idle
            };
            if close {
                cb!(self.bridge, close_stream);
                self.set_camera(1);
                return;
            }
        }
    }

    fn capture_photo(self: &Arc<Self>, resolution: Vec<u8>, format: Vec<u8>, dedicated: bool) -> Vec<u8> {
        if let Some(tag) = self.refuse_capture() {
            return result(Err(tag.to_be_bytes().to_vec()));
        }
        if let Err(e) = self.ensure_stream(&resolution) {
            return result(Err(capture_error(&e)));
        }
        let reply = self.ask(SECS(90), |r| { cb!(self.bridge, capture_photo, rid(r), RustBuffer::from_vec(format), (!dedicated) as i8); });
        self.lock().stream_used = Instant::now();
        match reply {
            Some(Reply::Payload(Some(p), None)) => result(Ok(p)),
            Some(Reply::Payload(_, Some(e))) => result(Err(capture_error(&e))),
            _ => result(Err(capture_error(&BridgeError::new("capture_failed", "no photo arrived")))),
        }
    }

    fn capture_video(&self, max_s: Option<i32>, audio: bool, format: Vec<u8>, resolution: Vec<u8>, fps: i32) -> Vec<u8> {
        if let Some(tag) = self.refuse_capture() {
            return result(Err(tag.to_be_bytes().to_vec()));
        }
        let cfg = lower(|w| {
            w.opt(max_s, |w, s| {
                w.i32(s);
            });
            w.bool(audio).0.extend_from_slice(&format);
            w.0.extend_from_slice(&resolution);
            w.i32(fps);
        });
        self.set_camera(2);
        let wait = max_s.map_or(SECS(6 * 3600), |s| SECS(s.max(0) as u64 + 120));
        let reply = self.ask(wait, |r| { cb!(self.bridge, capture_video, rid(r), cfg); });
        if !self.lock().stream_open {
            self.set_camera(1);
        }
        match reply {
            Some(Reply::Payload(Some(v), None)) => result(Ok(v)),
            Some(Reply::Payload(_, Some(e))) => result(Err(capture_error(&e))),
            _ => result(Err(capture_error(&BridgeError::new("capture_video_failed", "no video arrived")))),
        }
    }

    fn record_audio(&self, cfg: Vec<u8>) -> Vec<u8> {
        if !self.lock().active {
            return result(Err(1i32.to_be_bytes().to_vec()));
        }
        let (ok, out) = cb!(self.bridge, has_mic_permission);
        if ok && out[0] & 0xFF == 0 {
            return result(Err(2i32.to_be_bytes().to_vec()));
        }
        match self.ask(SECS(3600), |r| { cb!(self.bridge, record_audio, rid(r), RustBuffer::from_vec(cfg)); }) {
            Some(Reply::Payload(Some(a), None)) => result(Ok(a)),
            Some(Reply::Payload(_, Some(e))) => result(Err(audio_error(&e))),
            _ => result(Err(audio_error(&BridgeError::new("record_failed", "no recording arrived")))),
        }
    }

    fn speak(&self, text: String, cfg: Vec<u8>) -> Vec<u8> {
        let reply = self.ask(SECS(600), |r| { cb!(self.bridge, speak, rid(r), lower_str(&text), RustBuffer::from_vec(cfg)); });
        match reply {
            Some(Reply::Done(None)) => 1i32.to_be_bytes().to_vec(),
            Some(Reply::Done(Some(e))) => result(Err(audio_error(&e))),
            _ => result(Err(audio_error(&BridgeError::new("speak_timeout", "speech did not complete")))),
        }
    }

    fn start_stt(self: &Arc<Self>, language: String, partial: bool, sink: u64) -> String {
        let id = self.pending.id();
        let start = {
            let mut s = self.lock();
            s.stt.push(Stt { id: id.clone(), partial, sink: Arc::new(Handle::new(sink)) });
            !std::mem::replace(&mut s.stt_on, true)
        };
        if start {
            let me = self.clone();
            let cfg = lower(|w| {
                w.str(&language).bool(partial);
            });
            let (r, rx) = self.pending.open();
            cb!(self.bridge, start_stt_session, rid(&r), cfg);
            std::thread::spawn(move || {
                let err = match me.pending.wait(&r, rx, SECS(30)) {
                    Some(Reply::Done(e)) => e,
                    _ => Some(BridgeError::new("stt_start_timeout", "speech recognition did not start")),
                };
                if let Some(e) = err {
                    me.lock().stt_on = false;
                    me.events.error(&platform_error(&e.code, &e.message));
                }
            });
        }
        id
    }

    fn stop_stt(&self, id: &str) {
        let (removed, stop) = {
            let mut s = self.lock();
            let pos = s.stt.iter().position(|x| x.id == id);
            let removed = pos.map(|i| s.stt.remove(i));
            let stop = removed.is_some() && s.stt.is_empty() && std::mem::take(&mut s.stt_on);
            (removed, stop)
        };
        drop(removed);
        if stop {
            cb!(self.bridge, stop_stt_session);
        }
    }

    fn on_transcript(&self, source: i32, t: Transcript) {
        let sinks: Vec<_> = self.lock().stt.iter().filter(|x| t.is_final || x.partial).map(|x| x.sink.clone()).collect();
        for s in sinks {
            let mut w = W::new();
            t.write(&mut w);
            cb!(*s, on_transcript, w.buf());
        }
        self.events.transcript(source, t.is_final, t.text_len(), Some(t.confidence), t.duration_ms());
    }

    fn on_stream_state(&self, st: i32) {
        let cam = match st {
            1 | 2 => 2,
            3 => 3,
            4 => 5,
            7 => 4,
            _ => 1,
        };
        if cam == 1 {
            self.lock().stream_open = false;
        }
        self.set_camera(cam);
    }

    fn on_device_state(&self, st: i32) {
        let dropped = {
            let mut s = self.lock();
            s.device_paused = st == 4;
            let dropped = st == 6 && s.active && !s.leaving;
            if dropped {
                s.active = false;
                s.device = None;
                s.stream_open = false;
            }
            dropped
        };
        if dropped {
            self.set_camera(1);
            self.events.state(&Glasses::Disconnected(Cause::Dropped));
        }
    }

    fn on_reachability(&self, d: Option<Device>) {
        let dropped = {
            let mut s = self.lock();
            let dropped = d.is_none() && s.reachable.is_some() && s.active && !s.leaving;
            s.reachable = d;
            if dropped {
                s.active = false;
                s.device = None;
                s.stream_open = false;
            }
            dropped
        };
        self.reach.notify_all();
        if dropped {
            self.set_camera(1);
            self.events.state(&Glasses::Disconnected(Cause::Dropped));
        }
    }

    fn alert(&self, f: impl FnOnce(&mut W)) {
        let mut w = W::new();
        f(&mut w);
        self.events.alert(&w.0);
    }
}

object_exports!(RealMetaCore, uniffi_zennelor_core_fn_clone_realmetacore, uniffi_zennelor_core_fn_free_realmetacore);

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_constructor_realmetacore_new(bridge: u64, events: u64, st: *mut RustCallStatus) -> *const RealMetaCore {
    ffi::construct(st, || RealMetaCore {
        bridge: Handle::new(bridge),
        events: Events(Handle::new(events)),
        pending: Pending::new("rm"),
        s: Mutex::new(S {
            active: false,
            device: None,
            reachable: None,
            camera: 1,
            device_paused: false,
            stream_open: false,
            stream_used: Instant::now(),
            thermal_critical: false,
            hinges_closed: false,
            leaving: false,
            route: 2,
            lifecycle: 1,
            stt: Vec::new(),
            stt_on: false,
            shut: false,
        }),
        reach: Condvar::new(),
    })
}

fn fail_capture() -> Vec<u8> {
    result(Err(capture_error(&BridgeError::new("cancelled", "the operation was cancelled"))))
}

fn fail_audio() -> Vec<u8> {
    result(Err(audio_error(&BridgeError::new("cancelled", "the operation was cancelled"))))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_connect(p: *const RealMetaCore, device_id: RustBuffer) -> u64 {
    let id = lift(device_id, |r| r.opt(|r| r.str()));
    spawn(p, opt_connect(Some(connect_failure("cancelled", "connect was cancelled"))), move |o| opt_connect(o.connect(id)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_connect_internal(p: *const RealMetaCore, device_id: RustBuffer, _auto_reload: i8) -> u64 {
    uniffi_zennelor_core_fn_method_realmetacore_connect(p, device_id)
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_ensure_capture_session_self_heal(p: *const RealMetaCore, device_id: RustBuffer) -> u64 {
    let id = lift(device_id, |r| r.opt(|r| r.str()));
    spawn(p, Vec::new(), move |o| {
        if o.lock().active {
            if let Err(e) = o.open_session(id) {
                ffi::log(&format!("self-heal: {}: {}", e.code, e.message));
            }
        }
        Vec::new()
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_disconnect(p: *const RealMetaCore) -> u64 {
    spawn(p, Vec::new(), |o| {
        o.disconnect();
        Vec::new()
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_shutdown(p: *const RealMetaCore) -> u64 {
    spawn(p, Vec::new(), |o| {
        o.shutdown();
        Vec::new()
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_abort_capture_video(p: *const RealMetaCore) -> u64 {
    let o = unsafe { ffi::obj_take(p) };
    let _ = ffi::catch(|| cb!(o.bridge, abort_video_capture, rid(&o.pending.id())));
    futures::ready(Vec::new())
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_capture_photo(p: *const RealMetaCore, res: RustBuffer, fmt: RustBuffer, dedicated: i8) -> u64 {
    let (res, fmt) = (res.into_vec(), fmt.into_vec());
    spawn(p, fail_capture(), move |o| o.capture_photo(res, fmt, ffi::b(dedicated)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_capture_video(
    p: *const RealMetaCore,
    max_s: RustBuffer,
    audio: i8,
    fmt: RustBuffer,
    res: RustBuffer,
    fps: i32,
) -> u64 {
    let max_s = lift(max_s, |r| r.opt(|r| r.i32()));
    let (fmt, res) = (fmt.into_vec(), res.into_vec());
    spawn(p, fail_capture(), move |o| o.capture_video(max_s, ffi::b(audio), fmt, res, fps))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_record_audio(p: *const RealMetaCore, max_s: RustBuffer, silence: RustBuffer, quality: RustBuffer) -> u64 {
    let mut cfg = max_s.into_vec();
    cfg.extend(silence.into_vec());
    cfg.extend(quality.into_vec());
    spawn(p, fail_audio(), move |o| o.record_audio(cfg))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_speak(
    p: *const RealMetaCore,
    text: RustBuffer,
    voice: RustBuffer,
    rate: f64,
    pitch: f64,
    volume: f64,
    wait: i8,
) -> u64 {
    let text = lift_str(text);
    let mut w = W(voice.into_vec());
    w.f64(rate).f64(pitch).f64(volume).bool(ffi::b(wait));
    spawn(p, fail_audio(), move |o| o.speak(text, w.0))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_cancel_speak(p: *const RealMetaCore, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| { cb!(o.bridge, cancel_speak); })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_earcon(p: *const RealMetaCore, sound: RustBuffer, volume: f32, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| { cb!(o.bridge, earcon, sound, volume); })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_start_transcription_stream(
    p: *const RealMetaCore,
    language: RustBuffer,
    partial: i8,
    sink: u64,
    st: *mut RustCallStatus,
) -> RustBuffer {
    ffi::method(st, p, |o| lower_str(&o.start_stt(lift_str(language), ffi::b(partial), sink)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_stop_transcription_stream(p: *const RealMetaCore, id: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.stop_stt(&lift_str(id)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_camera_stream_state(p: *const RealMetaCore, st: *mut RustCallStatus) -> RustBuffer {
    ffi::method(st, p, |o| RustBuffer::from_vec(o.lock().camera.to_be_bytes().to_vec()))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_is_camera_paused(p: *const RealMetaCore, st: *mut RustCallStatus) -> i8 {
    ffi::method(st, p, |o| {
        let s = o.lock();
        (s.camera == 4 || s.device_paused) as i8
    })
}

// ---- hooks: bridge → core ----

fn opt_err(b: RustBuffer) -> Option<BridgeError> {
    lift(b, |r| r.opt(BridgeError::read))
}

macro_rules! reply_hook {
    ($name:ident ($($arg:ident),*) => |$o:ident, $id:ident| $body:expr) => {
        #[no_mangle]
        pub extern "C" fn $name(p: *const RealMetaCore, req: RustBuffer, $($arg: RustBuffer,)* st: *mut RustCallStatus) {
            ffi::method(st, p, |$o| {
                let $id = lift_str(req);
                $body
            })
        }
    };
}

reply_hook!(uniffi_zennelor_core_fn_method_realmetacore_on_sdk_init_result(error) => |o, id| o.pending.reply(&id, Reply::Done(opt_err(error))));
reply_hook!(uniffi_zennelor_core_fn_method_realmetacore_on_stream_opened(error) => |o, id| o.pending.reply(&id, Reply::Done(opt_err(error))));
reply_hook!(uniffi_zennelor_core_fn_method_realmetacore_on_speak_completed(error) => |o, id| o.pending.reply(&id, Reply::Done(opt_err(error))));
reply_hook!(uniffi_zennelor_core_fn_method_realmetacore_on_stt_started(error) => |o, id| o.pending.reply(&id, Reply::Done(opt_err(error))));
reply_hook!(uniffi_zennelor_core_fn_method_realmetacore_on_registration_result(outcome) => |o, id| {
    let (tag, reason) = lift(outcome, |r| {
        let t = r.i32();
        (t, if t == 3 { Some(r.str()) } else { None })
    });
    o.pending.reply(&id, Reply::Registration(tag, reason))
});
reply_hook!(uniffi_zennelor_core_fn_method_realmetacore_on_device_session_created(info, error) => |o, id| {
    let info = lift(info, |r| r.opt(Device::read));
    o.pending.reply(&id, Reply::Session(info, lift(error, |r| r.opt(dse))))
});
reply_hook!(uniffi_zennelor_core_fn_method_realmetacore_on_device_session_started(error) => |o, id| {
    o.pending.reply(&id, Reply::Done(lift(error, |r| r.opt(dse))))
});
reply_hook!(uniffi_zennelor_core_fn_method_realmetacore_on_photo_captured(photo, error) => |o, id| {
    let photo = lift(photo, |r| {
        r.opt(|r| {
            let (uri, w_, h_, fmt) = (r.opt(|r| r.str()), r.i32(), r.i32(), r.i32());
            let mut w = W::new();
            w.opt_str(uri.as_deref()).i32(w_).i32(h_).i32(fmt).u8(0);
            w.0
        })
    });
    o.pending.reply(&id, Reply::Payload(photo, opt_err(error)))
});
reply_hook!(uniffi_zennelor_core_fn_method_realmetacore_on_video_captured(video, error) => |o, id| {
    let video = lift(video, |r| {
        r.opt(|r| {
            let (uri, dur, w_, h_, fmt) = (r.opt(|r| r.str()), r.i64(), r.i32(), r.i32(), r.i32());
            let mut w = W::new();
            w.opt_str(uri.as_deref()).i64(dur).i32(fmt).i32(w_).i32(h_);
            w.0
        })
    });
    o.pending.reply(&id, Reply::Payload(video, opt_err(error)))
});
reply_hook!(uniffi_zennelor_core_fn_method_realmetacore_on_audio_recorded(recording, error) => |o, id| {
    let rec = lift(recording, |r| {
        r.opt(|r| {
            let mut w = W::new();
            w.str(&r.str()).i64(r.i64());
            w.opt_str(r.opt(|r| r.str()).as_deref());
            w.0
        })
    });
    o.pending.reply(&id, Reply::Payload(rec, opt_err(error)))
});

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_on_transcript(p: *const RealMetaCore, source: RustBuffer, t: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.on_transcript(lift(source, |r| r.i32()), lift(t, Transcript::read)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_on_stream_state_changed(p: *const RealMetaCore, s: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.on_stream_state(lift(s, |r| r.i32())))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_on_device_state_changed(p: *const RealMetaCore, s: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.on_device_state(lift(s, |r| r.i32())))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_on_device_reachability_changed(p: *const RealMetaCore, d: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.on_reachability(lift(d, |r| r.opt(Device::read))))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_on_battery_low(p: *const RealMetaCore, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.alert(|w| { w.i32(3); }))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_on_hinges_closed(p: *const RealMetaCore, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| {
        o.lock().hinges_closed = true;
        o.alert(|w| { w.i32(2); })
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_on_thermal_alert(p: *const RealMetaCore, sev: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| {
        let sev = lift(sev, |r| r.i32());
        o.lock().thermal_critical = sev == 4;
        o.alert(|w| { w.i32(1).i32(sev); })
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_on_app_lifecycle_changed(p: *const RealMetaCore, to: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| {
        let to = lift(to, |r| r.i32());
        let from = std::mem::replace(&mut o.lock().lifecycle, to);
        o.alert(|w| { w.i32(6).i32(from).i32(to); })
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_on_audio_route_changed(p: *const RealMetaCore, route: RustBuffer, reason: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| {
        let (route, reason) = (lift(route, |r| r.i32()), lift(reason, |r| r.i32()));
        let prev = std::mem::replace(&mut o.lock().route, route);
        o.alert(|w| { w.i32(4).i32(route).i32(prev).i32(reason); })
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_on_call_state_changed(p: *const RealMetaCore, state: RustBuffer, number: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| {
        let (state, number) = (lift(state, |r| r.i32()), number.into_vec());
        o.alert(|w| {
            w.i32(5).i32(state).0.extend_from_slice(&number);
        })
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_on_phone_notification(
    p: *const RealMetaCore,
    package: RustBuffer,
    title: RustBuffer,
    body: RustBuffer,
    st: *mut RustCallStatus,
) {
    ffi::method(st, p, |o| {
        let (package, title, body) = (lift_str(package), title.into_vec(), body.into_vec());
        o.alert(|w| {
            w.i32(7).str(&package).0.extend(title.into_iter().chain(body));
        })
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_realmetacore_on_transport_error(p: *const RealMetaCore, e: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.events.error(&e.into_vec()))
}
