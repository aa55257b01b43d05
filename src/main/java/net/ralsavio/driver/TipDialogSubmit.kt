package net.ralsavio.driver

// ─────────────────────────────────────────────────────────────────────────────
// Add Tip dialog — save action: only positive amounts are submitted
// ─────────────────────────────────────────────────────────────────────────────

fun tipDialogSubmit(amount: Double?, vm: DashboardViewModel): () -> Unit = {
    amount?.let {
        // A null amount (unparsed text), zero or a negative amount sends nothing.
        if (it > 0.0) vm.submitTip(it)
    }
}
