/*
 * Declares an empty class with no members or behavior.
 */
package br.tv.cdn.nvr.device

class LocationRange
