package androidx.media

/** Keeps what a MediaBrowserServiceCompat sends, as a browser's connection would receive it. */
class SentResult<T> : MediaBrowserServiceCompat.Result<T>("test") {
    /**
     * Stays null until a result is sent, and also when null itself is sent.
     */
    var sent: T? = null

    override fun onResultSent(result: T?) {
        sent = result
    }
}
