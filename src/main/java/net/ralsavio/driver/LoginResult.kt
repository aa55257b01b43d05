package net.ralsavio.driver

/** Result of a successful sign-in. */
data class LoginResult(
    val token: String,
    val driverId: Int,
    val driverName: String,
)
