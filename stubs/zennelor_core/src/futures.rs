//! Stand-in for the native core: futures behind async methods, completed from worker threads.
use crate::ffi::{RustBuffer, RustCallStatus};
use std::collections::HashMap;
use std::sync::atomic::{AtomicU64, Ordering};
use std::sync::{Arc, Mutex, OnceLock};

type ContFn = extern "C" fn(u64, i8);

#[derive(Default)]
struct State {
    result: Option<Vec<u8>>,
    cont: Option<(ContFn, u64)>,
}

#[derive(Default)]
struct Fut(Mutex<State>);

fn table() -> &'static Mutex<HashMap<u64, Arc<Fut>>> {
    static T: OnceLock<Mutex<HashMap<u64, Arc<Fut>>>> = OnceLock::new();
    T.get_or_init(Default::default)
}

fn find(h: u64) -> Option<Arc<Fut>> {
    table().lock().unwrap().get(&h).cloned()
}

/// The completing side of a future. Dropped unresolved, it resolves with its fallback value.
pub struct Promise {
    fut: Arc<Fut>,
    fallback: Option<Vec<u8>>,
}

impl Promise {
    /// Resolves with a serialised result (empty for void futures).
    pub fn resolve(mut self, v: Vec<u8>) {
        self.fallback = None;
        settle(&self.fut, v);
    }
}

impl Drop for Promise {
    fn drop(&mut self) {
        if let Some(v) = self.fallback.take() {
            settle(&self.fut, v);
        }
    }
}

fn settle(f: &Fut, v: Vec<u8>) {
    let cont = {
        let mut s = f.0.lock().unwrap();
        if s.result.is_some() {
            return;
        }
        s.result = Some(v);
        s.cont.take()
    };
    if let Some((cb, data)) = cont {
        cb(data, 0);
    }
}

/// A new future handle and its promise; `fallback` is the result if the promise is dropped unresolved.
pub fn new_future(fallback: Vec<u8>) -> (u64, Promise) {
    static NEXT: AtomicU64 = AtomicU64::new(1);
    let h = NEXT.fetch_add(1, Ordering::Relaxed);
    let fut = Arc::new(Fut::default());
    table().lock().unwrap().insert(h, fut.clone());
    (h, Promise { fut, fallback: Some(fallback) })
}

/// A future that is already resolved.
pub fn ready(v: Vec<u8>) -> u64 {
    let (h, p) = new_future(Vec::new());
    p.resolve(v);
    h
}

fn poll(h: u64, cb: ContFn, data: u64) {
    let ready = match find(h) {
        None => true,
        Some(f) => {
            let mut s = f.0.lock().unwrap();
            if s.result.is_some() {
                true
            } else {
                s.cont = Some((cb, data));
                false
            }
        }
    };
    if ready {
        cb(data, 0);
    }
}

fn cancel(h: u64) {
    if let Some(f) = find(h) {
        settle(&f, Vec::new());
    }
}

fn complete(h: u64, st: *mut RustCallStatus) -> RustBuffer {
    let r = find(h).and_then(|f| f.0.lock().unwrap().result.take());
    match r {
        Some(v) => RustBuffer::from_vec(v),
        None => {
            if !st.is_null() {
                unsafe {
                    (*st).code = 2;
                    (*st).error_buf = crate::ffi::lower_str("future not ready or already completed");
                }
            }
            RustBuffer::default()
        }
    }
}

fn free(h: u64) {
    table().lock().unwrap().remove(&h);
}

#[no_mangle]
pub extern "C" fn ffi_zennelor_core_rust_future_poll_rust_buffer(h: u64, cb: ContFn, data: u64) {
    poll(h, cb, data)
}
#[no_mangle]
pub extern "C" fn ffi_zennelor_core_rust_future_cancel_rust_buffer(h: u64) {
    cancel(h)
}
#[no_mangle]
pub extern "C" fn ffi_zennelor_core_rust_future_free_rust_buffer(h: u64) {
    free(h)
}
#[no_mangle]
pub extern "C" fn ffi_zennelor_core_rust_future_complete_rust_buffer(h: u64, st: *mut RustCallStatus) -> RustBuffer {
    complete(h, st)
}
#[no_mangle]
pub extern "C" fn ffi_zennelor_core_rust_future_poll_void(h: u64, cb: ContFn, data: u64) {
    poll(h, cb, data)
}
#[no_mangle]
pub extern "C" fn ffi_zennelor_core_rust_future_cancel_void(h: u64) {
    cancel(h)
}
#[no_mangle]
pub extern "C" fn ffi_zennelor_core_rust_future_free_void(h: u64) {
    free(h)
}
#[no_mangle]
pub extern "C" fn ffi_zennelor_core_rust_future_complete_void(h: u64, st: *mut RustCallStatus) {
    drop(complete(h, st).into_vec())
}

/// Runs an async method of the object behind `p` on a worker thread; the future resolves with its
/// result (or `fallback` if it panics).
pub fn spawn<T: Send + Sync + 'static>(p: *const T, fallback: Vec<u8>, f: impl FnOnce(Arc<T>) -> Vec<u8> + Send + 'static) -> u64 {
    let o = unsafe { crate::ffi::obj_take(p) };
    let (h, promise) = new_future(fallback);
    std::thread::spawn(move || {
        if let Ok(v) = crate::ffi::catch(|| f(o)) {
            promise.resolve(v);
        }
    });
    h
}
