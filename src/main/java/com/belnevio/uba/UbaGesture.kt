/*
 * Collects summary statistics for one touch gesture, fed in a fixed order: startGesture once,
 * addMotionEvent for each intermediate point, then endGesture. Each call counts one event and
 * folds its pressure, finger size and position into running minima, maxima and sums. Each point
 * after the first also adds the straight-line step from the previous point, held in lastX and
 * lastY, to the path length. Averages, the bounding box and the start-to-end displacement are set
 * only in endGesture, so the JSON written by serializeToJsonWriter is complete only after that
 * call.
 */
package com.belnevio.uba

import android.util.JsonWriter

class UbaGesture : SerializeToJson {

    companion object {
        /**
         * Lower limit on the path length that shouldTrack accepts, in the same units as the
         * coordinates.
         */
        private const val minTrackDistance = 4f
    }

    private var startTime: Long = 0
    private var endTime: Long = 0
    private var minPressure = 0f
    private var maxPressure = 0f
    private var averagePressure = 0f
    private var sumPressure = 0f
    private var minFingerSize = 0f
    private var maxFingerSize = 0f
    private var averageFingerSize = 0f
    private var sumFingerSize = 0f
    /**
     * MAX_VALUE and -1 mean no step has been measured yet, so the first measured step replaces
     * both.
     */
    private var minSegment = java.lang.Float.MAX_VALUE
    private var maxSegment = -1f
    private var averageDistance = 0f
    private var pathLength = 0f
    private var startX = 0f
    private var endX = 0f
    private var minX = 0f
    private var maxX = 0f
    private var startY = 0f
    private var endY = 0f
    private var minY = 0f
    private var maxY = 0f
    /**
     * Holds minX, minY, maxX and maxY in that order, but is filled only in endGesture and stays
     * all zero until then.
     */
    private val bounds = FloatArray(4)
    private var displacement = 0f

    /**
     * Previous point, used to measure each step to the next point.
     */
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Number of start, move and end calls so far, and the divisor for all averages.
     */
    private var eventCount: Long = 0

    fun getStartTime(): Long {
        return startTime
    }

    /**
     * sumPressure, sumFingerSize and eventCount are added to here, not reset, so the gesture state
     * holds one gesture only.
     */
    fun startGesture(x: Float, y: Float, pressure: Float, fingerSize: Float, timestamp: Long) {
        eventCount++

        this.startTime = timestamp
        minPressure = pressure
        maxPressure = pressure
        averagePressure = pressure
        sumPressure += pressure
        minFingerSize = fingerSize
        maxFingerSize = fingerSize
        averageFingerSize = fingerSize
        sumFingerSize += fingerSize
        startX = x
        startY = y
        minSegment = java.lang.Float.MAX_VALUE
        maxSegment = -1f

        minX = x
        minY = y
        maxX = x
        maxY = y

        lastX = x
        lastY = y
    }

    /**
     * Averages are left unchanged here and are computed in endGesture from the running sums.
     */
    fun addMotionEvent(x: Float, y: Float, pressure: Float, fingerSize: Float) {
        eventCount++

        minPressure = Math.min(minPressure, pressure)
        maxPressure = Math.max(maxPressure, pressure)
        sumPressure += pressure
        minFingerSize = Math.min(minFingerSize, fingerSize)
        maxFingerSize = Math.max(maxFingerSize, fingerSize)
        sumFingerSize += fingerSize

        val dx = Math.abs(x - lastX)
        val dy = Math.abs(y - lastY)
        // Euclidean step length: moving from (0,0) to (3,4) gives 5.
        val distance = Math.sqrt(Math.pow(dx.toDouble(), 2.0) + Math.pow(dy.toDouble(), 2.0)).toFloat()
        pathLength += distance
        minSegment = Math.min(minSegment, distance.toDouble()).toFloat()
        maxSegment = Math.max(maxSegment, distance.toDouble()).toFloat()

        minX = Math.min(minX, x)
        minY = Math.min(minY, y)
        maxX = Math.max(maxX, x)
        maxY = Math.max(maxY, y)

        lastX = x
        lastY = y
    }

    /**
     * The end point counts as one more event and one more step before the averages are taken.
     */
    fun endGesture(x: Float, y: Float, pressure: Float, fingerSize: Float, timestamp: Long) {
        eventCount++

        this.endTime = timestamp

        minPressure = Math.min(minPressure, pressure)
        maxPressure = Math.max(maxPressure, pressure)
        sumPressure += pressure
        // Pressures of 0.2, 0.4 and 0.6 over 3 events give 1.2 / 3 = 0.4.
        averagePressure = sumPressure / eventCount
        minFingerSize = Math.min(minFingerSize, fingerSize)
        maxFingerSize = Math.max(maxFingerSize, fingerSize)
        sumFingerSize += fingerSize
        averageFingerSize = sumFingerSize / eventCount

        val dx = Math.abs(x - lastX)
        val dy = Math.abs(y - lastY)
        val distance = Math.sqrt(Math.pow(dx.toDouble(), 2.0) + Math.pow(dy.toDouble(), 2.0)).toFloat()
        pathLength += distance
        minSegment = Math.min(minSegment, distance.toDouble()).toFloat()
        maxSegment = Math.max(maxSegment, distance.toDouble()).toFloat()

        // The divisor is the event count, not the step count. For (0,0), (3,4), (6,8), path length
        // 10 over 3 events gives about 3.33.
        averageDistance = pathLength / eventCount

        endX = x
        endY = y

        // Straight-line distance from the start to the end point, so it is never more than
        // pathLength. It is 10 in the example above.
        displacement = Math.sqrt(
            Math.pow(Math.abs(startX - endX).toDouble(), 2.0) + Math.pow(
                Math.abs(startY - endY).toDouble(),
                2.0
            )
        ).toFloat()

        minX = Math.min(minX, x)
        minY = Math.min(minY, y)
        maxX = Math.max(maxX, x)
        maxY = Math.max(maxY, y)

        bounds[0] = minX
        bounds[1] = minY
        bounds[2] = maxX
        bounds[3] = maxY
    }

    /**
     * Writes one flat object with short keys. The pressure, size and distance fields are widened
     * to double.
     */
    override fun serializeToJsonWriter(writer: JsonWriter) {
        writer.beginObject()

        writer.name("st").value(startTime)
        writer.name("et").value(endTime)
        writer.name("sx").value(startX.toDouble())
        writer.name("sy").value(startY.toDouble())
        writer.name("ex").value(endX.toDouble())
        writer.name("ey").value(endY.toDouble())

        // Bounding box values are written as boxed floats
        writer.name("bb")
        writer.beginArray()
        writer.value(bounds[0] as Number)
        writer.value(bounds[1] as Number)
        writer.value(bounds[2] as Number)
        writer.value(bounds[3] as Number)
        writer.endArray()

        writer.name("mnp").value(minPressure.toDouble())
        writer.name("mxp").value(maxPressure.toDouble())
        writer.name("ap").value(averagePressure.toDouble())

        writer.name("mnf").value(minFingerSize.toDouble())
        writer.name("mxf").value(maxFingerSize.toDouble())
        writer.name("af").value(averageFingerSize.toDouble())

        writer.name("mn").value(minSegment.toDouble())
        writer.name("mx").value(maxSegment.toDouble())
        writer.name("a").value(averageDistance.toDouble())
        writer.name("fd").value(pathLength.toDouble())
        writer.name("sd").value(displacement.toDouble())

        writer.name("c").value(eventCount)

        writer.endObject()
    }

    /**
     * The threshold is whichever is larger, limit or 4: a limit of 2 needs a path of 4, and a
     * limit of 10 needs a path of 10.
     */
    fun shouldTrack(limit: Float): Boolean {
        return pathLength >= Math.max(limit, minTrackDistance)
    }

    /**
     * Stores each time as its absolute distance from baseTimestamp. For example, a start of 1500
     * with a base of 1000 becomes 500, and so does a start of 500.
     */
    fun updateTimeWithOffset(baseTimestamp: Long) {
        startTime = Math.abs(startTime - baseTimestamp.toLong())
        endTime = Math.abs(endTime - baseTimestamp.toLong())
    }
}
