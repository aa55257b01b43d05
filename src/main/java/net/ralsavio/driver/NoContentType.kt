package net.ralsavio.driver

/** The default `contentType` of `items(...)`: `null` for every item. */
object NoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
