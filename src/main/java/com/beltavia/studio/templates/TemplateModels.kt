/*
 * Parses a template timeline from JSON that is either a bare array of slots or an object with
 * "slots" and "beats". Blank input and any parse failure both give a default TemplateTimeline.
 */
package com.beltavia.studio.templates

import org.json.JSONArray
import org.json.JSONObject

fun parseTemplateTimeline(raw: String?): TemplateTimeline {
    if (raw.isNullOrBlank()) return TemplateTimeline()
    return try {
        val trimmed = raw.trim()
        // Only the bare array form yields slots alone; beats keep their default.
        if (trimmed.startsWith("[")) {
            return TemplateTimeline(parseSlots(JSONArray(trimmed)))
        }
        val obj = JSONObject(trimmed)
        val slots = obj.optJSONArray("slots")?.let(::parseSlots).orEmpty()
        val beatsArray = obj.optJSONArray("beats")
        val beats = buildList {
            if (beatsArray != null) {
                for (i in 0 until beatsArray.length()) {
                    // Non-numeric entries become 0 and negative ones are raised to 0, so [-1.5,
                    // "x", 2] gives 0, 0, 2.
                    add(beatsArray.optDouble(i, 0.0).toFloat().coerceAtLeast(0f))
                }
            }
        }.sorted()
        TemplateTimeline(slots = slots, beats = beats)
    } catch (_: Exception) {
        TemplateTimeline()
    }
}

private fun parseSlots(arr: JSONArray): List<TemplateSlot> {
    return buildList {
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped without an error.
            val s = arr.optJSONObject(i) ?: continue
            add(
                TemplateSlot(
                    type = s.optString("type", "photo_video"),
                    start = s.optDouble("start", 0.0).toFloat().coerceAtLeast(0f),
                    duration = s.optDouble("duration", 1.0).toFloat().coerceAtLeast(0.1f),
                    effectIn = s.optString("effect_in", s.optString("effectIn", "none")),
                    effect = s.optString("effect", "none"),
                    effectOut = s.optString("effect_out", s.optString("effectOut", "none")),
                    transition = s.optString("transition", "cut"),
                    beat = if (s.has("beat")) s.optDouble("beat", Double.NaN).toFloat().takeIf { !it.isNaN() } else null,
                )
            )
        }
    }
}
