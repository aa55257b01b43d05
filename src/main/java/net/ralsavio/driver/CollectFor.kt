package net.ralsavio.driver

/**
 * What the rider should collect from a customer, given the order's payment method.
 */
fun collectFor(item: DeliveryItem, pay: String?): Collect = when {
    // Cash is checked first, so it applies to POS and online orders alike.
    pay == "cash" -> Collect.CASH
    item.isPos && pay == "card" -> Collect.CARD
    // Online orders signal card with "card_machine", POS orders with "card".
    !item.isPos && pay == "card_machine" -> Collect.CARD
    item.isPos -> Collect.EITHER                      // POS with any other method → cash or card
    else -> Collect.PAID                              // online order → nothing to collect
}
