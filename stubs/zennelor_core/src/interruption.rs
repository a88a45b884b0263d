//! Stand-in for the native core: InterruptionClassifier, the barge-in gate of the local assistant tier.
//!
//! Config (converter order): minDurationMs, minWords, backchannelWindowMs, backchannelOverrideDurationMs.
//! Echo and speech shorter than minDurationMs never interrupt; speech lasting at least the override
//! always does; otherwise too few words, or speech within the backchannel window of the agent's
//! speaking start, is a backchannel while the agent speaks. Verdict tags: 1 INTERRUPT,
//! 2 BACKCHANNEL, 3 IGNORE.
use crate::ffi::{self, lift, lower, RustBuffer, RustCallStatus};
use crate::object_exports;

#[derive(Clone, Copy)]
pub struct Config {
    min_duration_ms: u32,
    min_words: u32,
    backchannel_window_ms: u32,
    override_ms: u32,
}

pub struct Observation {
    duration_ms: u32,
    word_count: Option<u32>,
    is_echo: bool,
    speaking_elapsed_ms: Option<u32>,
}

pub struct InterruptionClassifier(Config);

#[derive(Clone, Copy, PartialEq, Debug)]
pub enum Verdict {
    Interrupt = 1,
    Backchannel,
    Ignore,
}

pub fn classify(c: &Config, o: &Observation) -> Verdict {
    let speaking = o.speaking_elapsed_ms.is_some();
    if o.is_echo || o.duration_ms < c.min_duration_ms {
        Verdict::Ignore
    } else if c.override_ms > 0 && o.duration_ms >= c.override_ms {
        Verdict::Interrupt
    } else if o.word_count.map_or(false, |w| w < c.min_words) {
        if speaking {
            Verdict::Backchannel
        } else {
            Verdict::Ignore
        }
    } else if o.speaking_elapsed_ms.map_or(false, |e| e < c.backchannel_window_ms) {
        Verdict::Backchannel
    } else {
        Verdict::Interrupt
    }
}

object_exports!(InterruptionClassifier, uniffi_zennelor_core_fn_clone_interruptionclassifier, uniffi_zennelor_core_fn_free_interruptionclassifier);

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_constructor_interruptionclassifier_new(cfg: RustBuffer, st: *mut RustCallStatus) -> *const InterruptionClassifier {
    ffi::construct(st, || {
        InterruptionClassifier(lift(cfg, |r| Config { min_duration_ms: r.u32(), min_words: r.u32(), backchannel_window_ms: r.u32(), override_ms: r.u32() }))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_interruptionclassifier_classify(p: *const InterruptionClassifier, speech: RustBuffer, st: *mut RustCallStatus) -> RustBuffer {
    ffi::method(st, p, |o| {
        let obs = lift(speech, |r| Observation {
            duration_ms: r.u32(),
            word_count: r.opt(|r| r.u32()),
            is_echo: r.bool(),
            speaking_elapsed_ms: r.opt(|r| r.u32()),
        });
        let verdict = classify(&o.0, &obs) as i32;
        lower(|w| {
            w.i32(verdict);
        })
    })
}

#[cfg(test)]
mod tests {
    use super::*;

    #[test]
    fn local_tier_thresholds() {
        let c = Config { min_duration_ms: 500, min_words: 0, backchannel_window_ms: 1000, override_ms: 1500 };
        let obs = |d, e| Observation { duration_ms: d, word_count: None, is_echo: false, speaking_elapsed_ms: e };
        assert_eq!(classify(&c, &obs(300, None)), Verdict::Ignore);
        assert_eq!(classify(&c, &obs(600, None)), Verdict::Interrupt);
        assert_eq!(classify(&c, &obs(600, Some(4000))), Verdict::Interrupt);
        assert_eq!(classify(&c, &obs(600, Some(200))), Verdict::Backchannel);
        assert_eq!(classify(&c, &obs(1600, Some(200))), Verdict::Interrupt);
    }
}
