/*
 * Keeps notes and people in insertion-ordered maps keyed by id. Upserts replace any entry with the
 * same id, and list calls return copied lists in first-insert order.
 */
package com.milezo.app.core

class InMemoryMeuMemoryStore : MeuMemoryStore {
    private val notes = LinkedHashMap<String, VaultNoteRecord>()
    private val people = LinkedHashMap<String, PersonContextRecord>()

    override fun listNotes(): List<VaultNoteRecord> = notes.values.toList()

    override fun upsertNote(note: VaultNoteRecord) {
        notes[note.id] = note
    }

    /**
     * Either the "Daily <date>" title or the "daily_<date>" id matches, but only on DAILY notes;
     * the earliest inserted match wins.
     */
    override fun findDailyNote(dailyDate: String): VaultNoteRecord? {
        val dailyTitle = "Daily $dailyDate"
        return notes.values.firstOrNull { note ->
            note.kind == NoteKind.DAILY && (note.title == dailyTitle || note.id == "daily_$dailyDate")
        }
    }

    override fun listPeople(): List<PersonContextRecord> = people.values.toList()

    override fun upsertPerson(person: PersonContextRecord) {
        people[person.id] = person
    }
}
