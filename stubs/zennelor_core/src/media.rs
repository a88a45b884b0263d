//! Stand-in for the native core: HostedMediaRegistry, the key → hosted asset map persisted as JSON.
//!
//! Snapshot format: `{"version":1,"entries":{"<key>":{"id":"…","url":"…"}}}`. Restore also takes a
//! bare `{"<key>":{…}}` object; an empty, unreadable or malformed snapshot restores an empty registry.
use crate::ffi::{self, lift, lift_str, lower, lower_str, RustBuffer, RustCallStatus};
use crate::json::{self, J};
use crate::object_exports;
use std::collections::BTreeMap;
use std::sync::Mutex;

#[derive(Clone)]
struct Asset {
    id: String,
    url: String,
}

#[derive(Default)]
pub struct HostedMediaRegistry(Mutex<BTreeMap<String, Asset>>);

impl HostedMediaRegistry {
    fn restore(text: &str) -> Self {
        let mut m = BTreeMap::new();
        if let Some(v) = json::parse(text) {
            let entries = v.get("entries").unwrap_or(&v);
            if let J::Obj(pairs) = entries {
                for (k, e) in pairs {
                    if let (Some(id), Some(url)) = (e.str("id"), e.str("url")) {
                        m.insert(k.clone(), Asset { id: id.into(), url: url.into() });
                    }
                }
            }
        }
        HostedMediaRegistry(Mutex::new(m))
    }

    fn snapshot(&self) -> String {
        let m = self.0.lock().unwrap();
        let entries = m.iter().map(|(k, a)| (k.clone(), J::obj(vec![("id", J::s(&a.id)), ("url", J::s(&a.url))]))).collect();
        J::obj(vec![("version", J::Num(1.0)), ("entries", J::Obj(entries))]).to_string()
    }
}

fn opt_asset(a: Option<Asset>) -> RustBuffer {
    lower(|w| {
        w.opt(a, |w, a| {
            w.str(&a.id).str(&a.url);
        });
    })
}

object_exports!(HostedMediaRegistry, uniffi_zennelor_core_fn_clone_hostedmediaregistry, uniffi_zennelor_core_fn_free_hostedmediaregistry);

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_constructor_hostedmediaregistry_new(st: *mut RustCallStatus) -> *const HostedMediaRegistry {
    ffi::construct(st, HostedMediaRegistry::default)
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_constructor_hostedmediaregistry_restore(j: RustBuffer, st: *mut RustCallStatus) -> *const HostedMediaRegistry {
    ffi::construct(st, || HostedMediaRegistry::restore(&lift_str(j)))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_hostedmediaregistry_lookup(p: *const HostedMediaRegistry, key: RustBuffer, st: *mut RustCallStatus) -> RustBuffer {
    ffi::method(st, p, |o| opt_asset(o.0.lock().unwrap().get(&lift_str(key)).cloned()))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_hostedmediaregistry_forget(p: *const HostedMediaRegistry, key: RustBuffer, st: *mut RustCallStatus) -> RustBuffer {
    ffi::method(st, p, |o| opt_asset(o.0.lock().unwrap().remove(&lift_str(key))))
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_hostedmediaregistry_record(
    p: *const HostedMediaRegistry,
    key: RustBuffer,
    hosted: RustBuffer,
    st: *mut RustCallStatus,
) {
    ffi::method(st, p, |o| {
        let key = lift_str(key);
        let a = lift(hosted, |r| Asset { id: r.str(), url: r.str() });
        o.0.lock().unwrap().insert(key, a);
    })
}

#[no_mangle]
pub extern "C" fn uniffi_zennelor_core_fn_method_hostedmediaregistry_snapshot_json(p: *const HostedMediaRegistry, st: *mut RustCallStatus) -> RustBuffer {
    ffi::method(st, p, |o| lower_str(&o.snapshot()))
}

#[cfg(test)]
mod tests {
    use super::*;

    #[test]
    fn snapshot_round_trips() {
        let r = HostedMediaRegistry::restore("");
        r.0.lock().unwrap().insert("k\"1".into(), Asset { id: "a1".into(), url: "https://h/x?a=1&b=\u{e9}".into() });
        let s = r.snapshot();
        let back = HostedMediaRegistry::restore(&s);
        assert_eq!(back.snapshot(), s);
        assert_eq!(back.0.lock().unwrap()["k\"1"].url, "https://h/x?a=1&b=\u{e9}");
    }
}
