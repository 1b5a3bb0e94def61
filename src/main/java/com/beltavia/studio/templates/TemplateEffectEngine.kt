/*
 * Builds per-slot Media3 video effects for template clips from a slot's entry, middle and exit
 * effect names and its transition. Each result is a MatrixTransformation lambda that is called per
 * frame with a presentation time in microseconds and returns a new Matrix. animatedEffect maps
 * that time to a clamped slot time and picks an animation by name. The beat-driven names add the
 * slot start and look up the beat list through nearestBeatPulse. progress and smoothStep supply
 * the shared 0-to-1 timing and easing.
 */
package com.beltavia.studio.templates

import android.graphics.Matrix
import androidx.media3.common.Effect
import androidx.media3.effect.MatrixTransformation
import androidx.media3.transformer.Effects
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

object TemplateEffectEngine {
    /**
     * Names are trimmed and lowercased first, so "Pop_In " matches "pop_in"; "none" or blank skips
     * that phase. The entry phase starts at 0 s and the middle phase at 0.18 s.
     */
    fun effectsForSlot(slot: TemplateSlot, beats: List<Float>): Effects {
        val videoEffects = mutableListOf<Effect>()
        val clipStart = slot.start
        val inName = slot.effectIn.trim().lowercase()
        val midName = slot.effect.trim().lowercase()
        val outName = slot.effectOut.trim().lowercase()

        if (inName != "none" && inName.isNotBlank()) {
            videoEffects += animatedEffect(inName, slot.duration, 0f, clipStart, beats)
        }
        if (midName != "none" && midName.isNotBlank()) {
            videoEffects += animatedEffect(midName, slot.duration, 0.18f, clipStart, beats)
        }
        if (outName != "none" && outName.isNotBlank()) {
            // The exit starts shortly before the end: for 2 s, min(0.22, 0.7) = 0.22 gives 1.78 s;
            // for 0.4 s, min(0.22, 0.14) = 0.14 gives 0.26 s. The floor keeps zero or negative
            // durations at 0.
            val outStart = (slot.duration - min(0.22f, slot.duration * 0.35f)).coerceAtLeast(0f)
            videoEffects += animatedEffect(outName, slot.duration, outStart, clipStart, beats)
        }
        if (slot.transition.trim().lowercase() in setOf("punch", "flash")) {
            videoEffects += punchTransition(slot.duration)
        }
        // The first list holds audio processors, so slots get video effects only.
        return Effects(emptyList(), videoEffects)
    }

    private fun animatedEffect(
        name: String,
        duration: Float,
        activeStart: Float,
        globalStart: Float,
        beats: List<Float>,
    ): MatrixTransformation {
        return MatrixTransformation { presentationTimeUs ->
            val local = presentationTimeUs / 1_000_000f
            // The 0.05 s floor keeps the divisions below off zero and negative lengths.
            val safeDuration = duration.coerceAtLeast(0.05f)
            // Timestamps past the slot length are treated as absolute and shifted by the slot start.
            val absoluteHint = globalStart > 0.0f && local > safeDuration + 0.001f
            // Example: start 3 s, duration 2 s, frame at 4.5 s is past 2.001, so slotTime is 1.5.
            // With a start of 0 the time is only clamped.
            val slotTime = if (absoluteHint) (local - globalStart).coerceIn(0.0f, safeDuration) else local.coerceIn(0.0f, safeDuration)
            val p = (slotTime / safeDuration).coerceIn(0f, 1f)
            val matrix = Matrix()
            when (name) {
                "pop_in", "pop" -> {
                    // Scale grows from 0.86 to 1.0 within 0.24 s of activeStart, then holds.
                    val t = progress(slotTime, activeStart, activeStart + min(0.24f, safeDuration))
                    val scale = 0.86f + 0.14f * smoothStep(t)
                    matrix.postScale(scale, scale)
                }
                "slide_up" -> {
                    val t = progress(slotTime, activeStart, activeStart + min(0.26f, safeDuration))
                    // Each slide begins 0.10 off and eases to no offset within 0.26 s of
                    // activeStart.
                    matrix.postTranslate(0f, -(1f - smoothStep(t)) * 0.10f)
                }
                "slide_down" -> {
                    val t = progress(slotTime, activeStart, activeStart + min(0.26f, safeDuration))
                    matrix.postTranslate(0f, (1f - smoothStep(t)) * 0.10f)
                }
                "slide_left" -> {
                    val t = progress(slotTime, activeStart, activeStart + min(0.26f, safeDuration))
                    matrix.postTranslate(-(1f - smoothStep(t)) * 0.10f, 0f)
                }
                "slide_right" -> {
                    val t = progress(slotTime, activeStart, activeStart + min(0.26f, safeDuration))
                    matrix.postTranslate((1f - smoothStep(t)) * 0.10f, 0f)
                }
                "zoom_in", "zoom" -> {
                    // The window runs from activeStart to the slot end: with activeStart 0.18 and
                    // duration 1.18, time 0.68 gives t = 0.5 and scale 1.05.
                    val scale = 1.0f + 0.10f * smoothStep(progress(slotTime, activeStart, safeDuration))
                    matrix.postScale(scale, scale)
                }
                "slow_zoom" -> {
                    val scale = 1.0f + 0.08f * p.coerceIn(0f, 1f)
                    matrix.postScale(scale, scale)
                }
                "pan_right" -> {
                    // Pans ignore activeStart and use whole-slot progress. Scaling after
                    // translating also scales the shift.
                    matrix.postTranslate(0.045f * smoothStep(p), 0f)
                    matrix.postScale(1.05f, 1.05f)
                }
                "pan_left" -> {
                    matrix.postTranslate(-0.045f * smoothStep(p), 0f)
                    matrix.postScale(1.05f, 1.05f)
                }
                "pan_up" -> {
                    matrix.postTranslate(0f, -0.045f * smoothStep(p))
                    matrix.postScale(1.05f, 1.05f)
                }
                "pan_down" -> {
                    matrix.postTranslate(0f, 0.045f * smoothStep(p))
                    matrix.postScale(1.05f, 1.05f)
                }
                "zoom_out" -> {
                    val scale = 1.10f - 0.10f * smoothStep(progress(slotTime, activeStart, safeDuration))
                    matrix.postScale(scale, scale)
                }
                "rotate_left" -> matrix.postRotate(-8f * smoothStep(progress(slotTime, activeStart, safeDuration)))
                "rotate_right" -> matrix.postRotate(8f * smoothStep(progress(slotTime, activeStart, safeDuration)))
                "shake", "beat_shake" -> {
                    val global = globalStart + slotTime
                    // Plain shake always uses full strength, while beat_shake is still away from
                    // beats.
                    val beatBoost = if (name == "beat_shake") nearestBeatPulse(global, beats) else 1f
                    val amp = 0.035f * beatBoost
                    val phase = slotTime * 26f * PI.toFloat()
                    // The x and y terms run at 13 Hz and 15.5 Hz.
                    matrix.postTranslate(sin(phase) * amp, cos(slotTime * 31f * PI.toFloat()) * amp)
                    matrix.postRotate(sin(phase) * 2.2f * beatBoost)
                }
                "wobble" -> matrix.postRotate(sin(slotTime * 5f * PI.toFloat()) * 3f)
                "flash_in", "flash_out", "flash" -> {
                    // flash swings between 0 and 1 at 9 Hz.
                    val flash = (1f + sin(slotTime * 18f * PI.toFloat())) * 0.5f
                    val scale = 1f + 0.025f * flash
                    matrix.postScale(scale, scale)
                    matrix.postRotate(flash * 0.8f)
                }
                "bounce" -> {
                    val t = slotTime * 8f
                    // abs(sin) gives eight 4% bumps per second.
                    val scale = 1f + abs(sin(t * PI.toFloat())) * 0.04f
                    matrix.postScale(scale, scale)
                }
                "beat_zoom", "punch_zoom" -> {
                    // Zoom is 12% on a beat and fades to none 0.16 s away.
                    val beatBoost = nearestBeatPulse(globalStart + slotTime, beats)
                    val scale = 1f + 0.12f * beatBoost
                    matrix.postScale(scale, scale)
                }
            }
            // Unknown names match no branch and yield the identity matrix.
            matrix
        }
    }

    private fun punchTransition(duration: Float): MatrixTransformation {
        // A 1 s slot gives min(0.16, 0.18) = 0.16 s; a 0.1 s slot gives 0.018, floored to 0.04 s.
        val length = min(0.16f, duration * 0.18f).coerceAtLeast(0.04f)
        return MatrixTransformation { presentationTimeUs ->
            val local = presentationTimeUs / 1_000_000f
            val p = (local / length).coerceIn(0f, 1f)
            // Intensity rises to 1 at mid-length and falls back to 0, leaving the identity once p
            // reaches 1.
            val intensity = if (p <= 0.5f) p * 2f else (1f - p) * 2f
            val matrix = Matrix()
            val scale = 1f + 0.07f * intensity
            matrix.postScale(scale, scale)
            matrix.postRotate(sin(p * PI.toFloat() * 2f) * 1.8f * intensity)
            matrix
        }
    }

    private fun nearestBeatPulse(time: Float, beats: List<Float>): Float {
        // Linear falloff: a beat at 2.0 s and a time of 2.04 s give 1 - 0.04/0.16 = 0.75.
        if (beats.isEmpty()) return 0f
        var nearest = Float.MAX_VALUE
        for (beat in beats) {
            val distance = abs(time - beat)
            if (distance < nearest) nearest = distance
        }
        if (nearest > 0.16f) return 0f
        return 1f - (nearest / 0.16f)
    }

    private fun progress(value: Float, start: Float, end: Float): Float {
        // A zero or reversed window acts as a step at start.
        if (end <= start) return if (value >= start) 1f else 0f
        return ((value - start) / (end - start)).coerceIn(0f, 1f)
    }

    private fun smoothStep(value: Float): Float {
        // Cubic 3v² - 2v³ maps 0, 0.5 and 1 to themselves with flat ends; the inputs used here are
        // already clamped to 0..1.
        return value * value * (3f - 2f * value)
    }
}
