//! Stand-in for the native core: the callback-interface vtables Kotlin registers, and handles that call through them.
use crate::ffi::{log, RustBuffer, RustCallStatus};
use std::marker::PhantomData;
use std::sync::atomic::{AtomicPtr, Ordering};

pub type RB = RustBuffer;

pub trait Vtable: 'static {
    fn get() -> Option<&'static Self>;
    fn free_fn(&self) -> Option<extern "C" fn(u64)>;
}

macro_rules! vtable {
    ($name:ident, $init:ident { $($f:ident ( $($a:ty),* )),* $(,)? }) => {
        #[repr(C)]
        #[derive(Clone, Copy)]
        pub struct $name {
            $(pub $f: Option<unsafe extern "C" fn(u64, $($a,)* *mut u8, *mut RustCallStatus)>,)*
            pub free: Option<extern "C" fn(u64)>,
        }
        impl Vtable for $name {
            fn get() -> Option<&'static Self> {
                unsafe { $name::slot().load(Ordering::Acquire).as_ref() }
            }
            fn free_fn(&self) -> Option<extern "C" fn(u64)> {
                self.free
            }
        }
        impl $name {
            fn slot() -> &'static AtomicPtr<$name> {
                static VT: AtomicPtr<$name> = AtomicPtr::new(std::ptr::null_mut());
                &VT
            }
        }
        #[no_mangle]
        pub unsafe extern "C" fn $init(vt: *const $name) {
            if !vt.is_null() {
                $name::slot().store(Box::into_raw(Box::new(*vt)), Ordering::Release);
            }
        }
    };
}

vtable!(AudioChunkSinkVt, uniffi_zennelor_core_fn_init_callback_vtable_audiochunksink { on_audio_chunk(i64, i32, RB) });
vtable!(BleBridgeVt, uniffi_zennelor_core_fn_init_callback_vtable_blebridge {
    connect(RB), write_tx(RB), write_audio(RB), disconnect()
});
vtable!(BrilliantObserverVt, uniffi_zennelor_core_fn_init_callback_vtable_brilliantobserver {
    on_state_changed(RB), on_photo(RB), on_audio(RB), on_audio_chunk(RB), on_tap(), on_click(RB), on_imu(RB),
    on_focus_step(RB), on_device_log(RB), on_handshake_failed(RB)
});
vtable!(ClockVt, uniffi_zennelor_core_fn_init_callback_vtable_clock { now_ms() });
vtable!(CompactionSinkVt, uniffi_zennelor_core_fn_init_callback_vtable_compactionsink { request_summary(RB) });
vtable!(DispatchObserverVt, uniffi_zennelor_core_fn_init_callback_vtable_dispatchobserver { on_intent(RB) });
vtable!(GlassesStateSupplierVt, uniffi_zennelor_core_fn_init_callback_vtable_glassesstatesupplier { current_line() });
vtable!(HardwareBridgeVt, uniffi_zennelor_core_fn_init_callback_vtable_hardwarebridge {
    init_sdk(RB), start_registration(RB), create_device_session(RB, RB), start_device_session(RB), stop_device_session(),
    open_stream(RB, RB), close_stream(), capture_photo(RB, RB, i8), capture_video(RB, RB), abort_video_capture(RB),
    record_audio(RB, RB), start_stt_session(RB, RB), stop_stt_session(), speak(RB, RB, RB), cancel_speak(), earcon(RB, f32),
    start_hardware_observers(), stop_hardware_observers(), has_mic_permission()
});
vtable!(HintsObserverVt, uniffi_zennelor_core_fn_init_callback_vtable_hintsobserver { on_hints(RB) });
vtable!(LogSinkVt, uniffi_zennelor_core_fn_init_callback_vtable_logsink { log(RB, RB) });
vtable!(RealtimeAudioSinkVt, uniffi_zennelor_core_fn_init_callback_vtable_realtimeaudiosink { play(i32, RB), cancel_playback() });
vtable!(RealtimeObserverVt, uniffi_zennelor_core_fn_init_callback_vtable_realtimeobserver { on_event(RB) });
vtable!(RealtimeToolSinkVt, uniffi_zennelor_core_fn_init_callback_vtable_realtimetoolsink { on_tool_call(RB, RB, RB) });
vtable!(StatsObserverVt, uniffi_zennelor_core_fn_init_callback_vtable_statsobserver { on_stats(RB) });
vtable!(TranscriptSinkVt, uniffi_zennelor_core_fn_init_callback_vtable_transcriptsink { on_transcript(RB) });
vtable!(TransportEventObserverVt, uniffi_zennelor_core_fn_init_callback_vtable_transporteventobserver { on_event(RB) });
vtable!(VideoFrameSinkVt, uniffi_zennelor_core_fn_init_callback_vtable_videoframesink { on_video_frame(i64, i32, i32, RB) });
vtable!(WebSocketBridgeVt, uniffi_zennelor_core_fn_init_callback_vtable_websocketbridge {
    connect(RB), send_text(RB), send_binary(RB), close(i32, RB)
});

/// A Kotlin callback object held by native code; dropping it calls the vtable's `uniffiFree` once.
pub struct Handle<V: Vtable> {
    pub h: u64,
    _v: PhantomData<V>,
}

impl<V: Vtable> Handle<V> {
    pub fn new(h: u64) -> Self {
        Handle { h, _v: PhantomData }
    }
    pub fn vt(&self) -> Option<&'static V> {
        V::get()
    }
}

impl<V: Vtable> Drop for Handle<V> {
    fn drop(&mut self) {
        if let Some(f) = V::get().and_then(|v| v.free_fn()) {
            f(self.h);
        }
    }
}

/// Reports a failed callback (Kotlin threw): logs the message and frees the error buffer.
pub fn check(st: RustCallStatus, what: &str) -> bool {
    if st.code == 0 {
        return true;
    }
    let msg = crate::ffi::lift_str(st.error_buf);
    log(&format!("callback {what} failed (code {}): {msg}", st.code));
    false
}

/// Calls one vtable slot on a handle; yields (succeeded, out-return scratch).
#[macro_export]
macro_rules! cb {
    ($h:expr, $f:ident $(, $a:expr)* $(,)?) => {{
        let h = &$h;
        let mut out = [0u64; 3];
        let mut st = $crate::ffi::RustCallStatus::default();
        let okk = match h.vt().and_then(|v| v.$f) {
            Some(f) => {
                unsafe { f(h.h, $($a,)* out.as_mut_ptr() as *mut u8, &mut st) };
                $crate::callbacks::check(st, stringify!($f))
            }
            None => false,
        };
        (okk, out)
    }};
}

pub fn out_buf(out: [u64; 3]) -> RustBuffer {
    RustBuffer { capacity: out[0], len: out[1], data: out[2] as *mut u8 }
}

pub type Clock = Handle<ClockVt>;

impl Clock {
    pub fn now(&self) -> i64 {
        let (ok, out) = cb!(self, now_ms);
        if ok {
            out[0] as i64
        } else {
            wall_ms()
        }
    }
}

pub fn wall_ms() -> i64 {
    std::time::SystemTime::now().duration_since(std::time::UNIX_EPOCH).map(|d| d.as_millis() as i64).unwrap_or(0)
}
