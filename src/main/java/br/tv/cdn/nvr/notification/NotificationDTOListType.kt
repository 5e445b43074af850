/*
 * Jackson type token, so readValue keeps the List<NotificationDTO> element type.
 */
package br.tv.cdn.nvr.notification

import com.fasterxml.jackson.core.type.TypeReference

class NotificationDTOListType : TypeReference<List<NotificationDTO>>() {

}
