package android.support.v4.media;

/**
 * Stand-in for an obfuscated support-library class; it is called only in ParticleField's scene
 * states 11 and 21, which the game never enters, and does nothing.
 */
public class a_2 {
	public static void a(Object scene) {
	}
}
