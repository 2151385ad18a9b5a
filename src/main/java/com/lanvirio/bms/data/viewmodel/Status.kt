/*
 * The three states a Result can carry.
 */
package com.lanvirio.bms.data.viewmodel

enum class Status {
    LOADING,
    SUCCESS,
    ERROR
}
