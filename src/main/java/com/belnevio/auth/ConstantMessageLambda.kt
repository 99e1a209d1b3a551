package com.belnevio.auth

// Supplies a fixed, captured message to lazily evaluated log calls
private class ConstantMessageLambda(private val message: String) : () -> String {
    /**
     * Returns the same captured string on every call.
     */
    override operator fun invoke() = message
}
