package me.pellania.apirequest.request

/**
 * The HTTP answers the app meets; any other code, or no answer at all, is ERROR.
 */
enum class APIResponseStatus(val code: Int) {
    OK(200),
    CREATED(201),
    NOT_FOUND(404),
    ERROR(-1);

    companion object {
        fun of(code: Int): APIResponseStatus = values().firstOrNull { it.code == code } ?: ERROR
    }
}
