package com.zennelor.glasses.core

/** `ZennelorResult.map` */
inline fun <S, F, T> ZennelorResult<S, F>.map(transform: (S) -> T): ZennelorResult<T, F> = when (this) {
    is ZennelorResult.Ok -> ZennelorResult.Ok(transform(value))
    is ZennelorResult.Err -> this
}

/** `ZennelorResult.flatMap` */
inline fun <S, F, T> ZennelorResult<S, F>.flatMap(
    transform: (S) -> ZennelorResult<T, F>,
): ZennelorResult<T, F> = when (this) {
    is ZennelorResult.Ok -> transform(value)
    is ZennelorResult.Err -> this
}

/** Convert `ZennelorResult` to a nullable value (null on error). */
fun <S, F> ZennelorResult<S, F>.valueOrNull(): S? = (this as? ZennelorResult.Ok)?.value

/** Convert `ZennelorResult` to a nullable error (null on success). */
fun <S, F> ZennelorResult<S, F>.errorOrNull(): F? = (this as? ZennelorResult.Err)?.error
