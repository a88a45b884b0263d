//! Stand-in for the native core `zennelor_core`: the exports the Kotlin bindings call.
