/*
 * A two-state result flag: a call either succeeded or failed.
 */
package br.tv.cdn.nvr.utils

/** Outcome of a service call carried by Resource. */
enum class Status {
    SUCCESS,
    ERROR
}
