/*
 * Pairs a message id with its timestamp; equality, hash and text form all use both fields, so two
 * instances match only when both agree.
 */
package com.belnevio.sse.models

data class AntiReplay (val messageId: String, val messageTs: Long){

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AntiReplay) return false

        if (messageId != other.messageId) {
            return false
        }
        if (messageTs != other.messageTs) return false

        return true
    }

    override fun hashCode(): Int {
        var result = messageId.hashCode()
        // The hash is 31 times the id hash plus the timestamp hash, so an id hash of 2 with
        // timestamp 5 gives 67.
        result = 31 * result

        result += messageTs.hashCode()


        return result
    }

    override fun toString(): String {
        val sb = StringBuilder("AntiReplay(")

        sb.append("messageId=$messageId, ")
        sb.append("messageTs=$messageTs")
        sb.append(")")
        return sb.toString()
    }
}
