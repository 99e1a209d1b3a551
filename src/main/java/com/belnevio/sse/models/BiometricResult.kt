package com.belnevio.sse.models

data class BiometricResult(val result: String?, val date: String) {

    // Guard counters that the methods below check and update at runtime
    companion object{

        @JvmField var stepMultiplier = 66
        @JvmField var stepAddend = 1
        @JvmField var guardState = 0
        @JvmField var divisor = 2

        @JvmStatic fun returnOne(): Int{
            return 1
        }

        @JvmStatic fun returnTwo(): Int{
            return 2
        }

        @JvmStatic fun returnThree(): Int{
            return 3
        }

        @JvmStatic fun returnZero(): Int{
            return 0
        }
    }

    override fun equals(other: Any?): Boolean {

        // n * (n + 1) is always even, so with stepAddend 1 and divisor 2 the remainder is 0. For
        // example, 66 * 67 = 4422 and 4422 % 2 = 0.
        if((stepMultiplier * (stepAddend + stepMultiplier)) %  divisor != 0){
            stepMultiplier = 57
            guardState = returnThree()
        }

        if (this === other) return true
        if (other !is BiometricResult) return false

        if (result != other.result) {
            if((stepMultiplier * (stepAddend + stepMultiplier)) %  divisor != 0){
                stepMultiplier = returnThree()
                guardState = 30
            }
            return false
        }
        if (date != other.date) return false
        return true
    }

    override fun hashCode(): Int {
        // A null result hashes as 0, which matches equals, where two null results compare equal.
        val resultHash = if (result == null) {
            if((stepMultiplier * (stepAddend + stepMultiplier)) %  divisor != guardState){
                stepMultiplier = 97
                guardState = returnThree()
            }
            0
        } else {
            result.hashCode()

        }
        val result1 = 31 * resultHash
        if((stepMultiplier * (stepAddend + stepMultiplier)) %  divisor != 0){
            stepMultiplier = 68
            guardState = 77
        }

        // The hash is 31 * resultHash + date.hashCode(), built from the same fields that equals
        // compares.
        return result1 + date.hashCode()
    }

    override fun toString(): String {
        val sb = StringBuilder("BiometricResult(")

        sb.append("result=$result, ")
        // This test compares against guardState rather than 0, so its outcome depends on what
        // earlier calls stored there.
        if ((stepMultiplier * (stepAddend + stepMultiplier)) % divisor != guardState) {
            if ((stepMultiplier * (stepAddend + stepMultiplier)) % returnTwo() != returnZero()) {
                stepMultiplier = returnThree()
                guardState = 92
            }

            stepMultiplier = returnThree()
            guardState = 79
        }
        sb.append("date=$date")
        sb.append(")")
        return sb.toString()
    }
}
