/*
 * An immutable per-frame record of sky gradient colours, fog colour, sun angle, weather strengths,
 * elapsed time and camera rotation. Every field is final and set once by the constructor, so a
 * published instance never changes. WorldStateRegistry builds a new instance on each capture and
 * swaps it in whole, so readers of snapshot never see fields from two different captures.
 */
package net.calnotix.legacy.world;

public final class WorldFrameData {
    /**
     * Arguments follow constructor order: sky top, sky bottom and fog RGBA groups, then angle 0,
     * rain 0, cloud 0.25, thunder 0, time 0, yaw 0, pitch 0, snow 0. worldAvailable is false,
     * which marks this as the value used when no world state could be read.
     */
    public static final WorldFrameData DEFAULT = new WorldFrameData(
        0.18f, 0.34f, 0.62f, 1.0f,
        0.62f, 0.78f, 0.96f, 1.0f,
        0.62f, 0.72f, 0.82f, 1.0f,
        0.0f, 0.0f, 0.25f, 0.0f,
        0.0f, 0.0f, 0.0f, 0.0f,
        false
    );

    public final float skyTopR;
    public final float skyTopG;
    public final float skyTopB;
    public final float skyTopA;

    public final float skyBottomR;
    public final float skyBottomG;
    public final float skyBottomB;
    public final float skyBottomA;

    public final float fogR;
    public final float fogG;
    public final float fogB;
    public final float fogA;

    /**
     * WorldStateRegistry stores this already wrapped into the range 0 to 1 (0.5 is excluded from
     * nothing; 1.0 itself wraps to 0).
     */
    public final float celestialAngle;
    public final float rainStrength;
    public final float cloudStrength;
    public final float thunderStrength;
    /**
     * Seconds since WorldStateRegistry was initialised, not a game clock.
     */
    public final float timeSeconds;
    public final float cameraYaw;
    public final float cameraPitch;
    public final float snowStrength;
    /**
     * Set to true only by a successful capture; DEFAULT and every fallback copy carry false.
     */
    public final boolean worldAvailable;

    public WorldFrameData(
        float skyTopR,
        float skyTopG,
        float skyTopB,
        float skyTopA,
        float skyBottomR,
        float skyBottomG,
        float skyBottomB,
        float skyBottomA,
        float fogR,
        float fogG,
        float fogB,
        float fogA,
        float celestialAngle,
        float rainStrength,
        float cloudStrength,
        float thunderStrength,
        float timeSeconds,
        float cameraYaw,
        float cameraPitch,
        float snowStrength,
        boolean worldAvailable
    ) {
        this.skyTopR = skyTopR;
        this.skyTopG = skyTopG;
        this.skyTopB = skyTopB;
        this.skyTopA = skyTopA;
        this.skyBottomR = skyBottomR;
        this.skyBottomG = skyBottomG;
        this.skyBottomB = skyBottomB;
        this.skyBottomA = skyBottomA;
        this.fogR = fogR;
        this.fogG = fogG;
        this.fogB = fogB;
        this.fogA = fogA;
        this.celestialAngle = celestialAngle;
        this.rainStrength = rainStrength;
        this.cloudStrength = cloudStrength;
        this.thunderStrength = thunderStrength;
        this.timeSeconds = timeSeconds;
        this.cameraYaw = cameraYaw;
        this.cameraPitch = cameraPitch;
        this.snowStrength = snowStrength;
        this.worldAvailable = worldAvailable;
    }
}
