package com.belnevio.sse.models

/**
 * Equality and hashCode compare only the models list; the companion fields are static and never
 * take part.
 */
data class Models(
    val models: List<MLModel>
) {
    companion object {

        @JvmField
        var seedOne = 1
        @JvmField
        var seedCounter = 47
        @JvmField
        var seedModulus = 2
        @JvmField
        var seedCheck = 0

        @JvmStatic
        fun returnSixty() : Int {
            return 60
        }

        @JvmStatic
        fun returnOne() : Int {
            return 1
        }

        @JvmStatic
        fun returnZero() : Int {
            return 0
        }

        @JvmStatic
        fun returnTwo() : Int {
            return 2
        }
    }
}
