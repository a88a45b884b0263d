//! Stand-in for the native core: RustBuffer, call status, wire reader/writer and object pointers.
use std::any::Any;
use std::panic::{catch_unwind, AssertUnwindSafe};
use std::sync::Arc;

#[repr(C)]
#[derive(Debug)]
pub struct RustBuffer {
    pub capacity: u64,
    pub len: u64,
    pub data: *mut u8,
}

impl Default for RustBuffer {
    fn default() -> Self {
        RustBuffer { capacity: 0, len: 0, data: std::ptr::null_mut() }
    }
}

unsafe impl Send for RustBuffer {}

impl RustBuffer {
    pub fn from_vec(v: Vec<u8>) -> Self {
        let mut v = std::mem::ManuallyDrop::new(if v.capacity() == 0 { Vec::with_capacity(1) } else { v });
        RustBuffer { capacity: v.capacity() as u64, len: v.len() as u64, data: v.as_mut_ptr() }
    }

    /// Takes ownership of the buffer's bytes and releases its memory.
    pub fn into_vec(self) -> Vec<u8> {
        if self.data.is_null() {
            return Vec::new();
        }
        let len = self.len.min(self.capacity) as usize;
        unsafe { Vec::from_raw_parts(self.data, len, self.capacity as usize) }
    }
}

#[repr(C)]
pub struct ForeignBytes {
    pub len: i32,
    pub data: *const u8,
}

#[repr(C)]
#[derive(Default)]
pub struct RustCallStatus {
    pub code: i8,
    pub error_buf: RustBuffer,
}

#[no_mangle]
pub extern "C" fn ffi_zennelor_core_rustbuffer_alloc(size: u64, st: *mut RustCallStatus) -> RustBuffer {
    call(st, || Ok(RustBuffer::from_vec(vec![0u8; size as usize])))
}

#[no_mangle]
pub extern "C" fn ffi_zennelor_core_rustbuffer_from_bytes(b: ForeignBytes, st: *mut RustCallStatus) -> RustBuffer {
    call(st, || {
        let s = if b.data.is_null() || b.len <= 0 { &[][..] } else { unsafe { std::slice::from_raw_parts(b.data, b.len as usize) } };
        Ok(RustBuffer::from_vec(s.to_vec()))
    })
}

#[no_mangle]
pub extern "C" fn ffi_zennelor_core_rustbuffer_free(b: RustBuffer, st: *mut RustCallStatus) {
    call(st, || {
        drop(b.into_vec());
        Ok(())
    })
}

#[no_mangle]
pub extern "C" fn ffi_zennelor_core_rustbuffer_reserve(b: RustBuffer, additional: u64, st: *mut RustCallStatus) -> RustBuffer {
    call(st, || {
        let mut v = b.into_vec();
        v.reserve(additional as usize);
        Ok(RustBuffer::from_vec(v))
    })
}

fn panic_text(p: Box<dyn Any + Send>) -> String {
    p.downcast_ref::<&str>().map(|s| s.to_string()).or_else(|| p.downcast_ref::<String>().cloned()).unwrap_or_else(|| "panic".into())
}

/// Runs an exported call: `Err(buf)` reports code 1 with the serialised error, a panic code 2 with its message.
pub fn call<T: Default>(st: *mut RustCallStatus, f: impl FnOnce() -> Result<T, RustBuffer>) -> T {
    let (code, buf, v) = match catch_unwind(AssertUnwindSafe(f)) {
        Ok(Ok(v)) => return v,
        Ok(Err(e)) => (1, e, T::default()),
        Err(p) => (2, lower_str(&panic_text(p)), T::default()),
    };
    if st.is_null() {
        drop(buf.into_vec());
    } else {
        unsafe {
            (*st).code = code;
            (*st).error_buf = buf;
        }
    }
    v
}

/// Runs a call that cannot fail, as `call` without an error path.
pub fn ok<T: Default>(st: *mut RustCallStatus, f: impl FnOnce() -> T) -> T {
    call(st, || Ok(f()))
}

pub fn catch<T>(f: impl FnOnce() -> T) -> Result<T, String> {
    catch_unwind(AssertUnwindSafe(f)).map_err(panic_text)
}

// ---- top-level values (arguments and results that are a whole RustBuffer) ----

/// A String argument is the raw UTF-8 of the buffer; a buffer that starts with its own i32 length is accepted too.
pub fn lift_str(b: RustBuffer) -> String {
    let v = b.into_vec();
    let body = if v.len() >= 4 && i32::from_be_bytes([v[0], v[1], v[2], v[3]]) as i64 == v.len() as i64 - 4 { &v[4..] } else { &v[..] };
    String::from_utf8_lossy(body).into_owned()
}

pub fn lower_str(s: &str) -> RustBuffer {
    RustBuffer::from_vec(s.as_bytes().to_vec())
}

/// A ByteArray argument is an i32 length then the bytes; a raw buffer is accepted too.
pub fn lift_bytes(b: RustBuffer) -> Vec<u8> {
    let mut v = b.into_vec();
    if v.len() >= 4 && i32::from_be_bytes([v[0], v[1], v[2], v[3]]) as i64 == v.len() as i64 - 4 {
        v.drain(..4);
    }
    v
}

pub fn lower_bytes(b: &[u8]) -> RustBuffer {
    let mut w = W::new();
    w.bytes(b);
    w.buf()
}

pub fn lift<T>(b: RustBuffer, f: impl FnOnce(&mut R) -> T) -> T {
    let v = b.into_vec();
    f(&mut R::new(&v))
}

pub fn lower(f: impl FnOnce(&mut W)) -> RustBuffer {
    let mut w = W::new();
    f(&mut w);
    w.buf()
}

pub fn b(v: i8) -> bool {
    v != 0
}

// ---- wire format: big-endian, as the FfiConverter*.kt read and write it ----

pub struct R<'a> {
    b: &'a [u8],
    p: usize,
}

impl<'a> R<'a> {
    pub fn new(b: &'a [u8]) -> Self {
        R { b, p: 0 }
    }
    fn take(&mut self, n: usize) -> &'a [u8] {
        let s = &self.b[self.p..self.p + n];
        self.p += n;
        s
    }
    pub fn u8(&mut self) -> u8 {
        self.take(1)[0]
    }
    pub fn bool(&mut self) -> bool {
        self.u8() != 0
    }
    pub fn u16(&mut self) -> u16 {
        u16::from_be_bytes(self.take(2).try_into().unwrap())
    }
    pub fn i32(&mut self) -> i32 {
        i32::from_be_bytes(self.take(4).try_into().unwrap())
    }
    pub fn u32(&mut self) -> u32 {
        self.i32() as u32
    }
    pub fn i64(&mut self) -> i64 {
        i64::from_be_bytes(self.take(8).try_into().unwrap())
    }
    pub fn f32(&mut self) -> f32 {
        f32::from_bits(self.u32())
    }
    pub fn f64(&mut self) -> f64 {
        f64::from_bits(self.i64() as u64)
    }
    pub fn str(&mut self) -> String {
        let n = self.i32() as usize;
        String::from_utf8_lossy(self.take(n)).into_owned()
    }
    pub fn bytes(&mut self) -> Vec<u8> {
        let n = self.i32() as usize;
        self.take(n).to_vec()
    }
    pub fn opt<T>(&mut self, f: impl FnOnce(&mut Self) -> T) -> Option<T> {
        if self.bool() {
            Some(f(self))
        } else {
            None
        }
    }
    pub fn seq<T>(&mut self, mut f: impl FnMut(&mut Self) -> T) -> Vec<T> {
        let n = self.i32().max(0) as usize;
        (0..n).map(|_| f(self)).collect()
    }
}

#[derive(Default)]
pub struct W(pub Vec<u8>);

impl W {
    pub fn new() -> Self {
        W(Vec::new())
    }
    pub fn buf(self) -> RustBuffer {
        RustBuffer::from_vec(self.0)
    }
    pub fn u8(&mut self, v: u8) -> &mut Self {
        self.0.push(v);
        self
    }
    pub fn bool(&mut self, v: bool) -> &mut Self {
        self.u8(v as u8)
    }
    pub fn u16(&mut self, v: u16) -> &mut Self {
        self.0.extend_from_slice(&v.to_be_bytes());
        self
    }
    pub fn i32(&mut self, v: i32) -> &mut Self {
        self.0.extend_from_slice(&v.to_be_bytes());
        self
    }
    pub fn u32(&mut self, v: u32) -> &mut Self {
        self.i32(v as i32)
    }
    pub fn i64(&mut self, v: i64) -> &mut Self {
        self.0.extend_from_slice(&v.to_be_bytes());
        self
    }
    pub fn f32(&mut self, v: f32) -> &mut Self {
        self.u32(v.to_bits())
    }
    pub fn f64(&mut self, v: f64) -> &mut Self {
        self.i64(v.to_bits() as i64)
    }
    pub fn str(&mut self, s: &str) -> &mut Self {
        self.i32(s.len() as i32);
        self.0.extend_from_slice(s.as_bytes());
        self
    }
    pub fn bytes(&mut self, b: &[u8]) -> &mut Self {
        self.i32(b.len() as i32);
        self.0.extend_from_slice(b);
        self
    }
    pub fn opt<T>(&mut self, v: Option<T>, f: impl FnOnce(&mut Self, T)) -> &mut Self {
        match v {
            None => self.u8(0),
            Some(x) => {
                self.u8(1);
                f(self, x);
                self
            }
        }
    }
    pub fn opt_str(&mut self, v: Option<&str>) -> &mut Self {
        self.opt(v, |w, s| {
            w.str(s);
        })
    }
    pub fn seq<T>(&mut self, v: impl ExactSizeIterator<Item = T>, mut f: impl FnMut(&mut Self, T)) -> &mut Self {
        self.i32(v.len() as i32);
        for x in v {
            f(self, x);
        }
        self
    }
}

// ---- object pointers: Arc raw pointers; clone adds a reference, free and every method call drop one ----

pub fn obj_new<T>(t: T) -> *const T {
    Arc::into_raw(Arc::new(t))
}

/// Takes over the reference the caller passed in (every method receives a fresh clone it consumes).
pub unsafe fn obj_take<T>(p: *const T) -> Arc<T> {
    Arc::from_raw(p)
}

#[macro_export]
macro_rules! object_exports {
    ($t:ty, $clone:ident, $free:ident) => {
        #[no_mangle]
        pub unsafe extern "C" fn $clone(p: *const $t, st: *mut $crate::ffi::RustCallStatus) -> *const $t {
            $crate::ffi::ok(st, || {
                std::sync::Arc::increment_strong_count(p);
                p
            })
        }
        #[no_mangle]
        pub unsafe extern "C" fn $free(p: *const $t, st: *mut $crate::ffi::RustCallStatus) {
            $crate::ffi::ok(st, || drop(std::sync::Arc::from_raw(p)))
        }
    };
}

pub struct Ptr<T>(pub *const T);

impl<T> Default for Ptr<T> {
    fn default() -> Self {
        Ptr(std::ptr::null())
    }
}

/// Runs a constructor and hands the new object to the caller as a raw pointer.
pub fn construct<T>(st: *mut RustCallStatus, f: impl FnOnce() -> T) -> *const T {
    call(st, || Ok(Ptr(obj_new(f())))).0
}

/// Runs a method on the object behind `p`, consuming the reference passed in.
pub fn method<T, U: Default>(st: *mut RustCallStatus, p: *const T, f: impl FnOnce(&Arc<T>) -> U) -> U {
    let o = unsafe { obj_take(p) };
    ok(st, || f(&o))
}

pub fn log(msg: &str) {
    eprintln!("zennelor_core: {msg}");
}
