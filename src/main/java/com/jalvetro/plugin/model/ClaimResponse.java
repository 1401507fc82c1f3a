/*
 * Immutable holder for a claim token, its claim URL and expiry text.
 */
package com.jalvetro.plugin.model;

public record ClaimResponse(String token, String claimUrl, String expiresAt) {
}
