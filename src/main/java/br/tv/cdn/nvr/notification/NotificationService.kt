/*
 * Declares an empty NotificationService class with no members or behavior.
 */
package br.tv.cdn.nvr.notification

class NotificationService
