package dev.heartbeat.api;

/**
 * The present state of one relic.
 *
 * @see HeartbeatApi#getStatus(String)
 */
public enum RelicStatus
{
    /**
     * Dormant.
     */
    DORMANT,

    /**
     * Not claimed by anyone.
     */
    UNCLAIMED,

    /**
     * Carried by a bearer.
     */
    BORNE,

    /**
     * Gone dark.
     */
    DARK
}
