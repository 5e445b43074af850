/*
 * Jackson type token so that getValidDates reads a List of RecordsDTO.
 */
package br.tv.cdn.nvr.records

import com.fasterxml.jackson.core.type.TypeReference

class RecordsListTypeReference : TypeReference<List<RecordsDTO>>() {}
