package dev.heartbeat.storage;

import java.util.UUID;

/** {@code owner} trusts {@code trusted}. */
public record TrustEntry(UUID owner, UUID trusted, String trustedName) {}
