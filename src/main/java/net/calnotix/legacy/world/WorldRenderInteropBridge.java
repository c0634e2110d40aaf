/*
 * Sky, cloud and rain/snow render hooks that count their calls and, when native atmosphere and
 * OpenGL-atmosphere suppression are both enabled, draw nothing and record a suppression in
 * RendererStats. The first suppressed call of any kind prints a single log line. The counters are
 * package-private, for readers in the same package.
 */
package net.calnotix.legacy.world;

import net.calnotix.legacy.config.LegacyConfig;
import net.calnotix.legacy.render.RendererStats;

public final class WorldRenderInteropBridge {
    private static volatile long skyCalls;
    private static volatile long cloudCalls;
    private static volatile long weatherCalls;
    private static volatile boolean announced;

    private WorldRenderInteropBridge() {}

    public static void renderSky(float partialTicks, int pass) {
        // Counted before the config check, so the totals include calls made while suppression is
        // off.
        skyCalls++;
        if (!nativeWorldEnabled()) return;
        announce();
        RendererStats.get().nativeSkySuppressed();
    }

    public static void renderClouds(float partialTicks, int pass, double x, double y, double z) {
        cloudCalls++;
        if (!nativeWorldEnabled()) return;
        announce();
        RendererStats.get().nativeCloudsSuppressed();
    }

    public static void renderRainSnow(float partialTicks) {
        weatherCalls++;
        if (!nativeWorldEnabled()) return;
        announce();
        RendererStats.get().nativeWeatherSuppressed();
    }

    private static boolean nativeWorldEnabled() {
        LegacyConfig config = LegacyConfig.get();
        // Both settings must be on; either one alone leaves the hooks returning before any stats
        // are recorded.
        return config.isNativeAtmosphereEnabled() && config.isSuppressOpenGlAtmosphereEnabled();
    }

    // Logs the replacement only once per session.
    private static void announce() {
        if (announced) return;
        announced = true;
        System.out.println("[Vulcanizator] OpenGL sky/cloud/weather draws replaced by native Vulkan atmosphere");
    }

    static long skyCalls() {
        return skyCalls;
    }

    static long cloudCalls() {
        return cloudCalls;
    }

    static long weatherCalls() {
        return weatherCalls;
    }
}
