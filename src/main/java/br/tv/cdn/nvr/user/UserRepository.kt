/*
 * Empty interface implemented by UserNetworkRepository; it requires no members.
 */
package br.tv.cdn.nvr.user

interface UserRepository
