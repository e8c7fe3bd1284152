/*
 * Runs a command that decodes a JSON message naming a vibration style and plays a matching
 * predefined haptic effect. execute checks, in order, that the message decodes, that the style is
 * known, that a Vibrator service exists and that the device has vibration hardware. Each failed
 * check returns a failure with its own error category. Only after all four pass does it vibrate
 * and return an empty success response.
 */
package com.zenvanex.cycomi.features.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class RequestVibrationCommand(context: Context) : ICommand(context) {
    override suspend fun execute(requestMessage: String): CommandResult {
        // The nullable serializer lets a literal JSON null decode to null, so a JSON null and a
        // failed decode are both rejected by the check below.
        val request = Utils.tryOrNull {
            return@tryOrNull Json.decodeFromString(RequestVibrationCommandRequest.serializer().nullable, requestMessage)
        }
        if (request == null) {
            return CommandResult.failure(CycomiError.InvalidParameter, "Failed to decode message data.")
        }

        // The style is checked before the device is queried, so an unknown style is reported as
        // InvalidParameter even on hardware with no vibrator.
        val effect = vibrationEffect(request.style) ?: return CommandResult.failure(
            CycomiError.InvalidParameter,
            "Invalid vibration style: ${request.style}.",
        )
        val vibrator = getVibrator(context) ?: return CommandResult.failure(
            CycomiError.UnSupportedEnvironment,
            "Failed to get Vibrator service.",
        )

        if (!vibrator.hasVibrator()) {
            return CommandResult.failure(
                CycomiError.UnSupportedEnvironment,
                "Device has no vibrator.",
            )
        }

        return try {
            executeVibration(vibrator, effect)
            CommandResult.success(RequestVibrationCommandResponse())
        } catch (e: Throwable) {
            CommandResult.failure(
                CycomiError.InternalError,
                e.message ?: "Vibration execution failed.",
            )
        }
    }

    private fun vibrationEffect(from: String): VibrationEffect? {
        // Matching is exact and case-sensitive: "warning" gives a double click, while "Warning"
        // gives null.
        return when (from) {
            "success" -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
            "warning" -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)
            "error" -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK)
            else -> null
        }
    }

    private suspend fun getVibrator(context: Context): Vibrator? {
        // The service lookup runs on the main dispatcher, and immediate skips the redispatch when
        // the caller is already on the main thread.
        return withContext(Dispatchers.Main.immediate) {
            // From API 31 the default vibrator comes from VibratorManager. Older versions use the
            // deprecated service, and a safe cast of the wrong type yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                manager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        }
    }

    private fun executeVibration(v: Vibrator, effect: VibrationEffect) = v.vibrate(effect)

    private enum class VibrationPattern(val duration: Long, val amplitude: Int) {
        SUCCESS(60L, 120),
        WARNING(80L, 180),
        ERROR(100L, 230),
    }
}
