/*
 * Orders RecordsDTO values by ascending start; both arguments are cast to RecordsDTO.
 */
package br.tv.cdn.nvr.records

class RecordsByStartComparator<T> : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?) =
        compareValues((o1 as RecordsDTO).start, (o2 as RecordsDTO).start)
}
