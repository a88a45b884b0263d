//! Stand-in for the native core: ConversationLoop, the turn-taking state machine the local assistant tier drives.
//!
//! IDLE → (Start) LISTENING → (TranscriptReady) THINKING → (ReplyChunk) SPEAKING → (last
//! SpeechCompleted after ReplyFinished) LISTENING. Every chunk becomes one Speak; the caller's pump
//! reports SpeechCompleted per segment, so the machine counts outstanding segments. SpeechStarted
//! while THINKING or SPEAKING is a barge-in. The silence timer runs only while LISTENING (and is
//! restarted when the user starts speaking); when it fires the machine asks for sleep.
use crate::ffi::{self, lift, lower, RustBuffer, RustCallStatus, W};
use crate::object_exports;
use std::sync::Mutex;

#[derive(Clone, Copy, PartialEq, Debug)]
pub enum St {
    Idle = 1,
    Listening,
    Transcribing,
    Thinking,
    Speaking,
}

#[derive(Debug, PartialEq)]
pub enum Ev {
    Start,
    Stop,
    SpeechStarted,
    UtteranceFinished,
    TranscriptReady(String),
    ReplyReady(String),
    ReplySilent,
    ReplyChunk(String),
    ReplyFinished,
    SpeechCompleted,
    SpeakRequested(String),
    TimerFired,
}

#[derive(Debug, PartialEq)]
pub enum Fx {
    Transcribe,
    BeginInference(String),
    CancelInference,
    Speak(String),
    CancelSpeech,
    ScheduleTimer(u32),
    CancelTimer,
    RequestSleep,
}

pub struct Machine {
    pub state: St,
    timeout: Option<u32>,
    armed: bool,
    replying: bool,
    outstanding: u32,
}

impl Default for Machine {
    fn default() -> Self {
        Machine { state: St::Idle, timeout: None, armed: false, replying: false, outstanding: 0 }
    }
}

impl Machine {
    fn arm(&mut self, fx: &mut Vec<Fx>) {
        if let Some(ms) = self.timeout {
            self.armed = true;
            fx.push(Fx::ScheduleTimer(ms));
        }
    }
    fn disarm(&mut self, fx: &mut Vec<Fx>) {
        if self.armed {
            self.armed = false;
            fx.push(Fx::CancelTimer);
        }
    }
    /// Drops the reply and the speech in flight (barge-in and Stop).
    fn abort(&mut self, fx: &mut Vec<Fx>) {
        if self.replying {
            fx.push(Fx::CancelInference);
        }
        if self.outstanding > 0 || self.state == St::Speaking {
            fx.push(Fx::CancelSpeech);
        }
        self.replying = false;
        self.outstanding = 0;
    }
    fn to_listening(&mut self, fx: &mut Vec<Fx>) {
        self.state = St::Listening;
        self.arm(fx);
    }
    fn speak(&mut self, text: String, fx: &mut Vec<Fx>) {
        self.disarm(fx);
        self.outstanding += 1;
        self.state = St::Speaking;
        fx.push(Fx::Speak(text));
    }
    fn settle_if_done(&mut self, fx: &mut Vec<Fx>) {
        if !self.replying && self.outstanding == 0 && matches!(self.state, St::Speaking | St::Thinking) {
            self.to_listening(fx);
        }
    }

    pub fn handle(&mut self, ev: Ev) -> Vec<Fx> {
        use St::*;
        let mut fx = Vec::new();
        let busy = matches!(self.state, Thinking | Speaking);
        match ev {
            Ev::Start if self.state == Idle => self.to_listening(&mut fx),
            Ev::Stop if self.state != Idle => {
                self.abort(&mut fx);
                self.disarm(&mut fx);
                self.state = Idle;
            }
            Ev::SpeechStarted if self.state != Idle => {
                if busy {
                    self.abort(&mut fx);
                }
                self.to_listening(&mut fx);
            }
            Ev::UtteranceFinished if self.state == Listening => {
                self.state = Transcribing;
                fx.push(Fx::Transcribe);
            }
            Ev::TranscriptReady(t) if matches!(self.state, Listening | Transcribing) => {
                let t = t.trim().to_string();
                if t.is_empty() {
                    if self.state == Transcribing || !self.armed {
                        self.to_listening(&mut fx);
                    }
                } else {
                    self.disarm(&mut fx);
                    self.replying = true;
                    self.outstanding = 0;
                    self.state = Thinking;
                    fx.push(Fx::BeginInference(t));
                }
            }
            Ev::ReplyReady(t) if busy && self.replying => {
                self.replying = false;
                if !t.trim().is_empty() {
                    self.speak(t, &mut fx);
                }
                self.settle_if_done(&mut fx);
            }
            Ev::ReplyChunk(t) if busy && self.replying => {
                if !t.trim().is_empty() {
                    self.speak(t, &mut fx);
                }
            }
            Ev::ReplySilent | Ev::ReplyFinished if busy && self.replying => {
                self.replying = false;
                self.settle_if_done(&mut fx);
            }
            Ev::SpeechCompleted if self.outstanding > 0 => {
                self.outstanding -= 1;
                self.settle_if_done(&mut fx);
            }
            Ev::SpeakRequested(t) if self.state != Idle && !t.trim().is_empty() => self.speak(t, &mut fx),
            Ev::TimerFired if self.armed && self.state == Listening => {
                self.armed = false;
                fx.push(Fx::RequestSleep);
            }
            _ => {}
        }
        fx
    }
}

pub struct ConversationLoop(Mutex<Machine>);

fn read_event(r: &mut ffi::R) -> Ev {
    match r.i32() {
        1 => Ev::Start,
        2 => Ev::Stop,
        3 => Ev::SpeechStarted,
        4 => Ev::UtteranceFinished,
        5 => Ev::TranscriptReady(r.str()),
        6 => Ev::ReplyReady(r.str()),
        7 => Ev::ReplySilent,
        8 => Ev::ReplyChunk(r.str()),
        9 => Ev::ReplyFinished,
        10 => Ev::SpeechCompleted,
        11 => Ev::SpeakRequested(r.str()),
        12 => {
            r.i32();
            Ev::TimerFired
        }
        t => panic!("invalid ConversationEvent tag {t}"),
    }
}

/// ConversationEffect tags 1..8 in converter order; ConversationTimer SILENCE = 1.
fn write_effect(w: &mut W, f: &Fx) {
    match f {
        Fx::Transcribe => w.i32(1),
        Fx::BeginInference(t) => w.i32(2).str(t),
        Fx::CancelInference => w.i32(3),
        Fx::Speak(t) => w.i32(4).str(t),
        Fx::CancelSpeech => w.i32(5),
        Fx::ScheduleTimer(ms) => w.i32(6).i32(1).u32(*ms),
        Fx::CancelTimer => w.i32(7).i32(1),
        Fx::RequestSleep => w.i32(8),
    };
}

object_exports!(ConversationLoop, uniffi_zennelor_core_fn_clone_conversationloop, uniffi_zennelor_core_fn_free_conversationloop);

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_constructor_conversationloop_new(st: *mut RustCallStatus) -> *const ConversationLoop {
    ffi::construct(st, || ConversationLoop(Mutex::default()))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_conversationloop_handle(p: *const ConversationLoop, ev: RustBuffer, st: *mut RustCallStatus) -> RustBuffer {
    ffi::method(st, p, |o| {
        let ev = lift(ev, read_event);
        let fx = o.0.lock().unwrap().handle(ev);
        lower(|w| {
            w.seq(fx.iter(), write_effect);
        })
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_conversationloop_set_silence_timeout_ms(p: *const ConversationLoop, ms: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| {
        let ms = lift(ms, |r| r.opt(|r| r.u32()));
        let mut m = o.0.lock().unwrap();
        m.timeout = ms.map(|v| v.max(1));
        if m.timeout.is_none() {
            m.armed = false;
        }
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_conversationloop_state(p: *const ConversationLoop, st: *mut RustCallStatus) -> RustBuffer {
    ffi::method(st, p, |o| {
        let s = o.0.lock().unwrap().state;
        lower(|w| {
            w.i32(s as i32);
        })
    })
}

#[cfg(test)]
mod tests {
    use super::*;

    #[test]
    fn turn_barge_in_and_silence() {
        let mut m = Machine { timeout: Some(5000), ..Default::default() };
        assert_eq!(m.handle(Ev::Start), vec![Fx::ScheduleTimer(5000)]);
        assert_eq!(m.handle(Ev::TranscriptReady("hi".into())), vec![Fx::CancelTimer, Fx::BeginInference("hi".into())]);
        assert_eq!(m.handle(Ev::ReplyChunk("Hello.".into())), vec![Fx::Speak("Hello.".into())]);
        assert_eq!(m.handle(Ev::ReplyChunk("How are you?".into())), vec![Fx::Speak("How are you?".into())]);
        assert_eq!(m.handle(Ev::ReplyFinished), vec![]);
        assert_eq!(m.handle(Ev::SpeechCompleted), vec![]);
        assert_eq!(m.state, St::Speaking);
        assert_eq!(m.handle(Ev::SpeechCompleted), vec![Fx::ScheduleTimer(5000)]);
        assert_eq!(m.state, St::Listening);
        m.handle(Ev::TranscriptReady("tell me a story".into()));
        m.handle(Ev::ReplyChunk("Once".into()));
        assert_eq!(m.handle(Ev::TranscriptReady("ignored".into())), vec![]);
        assert_eq!(m.handle(Ev::SpeechStarted), vec![Fx::CancelInference, Fx::CancelSpeech, Fx::ScheduleTimer(5000)]);
        assert_eq!(m.handle(Ev::ReplyChunk("late".into())), vec![]);
        assert_eq!(m.handle(Ev::TimerFired), vec![Fx::RequestSleep]);
        assert_eq!(m.handle(Ev::TimerFired), vec![]);
        assert_eq!(m.handle(Ev::Stop), vec![]);
        assert_eq!(m.state, St::Idle);
    }
}
