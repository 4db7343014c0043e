/**
 * Game settings read by TankGameCanvas when it is built. Nothing sets them, so music starts on.
 */
public final class Settings {
    /**
     * Static, so every canvas built in the same JVM reads the same value.
     */
    public static boolean musicOn = true;
}
