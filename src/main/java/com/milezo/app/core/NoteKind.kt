/*
 * Note kinds, each paired with the lowercase wireName that MeuCoreBridge sends in note requests.
 */
package com.milezo.app.core

enum class NoteKind(val wireName: String) {
    QUICK("quick"),
    DAILY("daily"),
    MEETING("meeting"),
    PERSON("person"),
    EVENT("event"),
    VOICE("voice"),
    SCAN("scan"),
    CLIP("clip"),
    CHECKLIST("checklist"),
    IDEA("idea"),
}
