/*
 * Outcome of a call that returns an ID token and profile data on success, or an error code and
 * message on failure.
 */
package unnamed

sealed class Result {
    data class Ok(
        val idToken: String,
        val displayName: String,
        val profilePictureUri: String,
        val googleUserId: String,
    ) : Result()

    data class Err(
        val code: String,
        val message: String,
    ) : Result()
}
