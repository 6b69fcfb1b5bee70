package callback

/** The outcome of a device authentication request. */
fun interface AuthCallback {
    fun onResult(success: Boolean)
}
