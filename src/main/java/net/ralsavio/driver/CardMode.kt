/*
 * Enumerates three card modes, declared in the order POOL, ACTIVE, COMPLETED.
 */
package net.ralsavio.driver

enum class CardMode { POOL, ACTIVE, COMPLETED }
