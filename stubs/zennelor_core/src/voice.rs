//! Stand-in for the native core: VoiceCore, the voice-phrase registry and dispatcher behind `g.voice`.
//!
//! Final transcripts are matched against the phrases that have a handler (whole words, after
//! normalising). The longest matching phrase wins (the newest one on a tie): its stats are bumped,
//! it is claimed (`isActive`) and `StartHandler` goes out. A claim displaces any other active
//! hint (`CancelHandler`). A transcript containing one of an active hint's stop phrases cancels
//! that hint instead. Observers are always called with no lock held.
use crate::callbacks::{DispatchObserverVt, Handle, HintsObserverVt, StatsObserverVt};
use crate::ffi::{self, lift, lift_str, lower, lower_str, RustBuffer, RustCallStatus, W};
use crate::{cb, object_exports};
use std::sync::atomic::{AtomicU64, Ordering};
use std::sync::Mutex;

struct Hint {
    id: String,
    phrase: String,
    label: String,
    stops: Vec<String>,
    active: bool,
    has_handler: bool,
    fired: i64,
    last_fired: Option<i64>,
}

enum Fx {
    Hints,
    Stats,
    Start(String),
    Cancel(String),
}

#[derive(Default)]
struct State {
    hints: Vec<Hint>,
    next: u64,
}

pub struct VoiceCore {
    st: Mutex<State>,
    seq: AtomicU64,
    hints_seen: AtomicU64,
    stats_seen: AtomicU64,
    hints_obs: Handle<HintsObserverVt>,
    stats_obs: Handle<StatsObserverVt>,
    dispatch: Handle<DispatchObserverVt>,
}

/// Lowercases, keeps letters and digits (apostrophes dropped), and collapses everything else to single spaces.
pub fn normalize(s: &str) -> String {
    let mut out = String::new();
    for c in s.chars().flat_map(|c| c.to_lowercase()) {
        if c.is_alphanumeric() {
            out.push(c);
        } else if c != '\'' && c != '\u{2019}' && !out.ends_with(' ') && !out.is_empty() {
            out.push(' ');
        }
    }
    out.trim_end().to_string()
}

fn contains_words(text: &str, phrase: &str) -> bool {
    !phrase.is_empty() && format!(" {text} ").contains(&format!(" {phrase} "))
}

impl VoiceCore {
    fn run(&self, fx: Vec<Fx>) {
        for f in fx {
            match f {
                Fx::Hints => {
                    let (seq, buf) = self.snapshot(true);
                    if self.hints_seen.fetch_max(seq, Ordering::SeqCst) < seq {
                        cb!(self.hints_obs, on_hints, buf);
                    } else {
                        drop(buf.into_vec());
                    }
                }
                Fx::Stats => {
                    let (seq, buf) = self.snapshot(false);
                    if self.stats_seen.fetch_max(seq, Ordering::SeqCst) < seq {
                        cb!(self.stats_obs, on_stats, buf);
                    } else {
                        drop(buf.into_vec());
                    }
                }
                Fx::Start(id) => intent(&self.dispatch, 1, &id),
                Fx::Cancel(id) => intent(&self.dispatch, 2, &id),
            }
        }
    }

    /// Seq<VoiceHint> or Map<String, VoiceHintStats>, taken under the lock with a sequence number.
    fn snapshot(&self, hints: bool) -> (u64, RustBuffer) {
        let st = self.st.lock().unwrap();
        let seq = self.seq.fetch_add(1, Ordering::SeqCst) + 1;
        let buf = lower(|w| {
            w.seq(st.hints.iter(), |w, h| {
                if hints {
                    w.str(&h.id).str(&h.phrase).str(&h.label);
                    w.seq(h.stops.iter(), |w, s| {
                        w.str(s);
                    });
                    w.bool(h.active).bool(h.has_handler);
                } else {
                    w.str(&h.id).i64(h.fired).opt(h.last_fired, |w, t| {
                        w.i64(t);
                    });
                }
            });
        });
        (seq, buf)
    }

    fn register(&self, phrase: String, label: Option<String>, stops: Vec<String>, has_handler: bool) -> String {
        let id = {
            let mut st = self.st.lock().unwrap();
            st.next += 1;
            let id = format!("voice-{}", st.next);
            let label = label.filter(|l| !l.trim().is_empty()).unwrap_or_else(|| phrase.trim().to_string());
            st.hints.push(Hint { id: id.clone(), phrase, label, stops, active: false, has_handler, fired: 0, last_fired: None });
            id
        };
        self.run(vec![Fx::Hints, Fx::Stats]);
        id
    }

    fn cancel_registration(&self, id: &str) {
        let removed = {
            let mut st = self.st.lock().unwrap();
            let n = st.hints.len();
            st.hints.retain(|h| h.id != id);
            n != st.hints.len()
        };
        if removed {
            self.run(vec![Fx::Hints, Fx::Stats]);
        }
    }

    fn submit(&self, text: &str, now: i64) {
        let t = normalize(text);
        if t.is_empty() {
            return;
        }
        let mut fx = Vec::new();
        {
            let mut st = self.st.lock().unwrap();
            for h in st.hints.iter_mut().filter(|h| h.active) {
                if h.stops.iter().any(|s| contains_words(&t, &normalize(s))) {
                    h.active = false;
                    fx.push(Fx::Cancel(h.id.clone()));
                }
            }
            if !fx.is_empty() {
                fx.push(Fx::Hints);
            } else {
                let best = st
                    .hints
                    .iter()
                    .enumerate()
                    .filter(|(_, h)| h.has_handler)
                    .map(|(i, h)| (normalize(&h.phrase), i))
                    .filter(|(p, _)| contains_words(&t, p))
                    .max_by_key(|(p, i)| (p.chars().count(), *i))
                    .map(|(_, i)| i);
                if let Some(i) = best {
                    let id = st.hints[i].id.clone();
                    for h in st.hints.iter_mut().filter(|h| h.active && h.id != id) {
                        h.active = false;
                        fx.push(Fx::Cancel(h.id.clone()));
                    }
                    let h = &mut st.hints[i];
                    h.fired += 1;
                    h.last_fired = Some(now);
                    h.active = true;
                    fx.extend([Fx::Stats, Fx::Hints, Fx::Start(id)]);
                }
            }
        }
        self.run(fx);
    }

    fn report_fired(&self, id: &str, now: i64) {
        let found = {
            let mut st = self.st.lock().unwrap();
            st.hints.iter_mut().find(|h| h.id == id).map(|h| {
                h.fired += 1;
                h.last_fired = Some(now);
            })
        };
        if found.is_some() {
            self.run(vec![Fx::Stats]);
        }
    }

    fn handler_finished(&self, id: &str) {
        let changed = {
            let mut st = self.st.lock().unwrap();
            st.hints.iter_mut().find(|h| h.id == id && h.active).map(|h| h.active = false)
        };
        if changed.is_some() {
            self.run(vec![Fx::Hints]);
        }
    }
}

/// DispatchIntent: 1 StartHandler{id}, 2 CancelHandler{id}.
fn intent(d: &Handle<DispatchObserverVt>, tag: i32, id: &str) {
    let mut w = W::new();
    w.i32(tag).str(id);
    cb!(d, on_intent, w.buf());
}

object_exports!(VoiceCore, uniffi_zennelor_core_fn_clone_voicecore, uniffi_zennelor_core_fn_free_voicecore);

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_constructor_voicecore_new(hints: u64, stats: u64, dispatch: u64, st: *mut RustCallStatus) -> *const VoiceCore {
    ffi::construct(st, || VoiceCore {
        st: Mutex::default(),
        seq: AtomicU64::new(0),
        hints_seen: AtomicU64::new(0),
        stats_seen: AtomicU64::new(0),
        hints_obs: Handle::new(hints),
        stats_obs: Handle::new(stats),
        dispatch: Handle::new(dispatch),
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_voicecore_register(
    p: *const VoiceCore,
    phrase: RustBuffer,
    label: RustBuffer,
    stops: RustBuffer,
    has_handler: i8,
    st: *mut RustCallStatus,
) -> RustBuffer {
    ffi::method(st, p, |o| {
        let (phrase, label) = (lift_str(phrase), lift(label, |r| r.opt(|r| r.str())));
        let stops = lift(stops, |r| r.seq(|r| r.str()));
        lower_str(&o.register(phrase, label, stops, ffi::b(has_handler)))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_voicecore_cancel_registration(p: *const VoiceCore, id: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.cancel_registration(&lift_str(id)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_voicecore_notify_handler_finished(p: *const VoiceCore, id: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.handler_finished(&lift_str(id)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_voicecore_report_fired(p: *const VoiceCore, id: RustBuffer, now: i64, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.report_fired(&lift_str(id), now))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_voicecore_submit_transcript(
    p: *const VoiceCore,
    is_final: i8,
    text: RustBuffer,
    now: i64,
    st: *mut RustCallStatus,
) {
    ffi::method(st, p, |o| {
        let text = lift_str(text);
        if ffi::b(is_final) {
            o.submit(&text, now)
        }
    })
}

#[cfg(test)]
mod tests {
    use super::*;

    #[test]
    fn phrases_match_whole_words_after_normalising() {
        assert_eq!(normalize("  Take a PICTURE, please! "), "take a picture please");
        assert_eq!(normalize("What's up?"), "whats up");
        assert!(contains_words(&normalize("ok, take a picture now"), "take a picture"));
        assert!(!contains_words(&normalize("retake a pictures"), "take a picture"));
    }
}
