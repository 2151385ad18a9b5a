/*
 * Wraps a value or a failure together with a Status. Each factory fills only the fields its state
 * uses and leaves the rest null.
 */
package com.lanvirio.bms.data.viewmodel

class Result<out T> constructor(
    val status: Status,
    val data: T? = null,
    val throwable: Throwable? = null
) {

    companion object {

        fun <T> success(data: T): Result<T> =
            Result(Status.SUCCESS, data)

        fun <T> error(throwable: Throwable, data: T? = null): Result<T> =
            Result(Status.ERROR, data, throwable)

        fun <T> loading(data: T? = null): Result<T> =
            Result(Status.LOADING, data)
    }
}
