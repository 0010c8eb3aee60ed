package com.taldavel.smsgateway.model

object SenderFilter {
    private const val SIGNIFICANT_DIGITS = 9
    private val OPERATOR_PREFIX = Regex("^[A-Z]{2}-")
    private val SERVICE_SUFFIX = Regex("-[A-Z]$")

    fun parse(raw: String): List<String> = raw
        .split(',', '\n', ';')
        .asSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinctBy(::dedupeKey)
        .toList()

    fun format(entries: List<String>): String = entries.joinToString("\n")

    // Numeric senders that share the last [SIGNIFICANT_DIGITS] digits represent
    // the same logical number regardless of leading zeros, country code, or
    // formatting. Dedupe them here so a user can't enter +44 and 0 for the
    // same mobile and store both.
    private fun dedupeKey(value: String): String {
        val canon = canonical(value)
        // Long numbers dedupe on their last nine digits, so "+44 7700 900123" and "07700 900123"
        // both key as 700900123.
        if (canon.all { it.isDigit() } && canon.length >= SIGNIFICANT_DIGITS) {
            return canon.takeLast(SIGNIFICANT_DIGITS)
        }
        // Short codes and alphanumeric IDs dedupe on their stripped core, so "AX-BANK-S" and
        // "BANK" collide.
        return senderCore(canon)
    }

    fun allows(entries: List<String>, sender: String): Boolean {
        val incoming = canonical(sender)
        // A blank sender never matches, even against a non-empty list.
        if (incoming.isEmpty()) return false
        return entries.asSequence().map(::canonical).any { matches(it, incoming) }
    }

    // Numeric senders are matched on their last SIGNIFICANT_DIGITS to absorb
    // trunk-prefix and country-code differences (07xxx vs +447xxx). Keep that
    // shortcut away from alphanumeric IDs and from short codes (which have
    // very few digits) so alphanumerics stay distinct
    // and shortcodes like 61210 stay distinct from 612101.
    private fun matches(allowed: String, incoming: String): Boolean {
        // An entry that canonicalises to empty must not match anything.
        if (allowed.isEmpty()) return false
        val bothNumeric = allowed.all { it.isDigit() } && incoming.all { it.isDigit() }
        if (bothNumeric) {
            return if (allowed.length >= SIGNIFICANT_DIGITS && incoming.length >= SIGNIFICANT_DIGITS) {
                allowed.takeLast(SIGNIFICANT_DIGITS) == incoming.takeLast(SIGNIFICANT_DIGITS)
            } else {
                // Short codes need an exact match, so 61210 does not match 612101.
                allowed == incoming
            }
        }
        return senderCore(allowed) == senderCore(incoming)
    }

    // Strip a two-letter operator prefix (XX-) and a single-letter service
    // suffix (-X) so a single whitelist entry covers the sender's variants.
    private fun senderCore(value: String): String {
        if (!value.contains('-')) return value
        val afterPrefix = value.replace(OPERATOR_PREFIX, "")
        val afterSuffix = afterPrefix.replace(SERVICE_SUFFIX, "")
        // Falls back to the original if stripping left nothing, as with "AB-", so the core is
        // never empty.
        return afterSuffix.ifEmpty { value }
    }

    // Phone numbers (leading "+" or only digits and separators) reduce to their
    // digits; anything else is compared upper-cased.
    private fun canonical(value: String): String {
        val trimmed = value.trim()
        val digits = trimmed.filter { it.isDigit() }
        // A leading "+" marks a number even when other characters follow; only its digits are
        // kept.
        val isNumber = trimmed.startsWith("+") || trimmed.all { it.isDigit() || it in " -()." }
        if (isNumber && digits.isNotEmpty()) return digits
        return trimmed.uppercase()
    }
}
