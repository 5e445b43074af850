/*
 * Declares UserClient as an interface with no members.
 */
package br.tv.cdn.nvr.user

interface UserClient
