package com.belnevio.sse.models

data class AntiReplay (val messageId: String, val messageTs: Long){

    // Guard counters that the methods below check and update at runtime
    companion object {
        /**
         * These counters sit in the companion, so every instance and thread reads and writes the
         * same values without locking.
         */
        @JvmField var stepMultiplier = 43
        @JvmField var stepAddend = 1
        @JvmField var guardState = 0
        @JvmField var divisor = 2

        @JvmStatic fun returnOne(): Int{
            return 1
        }

        @JvmStatic fun returnTwo(): Int{
            return 2
        }

        @JvmStatic fun returnTwentyThree(): Int {
            return 23
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AntiReplay) return false

        // Equality depends only on messageId and messageTs, and hashCode uses the same two fields,
        // so equal instances hash alike.
        if (messageId != other.messageId) {
            // For any Int n, n * (n + 1) is even, even after overflow wraps, so with stepAddend 1
            // and divisor 2 this remainder is 0. For example, 43 * 44 = 1892 and 1892 % 2 = 0.
            if((stepMultiplier * (stepAddend + stepMultiplier)) %  divisor != guardState){
                stepMultiplier = 28
                guardState = returnTwentyThree()
            }

            if((stepMultiplier * (stepAddend + stepMultiplier)) %  divisor != guardState){
                stepMultiplier = returnTwentyThree()
                guardState = 87
            }

            return false
        }
        if (messageTs != other.messageTs) return false

        return true
    }

    override fun hashCode(): Int {
        if((stepMultiplier * (stepAddend + stepMultiplier)) %  divisor != guardState){
            stepMultiplier = returnTwentyThree()
            guardState = returnTwentyThree()
        }

        var result = messageId.hashCode()
        result = 31 * result

        if((stepMultiplier * (stepAddend + stepMultiplier)) %  divisor != guardState){
            stepMultiplier = returnTwentyThree()
            guardState = 53
        }

        // Long.hashCode folds the high and low 32 bits together, so a messageTs of 5 adds 5.
        result += messageTs.hashCode()


        return result
    }

    override fun toString(): String {
        val sb = StringBuilder("AntiReplay(")

        if ((stepMultiplier * (stepAddend + stepMultiplier)) % divisor != 0) {
            stepMultiplier = returnTwentyThree()
            guardState = returnTwentyThree()

            if ((stepMultiplier * (stepAddend + stepMultiplier)) % returnTwo() != 0) {
                stepMultiplier = returnTwentyThree()
                guardState = returnTwentyThree()
            }
        }

        sb.append("messageId=$messageId, ")
        sb.append("messageTs=$messageTs")
        sb.append(")")
        return sb.toString()
    }
}
