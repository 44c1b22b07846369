/*
 * Contract for storing and listing vault notes and person records, including lookup of a daily
 * note by date.
 */
package com.milezo.app.core

interface MeuMemoryStore {
    fun upsertNote(note: VaultNoteRecord)
    fun upsertPerson(person: PersonContextRecord)
    fun listNotes(): List<VaultNoteRecord>
    fun findDailyNote(dailyDate: String): VaultNoteRecord?
    fun listPeople(): List<PersonContextRecord>
}
