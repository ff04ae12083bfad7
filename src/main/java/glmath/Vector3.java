/*
 * Holds a mutable x, y, z triple that Matrix4.translate reads as an offset.
 */
package glmath;

/**
 * A point or offset in 3D space.
 */
public class Vector3 {
	public float x;
	public float y;
	public float z;

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
