/*
 * Four collection options, declared in the order CASH, CARD, EITHER, PAID.
 */
package net.ralsavio.driver

enum class Collect { CASH, CARD, EITHER, PAID }
