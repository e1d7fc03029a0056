package dev.heartbeat.ability;

import org.bukkit.util.Vector;

/**
 * The pure arithmetic behind a few abilities, in vanilla movement terms: per tick, vertical speed
 * loses {@link #GRAVITY} and is then multiplied by {@link #DRAG}; airborne horizontal speed is
 * multiplied by {@link #AIR_FRICTION}.
 */
final class AbilityMath {

    private static final double GRAVITY = 0.08;
    private static final double DRAG = 0.98;
    private static final double AIR_FRICTION = 0.91;

    private AbilityMath() {}

    /**
     * Health regained from a melee hit: {@code percent} of the damage that really landed, which is
     * never more than the target had left. Never negative.
     */
    static double lifesteal(double finalDamage, double targetHealth, double percent) {
        // For example, 8 damage on a target with 5 health at 20 percent heals 1.
        return Math.max(0, Math.min(finalDamage, targetHealth)) * Math.max(0, percent) / 100;
    }

    /**
     * The horizontal speed that carries a dash about {@code blocks} far in the time a jump with
     * vertical speed {@code lift} stays in the air.
     */
    static double dashSpeed(double blocks, double lift) {
        // Written as a negation so that NaN, zero and negative distances all give no dash.
        if (!(blocks > 0)) {
            return 0;
        }
        int ticks = 0;
        double y = 0;
        double vy = Math.max(0, lift);
        // A do-while runs at least one tick even with no lift, so ticks is at least 1 and the
        // divisor below is never zero. With a lift of 0 the jump lasts 1 tick and the speed equals
        // blocks.
        do {
            y += vy;
            vy = (vy - GRAVITY) * DRAG;
            ticks++;
        } while (y > 0);
        // Over n airborne ticks a speed v covers v * (1 - f^n) / (1 - f); solved for v. A lift of
        // 0.4 stays up 11 ticks, so 8 blocks need about 1.1 blocks per tick.
        return blocks * (1 - AIR_FRICTION) / (1 - Math.pow(AIR_FRICTION, ticks));
    }

    /** The pull radius: the configured one in water, scaled by the multiplier on dry land. */
    static double pullRadius(double radiusBlocks, double dryLandMultiplier, boolean inWater) {
        return Math.max(0, inWater ? radiusBlocks : radiusBlocks * dryLandMultiplier);
    }

    /**
     * The velocity that replaces a pulled target's: horizontally toward {@code center}, at
     * {@code strength} from the edge of the radius and proportionally less nearer in, so nobody is
     * flung past the bearer; vertically {@code lift}. A target at the centre only gets the lift.
     */
    static Vector pullVelocity(Vector target, Vector center, double radius, double strength, double lift) {
        Vector toward = center.clone().subtract(target).setY(0);
        double distance = toward.length();
        // A target at the centre has no horizontal direction, and dividing by a zero distance
        // would give NaN.
        if (distance < 1e-6) {
            return new Vector(0, lift, 0);
        }
        // A radius of 0 or less means full strength at any distance. A target 3 blocks in at
        // radius 6 and strength 1 gets 0.5.
        double scale = radius > 0 ? Math.min(1, distance / radius) : 1;
        return toward.multiply(strength * scale / distance).setY(lift);
    }
}
