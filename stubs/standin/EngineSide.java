/*
 * Stand-in for the game engine's side of UnrealEngine.UE4StatusCallback: loads the native
 * stand-in (stubs/engine_standin.c, built by 004_viveport into the path in "engine.lib") and reads
 * back what NativeMessageCallback was last given.
 */
package standin;

public class EngineSide {

    public static void load() {
        System.load(System.getProperty("engine.lib"));
    }

    public static native long lastPointer();

    public static native int lastStatus();

    public static native String lastResult();

    /** How many times NativeMessageCallback was called. */
    public static native int calls();
}
