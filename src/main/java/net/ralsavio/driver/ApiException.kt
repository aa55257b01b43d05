/*
 * Sealed exception hierarchy, so a when over ApiException can cover its four subclasses without an
 * else branch.
 */
package net.ralsavio.driver

sealed class ApiException(message: String) : Exception(message) {
    class AppDisabled(message: String) : ApiException(message)
    class Server(message: String) : ApiException(message)
    /**
     * Decoding and Network carry fixed messages, while the other two take the caller's text.
     */
    class Decoding : ApiException("Unexpected response")
    class Network : ApiException("Network error")
}
