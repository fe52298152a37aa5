package unnamed

suspend fun MarkPlaybackFailedJob(playbackFailed: StateHolder<Boolean>) {
    // Sets the same flag the player's error listener sets.
    playbackFailed.value = true
}
