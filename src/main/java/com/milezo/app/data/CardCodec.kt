/*
 * Converts a CardEntity to a compact link and back: fields become key=value pairs joined by '|',
 * are UTF-8 encoded, and are written in a 45-character alphabet after a fixed prefix. Decoding
 * reverses these steps, also accepts a plain vCard, and gives the result a fresh random id. The
 * share text puts the same link after readable lines, and a separate helper builds a pairing link
 * from fresh random values.
 */
package com.milezo.app.data

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID

object CardCodec {
  private const val BASE45_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ \$%*+-./:"
  private const val MEU_CARD_URI_PREFIX = "meu-card://1/"
  /**
   * Maps each character code to its alphabet position; codes outside the alphabet stay -1, which
   * decoding treats as invalid.
   */
  private val BASE45_INDEX = IntArray(128) { -1 }.also { index ->
    BASE45_ALPHABET.forEachIndexed { idx, ch -> index[ch.code] = idx }
  }

  /**
   * Each byte pair becomes a 16-bit value written as three digits, least significant first, and a
   * lone final byte becomes two digits. For example, 0x41 0x42 is 16706, which gives c=8, b=11 and
   * a=11, so "BB8".
   */
  fun encodeBase45(input: ByteArray): String {
    val sb = StringBuilder((input.size * 3) / 2 + 2)
    var i = 0
    while (i < input.size) {
      if (i + 1 < input.size) {
        val twoBytes = ((input[i].toInt() and 0xFF) shl 8) or (input[i + 1].toInt() and 0xFF)
        val c = twoBytes / (45 * 45)
        val rem = twoBytes % (45 * 45)
        val b = rem / 45
        val a = rem % 45
        sb.append(BASE45_ALPHABET[a]).append(BASE45_ALPHABET[b]).append(BASE45_ALPHABET[c])
        i += 2
      } else {
        val oneByte = input[i].toInt() and 0xFF
        val b = oneByte / 45
        val a = oneByte % 45
        sb.append(BASE45_ALPHABET[a]).append(BASE45_ALPHABET[b])
        i += 1
      }
    }
    return sb.toString()
  }

  /**
   * Turns three characters back into two bytes and a final pair into one byte. A single leftover
   * character, an unknown character, or a value too large for its bytes returns null.
   */
  fun decodeBase45(encoded: String): ByteArray? {
    if (encoded.isEmpty()) return ByteArray(0)
    val out = ByteArrayOutputStream()
    var i = 0
    while (i < encoded.length) {
      val remain = encoded.length - i
      if (remain < 2) return null
      val v1 = charVal(encoded[i])
      val v2 = charVal(encoded[i + 1])
      if (v1 < 0 || v2 < 0) return null
      if (remain >= 3) {
        val v3 = charVal(encoded[i + 2])
        if (v3 < 0) return null
        val value = v1 + (v2 * 45) + (v3 * 45 * 45)
        if (value > 0xFFFF) return null
        out.write((value ushr 8) and 0xFF)
        out.write(value and 0xFF)
        i += 3
      } else {
        val value = v1 + (v2 * 45)
        if (value > 0xFF) return null
        out.write(value and 0xFF)
        i += 2
      }
    }
    return out.toByteArray()
  }

  /**
   * Codes of 128 or higher fall outside the table and count as invalid.
   */
  private fun charVal(ch: Char): Int = if (ch.code in BASE45_INDEX.indices) BASE45_INDEX[ch.code] else -1

  /**
   * Removes the '|' separator and newlines so a value cannot split into extra fields when decoded,
   * then caps its length.
   */
  private fun String.cleanForCardUri(limit: Int): String = replace('|', ' ').replace('\n', ' ').trim().take(limit)

  fun encodeCardUri(card: CardEntity): String {
    var payload = listOf(
      "n=${card.fullName.cleanForCardUri(40)}",
      "r=${card.role.cleanForCardUri(36)}",
      "c=${card.company.cleanForCardUri(32)}",
      "h=${card.handle.cleanForCardUri(24)}",
      "e=${card.email.cleanForCardUri(40)}",
      "l=${card.lookingFor.cleanForCardUri(44)}",
      "o=${card.offering.cleanForCardUri(44)}",
      "p=${card.persona.cleanForCardUri(12)}",
    ).joinToString("|")

    // Trim the payload 16 chars at a time until the URI fits in 400 bytes (or the payload gets too short).
    var encoded = "$MEU_CARD_URI_PREFIX${encodeBase45(payload.toByteArray(Charsets.UTF_8))}"
    // Cutting from the end drops the later fields first, possibly partway through one. Once the
    // payload is 24 characters or fewer, the URI is returned even if it is still over 400 bytes.
    while (encoded.toByteArray(Charsets.UTF_8).size > 400 && payload.length > 24) {
      payload = payload.dropLast(16)
      encoded = "$MEU_CARD_URI_PREFIX${encodeBase45(payload.toByteArray(Charsets.UTF_8))}"
    }
    return encoded
  }

  fun decodeCardUri(uri: String): CardEntity? {
    val raw = uri.trim()
    if (raw.startsWith(MEU_CARD_URI_PREFIX)) {
      val decoded = decodeBase45(raw.removePrefix(MEU_CARD_URI_PREFIX)) ?: return null
      val text = decoded.toString(Charsets.UTF_8)
      // Splitting at the first '=' lets values contain '='. Entries without a key are dropped, and
      // a repeated key keeps its last value.
      val parts = text.split('|').mapNotNull {
        val idx = it.indexOf('=')
        if (idx <= 0) null else it.substring(0, idx) to it.substring(idx + 1)
      }.toMap()

      val fullName = parts["n"]?.trim().orEmpty()
      if (fullName.isEmpty()) return null
      return CardEntity(
        id = "imported_${UUID.randomUUID().toString().take(8)}",
        persona = parts["p"]?.ifBlank { "Event" } ?: "Event",
        fullName = fullName,
        role = parts["r"].orEmpty(),
        company = parts["c"].orEmpty(),
        handle = parts["h"].orEmpty(),
        email = parts["e"].orEmpty(),
        lookingFor = parts["l"].orEmpty(),
        offering = parts["o"].orEmpty(),
      )
    }

    // Each field reads the first line starting with its name, ignoring case, and takes the text
    // after the first colon, so parameters such as EMAIL;TYPE=work are skipped.
    if (raw.startsWith("BEGIN:VCARD", ignoreCase = true)) {
      val lines = raw.lines()
      fun field(name: String): String {
        val line = lines.firstOrNull { it.uppercase(Locale.ROOT).startsWith(name) } ?: return ""
        return line.substringAfter(':').trim()
      }
      val fullName = field("FN")
      if (fullName.isEmpty()) return null
      return CardEntity(
        id = "vcard_${UUID.randomUUID().toString().take(8)}",
        persona = "Event",
        fullName = fullName,
        role = field("TITLE"),
        company = field("ORG"),
        handle = "",
        email = field("EMAIL"),
        lookingFor = "",
        offering = "",
      )
    }

    return null
  }

  fun toShareableText(card: CardEntity): String {
    return buildString {
      appendLine(card.fullName)
      val details = listOf(card.role, card.company).filter { it.isNotBlank() }.joinToString(" · ")
      if (details.isNotBlank()) appendLine(details)
      // One leading '@' is stripped before one is added, so exactly one shows.
      if (card.handle.isNotBlank()) appendLine("MEU: @${card.handle.removePrefix("@")}")
      if (card.email.isNotBlank()) appendLine("Email: ${card.email}")
      if (card.lookingFor.isNotBlank()) appendLine("Looking for: ${card.lookingFor}")
      if (card.offering.isNotBlank()) appendLine("Offering: ${card.offering}")
      appendLine()
      append(encodeCardUri(card))
    }
  }

  fun buildLinkedDevicePairingUri(deviceLabel: String = "MEU Android Home Node"): String {
    val random = SecureRandom()
    // Each random byte becomes two hex digits, so rand(6) gives 12 characters and rand(32) gives
    // 64.
    fun rand(count: Int): String = ByteArray(count).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    val sessionId = "link_${rand(6)}"
    val ephemeralPeerKey = rand(32)
    val pairingFingerprint = rand(6).uppercase(Locale.ROOT)
    // The link expires 300 seconds after it is built.
    val expiresAtEpochSeconds = (System.currentTimeMillis() / 1000) + 300
    return "meu-link://pair?v=1&sid=$sessionId&epk=$ephemeralPeerKey&fp=$pairingFingerprint&exp=$expiresAtEpochSeconds&lbl=${deviceLabel.replace(" ", "_")}"
  }
}
