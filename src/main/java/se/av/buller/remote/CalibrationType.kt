/*
 * Names two calibration kinds, preliminary and final; name() returns them lowercase.
 */
package se.av.buller.remote

enum class CalibrationType {
    preliminary,
    final
}
