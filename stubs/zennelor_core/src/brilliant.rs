//! Stand-in for the native core: BrilliantCore, Brilliant Labs Frame and Halo glasses over BLE through a BleBridge.
//!
//! Link protocol (a BLE device stand-in speaks the other side). TX = `BleBridge.writeTx` (char 7a230002),
//! RX = `BrilliantCore.onPacket` (notifications of 7a230003), AUDIO = `BleBridge.writeAudio` (7a230005).
//! * TX and RX packets: byte 0 = message type (0x00-0x7F), OR 0x80 when more packets of the same message
//!   follow; the rest is the next piece of the message body. A packet is at most MTU-3 bytes (MTU from
//!   `LinkInfo`, at least 23). A message is the bodies of its packets in order, ending with the first
//!   packet without 0x80; a one-packet message is just `[type][body]`. Messages are reassembled per type,
//!   so packets of different types may interleave. Integers are big-endian.
//! * Phone → device (TX): 0x01 HELLO `[1]` (protocol version), sent once the link is up;
//!   0x02 LUA `[UTF-8 source]`; 0x03 MESSAGE `[code u8][payload]`; 0x04 PHOTO `[resolution u8: 1 LOW,
//!   2 MEDIUM, 3 HIGH]`; 0x05 MIC_START `[kHz u8]`; 0x06 MIC_STOP `[]`; 0x07 DISPLAY `[commands]`: the panel
//!   is blanked, the commands drawn in order, then shown (no commands = clear). Commands:
//!   `0x01 RECT x u16, y u16, w u16, h u16, rgb u32 (0x00RRGGBB)` (filled) and
//!   `0x02 TEXT x u16, y u16, rgb u32, len u16, UTF-8 bytes` (x, y = top left of the line).
//!   A body above 65535 bytes is refused with PayloadTooLarge.
//! * Device → phone (RX): 0x01 HELLO `[version u8]` answers the phone's HELLO: version 1 makes the link
//!   READY, any other fails the handshake (so does no answer within 10 s); 0x10 PHOTO `[JPEG bytes]`
//!   answers a PHOTO request (empty body = the capture failed); 0x11 MIC `[PCM16 LE mono at the MIC_START
//!   rate]`, each message one chunk; 0x12 AUDIO `[PCM clip]`; 0x13 TAP `[]`; 0x14 CLICK `[1 single,
//!   2 double, 3 long]`; 0x15 IMU `[raw]`; 0x16 FOCUS `[1 next, 2 previous]`; 0x17 LOG `[UTF-8 line]`.
//!   Unknown types are ignored.
//! * AUDIO (Halo speaker only): raw PCM16 LE mono, no header, in pieces of at most MTU-3 bytes (even).
//!
//! The device is a Halo when its name starts with "Halo", a Frame when it starts with "Frame", else a Halo
//! exactly when it has the AUDIO characteristic. Panels: Frame 640×400, Halo 256×256.
use crate::callbacks::{BleBridgeVt, BrilliantObserverVt, Handle};
use crate::ffi::{self, lift, lift_bytes, lift_str, lower, lower_bytes, lower_str, RustBuffer, RustCallStatus, R, W};
use crate::{cb, object_exports};
use std::collections::HashMap;
use std::sync::{Arc, Mutex};
use std::time::Duration;

const HELLO: u8 = 0x01;
const LUA: u8 = 0x02;
const MESSAGE: u8 = 0x03;
const PHOTO: u8 = 0x04;
const MIC_START: u8 = 0x05;
const MIC_STOP: u8 = 0x06;
const DISPLAY: u8 = 0x07;
const MORE: u8 = 0x80;
const MAX_BODY: usize = 0xFFFF;
const MIN_MTU: u16 = 23;
const VERSION: u8 = 1;

const DISCONNECTED: i32 = 1;
const CONNECTING: i32 = 2;
const CONNECTED: i32 = 3;
const READY: i32 = 4;
const HALO: i32 = 1;
const FRAME: i32 = 2;

enum Err {
    NotConnected,
    NoSpeaker,
    TooLarge(usize),
    Mtu(u16),
}

impl Err {
    fn buf(&self) -> RustBuffer {
        lower(|w| {
            match self {
                Err::NotConnected => w.i32(1),
                Err::NoSpeaker => w.i32(2),
                Err::TooLarge(n) => w.i32(3).u32(*n as u32),
                Err::Mtu(m) => w.i32(4).u16(*m),
            };
        })
    }
}

#[derive(Default)]
struct S {
    state: i32,
    mtu: u16,
    audio_out: bool,
    name: Option<String>,
    gen: u64,
    rx: HashMap<u8, Vec<u8>>,
    photo: bool,
}

impl S {
    fn model(&self) -> Option<i32> {
        if self.state != CONNECTED && self.state != READY {
            return None;
        }
        let n = self.name.as_deref().unwrap_or("").to_ascii_lowercase();
        Some(if n.starts_with("halo") {
            HALO
        } else if n.starts_with("frame") {
            FRAME
        } else if self.audio_out {
            HALO
        } else {
            FRAME
        })
    }
}

pub struct BrilliantCore {
    bridge: Handle<BleBridgeVt>,
    obs: Handle<BrilliantObserverVt>,
    s: Mutex<S>,
}

fn packets(ty: u8, body: &[u8], mtu: u16) -> Vec<Vec<u8>> {
    let room = mtu as usize - 4;
    if body.is_empty() {
        return vec![vec![ty]];
    }
    let n = body.len().div_ceil(room);
    body.chunks(room).enumerate().map(|(i, c)| [&[ty | if i + 1 < n { MORE } else { 0 }][..], c].concat()).collect()
}

fn tag(v: i32) -> RustBuffer {
    RustBuffer::from_vec(v.to_be_bytes().to_vec())
}

impl BrilliantCore {
    fn lock(&self) -> std::sync::MutexGuard<'_, S> {
        self.s.lock().unwrap()
    }

    fn emit(&self, state: i32) {
        cb!(self.obs, on_state_changed, tag(state));
    }

    /// Sets the state; true when it changed.
    fn set(&self, state: i32) -> bool {
        std::mem::replace(&mut self.lock().state, state) != state
    }

    fn connect(&self, filter: Option<String>) {
        match self.lock().state {
            READY => return self.emit(READY),
            CONNECTED => return,
            _ => {}
        }
        self.set(CONNECTING);
        self.emit(CONNECTING);
        cb!(self.bridge, connect, lower(|w| {
            w.opt_str(filter.as_deref());
        }));
    }

    fn disconnect(&self) {
        let changed = self.drop_link();
        cb!(self.bridge, disconnect);
        self.after_drop(changed);
    }

    fn drop_link(&self) -> (bool, bool) {
        let mut s = self.lock();
        let photo = std::mem::take(&mut s.photo);
        s.rx.clear();
        s.gen += 1;
        (std::mem::replace(&mut s.state, DISCONNECTED) != DISCONNECTED, photo)
    }

    fn after_drop(&self, (changed, photo): (bool, bool)) {
        if photo {
            cb!(self.obs, on_photo, lower_bytes(&[]));
        }
        if changed {
            self.emit(DISCONNECTED);
        }
    }

    fn on_connected(self: &Arc<Self>, mtu: u16, audio_out: bool, name: Option<String>) {
        let gen = {
            let mut s = self.lock();
            *s = S { state: CONNECTED, mtu, audio_out, name, gen: s.gen + 1, ..S::default() };
            s.gen
        };
        self.emit(CONNECTED);
        if mtu < MIN_MTU {
            cb!(self.obs, on_handshake_failed, lower_str(&format!("mtu={mtu} is below the BLE minimum of {MIN_MTU}")));
            return;
        }
        for p in packets(HELLO, &[VERSION], mtu) {
            cb!(self.bridge, write_tx, lower_bytes(&p));
        }
        let me = Arc::downgrade(self);
        std::thread::spawn(move || {
            std::thread::sleep(Duration::from_secs(10));
            if let Some(me) = me.upgrade() {
                let late = {
                    let s = me.lock();
                    s.gen == gen && s.state == CONNECTED
                };
                if late {
                    cb!(me.obs, on_handshake_failed, lower_str("the glasses did not answer HELLO within 10 s"));
                }
            }
        });
    }

    fn send(&self, ty: u8, body: &[u8], size: usize) -> Result<(), Err> {
        let mtu = {
            let s = self.lock();
            if s.state != READY {
                return Err(Err::NotConnected);
            }
            s.mtu
        };
        if mtu < MIN_MTU {
            return Err(Err::Mtu(mtu));
        }
        if body.len() > MAX_BODY {
            return Err(Err::TooLarge(size));
        }
        for p in packets(ty, body, mtu) {
            cb!(self.bridge, write_tx, lower_bytes(&p));
        }
        Ok(())
    }

    fn send_audio(&self, pcm: &[u8]) -> Result<(), Err> {
        let (state, mtu, out) = {
            let s = self.lock();
            (s.state, s.mtu, s.audio_out)
        };
        if state != READY {
            return Err(Err::NotConnected);
        }
        if !out {
            return Err(Err::NoSpeaker);
        }
        if mtu < MIN_MTU {
            return Err(Err::Mtu(mtu));
        }
        for c in pcm.chunks((mtu as usize - 3) & !1) {
            cb!(self.bridge, write_audio, lower_bytes(c));
        }
        Ok(())
    }

    fn capture_photo(&self, res: i32) -> Result<(), Err> {
        self.send(PHOTO, &[res.clamp(1, 3) as u8], 1)?;
        let mut s = self.lock();
        s.photo = true;
        s.rx.remove(&0x10);
        Ok(())
    }

    fn on_packet(&self, p: &[u8]) {
        let Some((&h, body)) = p.split_first() else { return };
        let ty = h & !MORE;
        let msg = {
            let mut s = self.lock();
            let buf = s.rx.entry(ty).or_default();
            buf.extend_from_slice(body);
            if h & MORE != 0 {
                return;
            }
            let msg = s.rx.remove(&ty).unwrap_or_default();
            if ty == 0x10 {
                s.photo = false;
            }
            if ty == HELLO {
                if s.state != CONNECTED {
                    return;
                }
                s.gen += 1;
                if msg.first() == Some(&VERSION) {
                    s.state = READY;
                }
            }
            msg
        };
        let first = msg.first().copied().unwrap_or(0) as i32;
        match ty {
            HELLO if first == VERSION as i32 => self.emit(READY),
            HELLO => {
                cb!(self.obs, on_handshake_failed, lower_str(&format!("the glasses speak protocol {first}, not {VERSION}")));
            }
            0x10 => {
                cb!(self.obs, on_photo, lower_bytes(&msg));
            }
            0x11 => {
                cb!(self.obs, on_audio_chunk, lower_bytes(&msg));
            }
            0x12 => {
                cb!(self.obs, on_audio, lower_bytes(&msg));
            }
            0x13 => {
                cb!(self.obs, on_tap);
            }
            0x14 if (1..=3).contains(&first) => {
                cb!(self.obs, on_click, tag(first));
            }
            0x15 => {
                cb!(self.obs, on_imu, lower_bytes(&msg));
            }
            0x16 if (1..=2).contains(&first) => {
                cb!(self.obs, on_focus_step, tag(first));
            }
            0x17 => {
                cb!(self.obs, on_device_log, lower_str(&String::from_utf8_lossy(&msg)));
            }
            _ => {}
        }
    }

    fn show(&self, root: &Node, focus: Option<&str>) -> Result<Vec<u8>, Err> {
        let model = self.lock().model().ok_or(Err::NotConnected)?;
        let panel = if model == FRAME { Panel { w: 640, h: 400, min_text: 16 } } else { Panel { w: 256, h: 256, min_text: 14 } };
        let mut l = Layout { panel, focus, items: Vec::new(), unsupported: Vec::new() };
        let height = l.node(root, 0, 0, panel.w);
        let mut items = Vec::new();
        for it in l.items {
            match it {
                Item::Text { y, size, .. } if y + size > panel.h => {}
                Item::Rect { x, y, .. } if y >= panel.h || x >= panel.w => {}
                Item::Rect { x, y, w, h, c } => items.push(Item::Rect { x, y, w: w.min(panel.w - x), h: h.min(panel.h - y), c }),
                t => items.push(t),
            }
        }
        let body = draw_commands(&items);
        self.send(DISPLAY, &body, body.len())?;
        let mut w = W::new();
        w.seq(items.iter(), |w, it| {
            match it {
                Item::Text { x, y, c, text, .. } => w.i32(1).u32(*x).u32(*y).u32(*c).str(text),
                Item::Rect { x, y, w: rw, h, c } => w.i32(2).u32(*x).u32(*y).u32(*rw).u32(*h).u32(*c),
            };
        });
        w.u32(height.saturating_sub(panel.h)).seq(l.unsupported.iter(), |w, u| {
            w.str(u);
        });
        w.opt_str(first_interactive(root).as_deref());
        Ok(w.0)
    }
}

// ---- display trees: wire form, layout and draw commands ----

enum Node {
    Box { dir: i32, gap: u32, pad: [u32; 4], card: bool, on_click: Option<String>, children: Vec<Node> },
    Text { text: String, style: i32, color: i32, align: i32 },
    Image { url: String, fill: bool },
    Button { id: String, text: String, style: i32, icon: Option<String> },
    Icon { name: String, style: i32, align: i32 },
    Video { url: String },
}

impl Node {
    fn read(r: &mut R) -> Node {
        match r.i32() {
            1 => {
                let (dir, _main, _cross, gap, _wrap, _overflow) = (r.i32(), r.i32(), r.i32(), r.u32(), r.bool(), r.i32());
                let pad = [r.u32(), r.u32(), r.u32(), r.u32()];
                let card = r.i32() == 2;
                Node::Box { dir, gap, pad, card, on_click: r.opt(|r| r.str()), children: r.seq(Node::read) }
            }
            2 => Node::Text { text: r.str(), style: r.i32(), color: r.i32(), align: r.i32() },
            3 => {
                let (url, size, _radius, _align) = (r.str(), r.i32(), r.i32(), r.i32());
                Node::Image { url, fill: size == 2 }
            }
            4 => {
                let (id, text, style, icon, _align) = (r.str(), r.str(), r.i32(), r.opt(|r| r.str()), r.i32());
                Node::Button { id, text, style, icon }
            }
            5 => Node::Icon { name: r.str(), style: r.i32(), align: r.i32() },
            _ => Node::Video { url: r.str() },
        }
    }
}

fn first_interactive(n: &Node) -> Option<String> {
    match n {
        Node::Button { id, .. } if !id.trim().is_empty() => Some(id.clone()),
        Node::Box { on_click, children, .. } => {
            on_click.clone().filter(|c| !c.trim().is_empty()).or_else(|| children.iter().find_map(first_interactive))
        }
        _ => None,
    }
}

#[derive(Clone, Copy)]
struct Panel {
    w: u32,
    h: u32,
    min_text: u32,
}

enum Item {
    Text { x: u32, y: u32, c: u32, text: String, size: u32 },
    Rect { x: u32, y: u32, w: u32, h: u32, c: u32 },
}

const WHITE: u32 = 0xFFFFFF;
const GREY: u32 = 0xA0A0A0;
const FOCUS: u32 = 0xFFD000;
const CARD: u32 = 0x1E1E1E;
const ICON_PX: u32 = 32;

struct Layout<'a> {
    panel: Panel,
    focus: Option<&'a str>,
    items: Vec<Item>,
    unsupported: Vec<String>,
}

impl Layout<'_> {
    fn text_px(&self, style: i32) -> u32 {
        [28, 22, 16][(style.clamp(1, 3) - 1) as usize].max(self.panel.min_text)
    }

    fn rect(&mut self, x: u32, y: u32, w: u32, h: u32, c: u32) {
        self.items.push(Item::Rect { x, y, w, h, c });
    }

    /// Lays `text` out in lines of average-width glyphs (55 % of the size); returns the height.
    fn text(&mut self, text: &str, px: u32, c: u32, align: i32, x: u32, y: u32, w: u32) -> u32 {
        let (line_h, glyph) = (px + px / 4, px * 11 / 20);
        let per = (w * 20 / (px * 11)).max(1) as usize;
        let mut n = 0;
        for para in text.split('\n') {
            let chars: Vec<char> = para.chars().collect();
            if chars.is_empty() {
                n += 1;
            }
            for piece in chars.chunks(per) {
                let lw = piece.len() as u32 * glyph;
                let dx = match align {
                    2 => w.saturating_sub(lw) / 2,
                    3 => w.saturating_sub(lw),
                    _ => 0,
                };
                self.items.push(Item::Text { x: x + dx, y: y + n * line_h, c, text: piece.iter().collect(), size: line_h });
                n += 1;
            }
        }
        n * line_h
    }

    fn node(&mut self, n: &Node, x: u32, y: u32, w: u32) -> u32 {
        match n {
            Node::Text { text, style, color, align } => {
                let px = self.text_px(*style);
                self.text(text, px, if *color == 2 { GREY } else { WHITE }, *align, x, y, w)
            }
            Node::Button { id, text, style, icon } => {
                let px = self.text_px(2);
                let h = px + px / 4 + 20;
                let focused = self.focus == Some(id.as_str());
                let (bg, fg) = match (focused, style) {
                    (true, _) => (FOCUS, 0),
                    (_, 1) => (0x2F6FEB, WHITE),
                    (_, 2) => (0x3A3A3A, WHITE),
                    _ => (GREY, WHITE),
                };
                self.rect(x, y, w, h, bg);
                if *style == 3 && !focused {
                    self.rect(x + 2, y + 2, w.saturating_sub(4), h - 4, 0);
                }
                if let Some(i) = icon {
                    self.unsupported.push(format!("button {id}: icon {i} not drawn"));
                }
                self.text(text, px, fg, 2, x, y + 10, w);
                h
            }
            Node::Icon { name, style, align } => {
                let dx = match align {
                    2 => w.saturating_sub(ICON_PX) / 2,
                    3 => w.saturating_sub(ICON_PX),
                    _ => 0,
                };
                self.rect(x + dx, y, ICON_PX, ICON_PX, if *style == 1 { WHITE } else { GREY });
                self.unsupported.push(format!("icon {name}: drawn as a square"));
                ICON_PX
            }
            Node::Image { url, fill } => {
                let h = if *fill { (w * 9 / 16).min(self.panel.h) } else { ICON_PX };
                self.rect(x, y, if *fill { w } else { ICON_PX }, h, 0x303030);
                self.unsupported.push(format!("image {url}: not drawn, a placeholder box instead"));
                h
            }
            Node::Video { url } => {
                self.unsupported.push(format!("video {url}: Brilliant glasses have no video"));
                self.panel.h
            }
            Node::Box { dir, gap, pad, card, on_click, children } => {
                let at = self.items.len();
                let inner = w.saturating_sub(pad[1] + pad[3]).max(1);
                let order: Vec<&Node> = if *dir >= 3 { children.iter().rev().collect() } else { children.iter().collect() };
                let content = if *dir % 2 == 1 {
                    let k = order.len() as u32;
                    let cw = if k == 0 { inner } else { (inner.saturating_sub(gap * (k - 1)) / k).max(1) };
                    let mut hmax = 0;
                    for (i, c) in order.iter().enumerate() {
                        hmax = hmax.max(self.node(c, x + pad[3] + i as u32 * (cw + gap), y + pad[0], cw));
                    }
                    hmax
                } else {
                    let mut cy = y + pad[0];
                    for (i, c) in order.iter().enumerate() {
                        cy += if i > 0 { *gap } else { 0 };
                        cy += self.node(c, x + pad[3], cy, inner);
                    }
                    cy - y - pad[0]
                };
                let h = pad[0] + content + pad[2];
                let focused = on_click.is_some() && self.focus == on_click.as_deref();
                let mut bg = Vec::new();
                if focused {
                    bg.push(Item::Rect { x, y, w, h, c: FOCUS });
                }
                if *card || focused {
                    let b = if focused { 3 } else { 0 };
                    bg.push(Item::Rect { x: x + b, y: y + b, w: w.saturating_sub(2 * b), h: h.saturating_sub(2 * b), c: if *card { CARD } else { 0 } });
                }
                self.items.splice(at..at, bg);
                h
            }
        }
    }
}

fn draw_commands(items: &[Item]) -> Vec<u8> {
    let mut b = Vec::new();
    let u16b = |v: u32| (v.min(0xFFFF) as u16).to_be_bytes();
    for it in items {
        match it {
            Item::Rect { x, y, w, h, c } => {
                b.push(0x01);
                for v in [x, y, w, h] {
                    b.extend_from_slice(&u16b(*v));
                }
                b.extend_from_slice(&c.to_be_bytes());
            }
            Item::Text { x, y, c, text, .. } => {
                let t = &text.as_bytes()[..text.len().min(0xFFFF)];
                b.push(0x02);
                b.extend_from_slice(&u16b(*x));
                b.extend_from_slice(&u16b(*y));
                b.extend_from_slice(&c.to_be_bytes());
                b.extend_from_slice(&u16b(t.len() as u32));
                b.extend_from_slice(t);
            }
        }
    }
    b
}

// ---- exports ----

object_exports!(BrilliantCore, uniffi_zennelor_core_fn_clone_brilliantcore, uniffi_zennelor_core_fn_free_brilliantcore);

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_constructor_brilliantcore_new(bridge: u64, observer: u64, st: *mut RustCallStatus) -> *const BrilliantCore {
    let (bridge, obs) = (Handle::new(bridge), Handle::new(observer));
    ffi::construct(st, move || BrilliantCore { bridge, obs, s: Mutex::new(S { state: DISCONNECTED, ..S::default() }) })
}

fn fallible<U: Default>(st: *mut RustCallStatus, p: *const BrilliantCore, f: impl FnOnce(&Arc<BrilliantCore>) -> Result<U, Err>) -> U {
    let o = unsafe { ffi::obj_take(p) };
    ffi::call(st, || f(&o).map_err(|e| e.buf()))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_brilliantcore_connect(p: *const BrilliantCore, filter: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.connect(lift(filter, |r| r.opt(|r| r.str()))))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_brilliantcore_disconnect(p: *const BrilliantCore, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.disconnect())
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_brilliantcore_device(p: *const BrilliantCore, st: *mut RustCallStatus) -> RustBuffer {
    ffi::method(st, p, |o| {
        let m = o.lock().model();
        lower(|w| {
            w.opt(m, |w, m| {
                w.i32(m);
            });
        })
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_brilliantcore_on_connected(p: *const BrilliantCore, info: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| {
        let (mtu, out, name) = lift(info, |r| (r.u16(), r.bool(), r.opt(|r| r.str())));
        o.on_connected(mtu, out, name)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_brilliantcore_on_disconnected(p: *const BrilliantCore, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.after_drop(o.drop_link()))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_brilliantcore_on_packet(p: *const BrilliantCore, packet: RustBuffer, st: *mut RustCallStatus) {
    ffi::method(st, p, |o| o.on_packet(&lift_bytes(packet)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_brilliantcore_send_message(p: *const BrilliantCore, code: i8, payload: RustBuffer, st: *mut RustCallStatus) {
    fallible(st, p, |o| {
        let payload = lift_bytes(payload);
        o.send(MESSAGE, &[&[code as u8][..], &payload].concat(), payload.len())
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_brilliantcore_send_lua(p: *const BrilliantCore, source: RustBuffer, st: *mut RustCallStatus) {
    fallible(st, p, |o| {
        let source = lift_str(source);
        o.send(LUA, source.as_bytes(), source.len())
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_brilliantcore_send_audio(p: *const BrilliantCore, pcm: RustBuffer, st: *mut RustCallStatus) {
    fallible(st, p, |o| o.send_audio(&lift_bytes(pcm)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_brilliantcore_capture_photo(p: *const BrilliantCore, res: RustBuffer, st: *mut RustCallStatus) {
    fallible(st, p, |o| o.capture_photo(lift(res, |r| r.i32())))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_brilliantcore_start_microphone(p: *const BrilliantCore, khz: i8, st: *mut RustCallStatus) {
    fallible(st, p, |o| o.send(MIC_START, &[khz as u8], 1))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_brilliantcore_stop_microphone(p: *const BrilliantCore, st: *mut RustCallStatus) {
    fallible(st, p, |o| o.send(MIC_STOP, &[], 0))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_brilliantcore_show_display(p: *const BrilliantCore, root: RustBuffer, focus: RustBuffer, st: *mut RustCallStatus) -> RustBuffer {
    fallible(st, p, |o| {
        let (root, focus) = (lift(root, Node::read), lift(focus, |r| r.opt(|r| r.str())));
        o.show(&root, focus.as_deref()).map(RustBuffer::from_vec)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_brilliantcore_clear_display(p: *const BrilliantCore, st: *mut RustCallStatus) {
    fallible(st, p, |o| o.send(DISPLAY, &[], 0))
}
