/*
 * Mutable holder for a device's calibration value (default 10), calibrated flag and description.
 */
package se.av.buller

data class CalibratedDevice(var calibrationValue: Float = 10f,
                            var isCalibrated: Boolean = false,
                            var deviceDescriptions: String? = null)
