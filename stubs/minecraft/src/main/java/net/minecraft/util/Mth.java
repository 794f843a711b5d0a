// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.util;

public class Mth {
    public static final float DEG_TO_RAD = 0.017453292f;
    public static float sin(float value) { return 0f; }
    public static float cos(float value) { return 0f; }
    public static float sqrt(float value) { return 0f; }
    public static float clamp(float value, float min, float max) { return 0f; }
    public static double clamp(double value, double min, double max) { return 0.0; }
    public static double atan2(double y, double x) { return 0.0; }
    public static float lerp(float delta, float start, float end) { return 0f; }
    public static double lerp(double delta, double start, double end) { return 0.0; }
    public static float wrapDegrees(float degrees) { return 0f; }
}
