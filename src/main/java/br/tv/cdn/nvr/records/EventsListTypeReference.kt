/*
 * Jackson type token so that RecordService.getEvents reads a List of EventsDTO.
 */
package br.tv.cdn.nvr.records

import com.fasterxml.jackson.core.type.TypeReference

class EventsListTypeReference : TypeReference<List<EventsDTO>>()
