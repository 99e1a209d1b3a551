/*
 * Holds two accelerometer values, total acceleration and isMoving, both kept as strings.
 */
package com.belnevio.sse.datacollection.snapshots.models

data class AccelerometerModel(
    val totalAcceleration: String,
    val isMoving: String,
)
