/*
 * Builds the 4x4 column-major matrices the renderer passes to GLES20, starting from the identity
 * and changing them in place. setOrtho replaces every entry, while translate and rotate multiply
 * onto what is already there, so a later call applies to vertices first.
 */
package glmath;

/**
 * A 4x4 matrix for the GLES20 projection and modelview uniforms, stored column-major as
 * glUniformMatrix4fv reads it. A new matrix is the identity.
 */
public class Matrix4 {
	/**
	 * Entry (row, column) sits at index column * 4 + row, so indices 12 to 14 hold the
	 * translation.
	 */
	private final float[] m = new float[16];

	public Matrix4() {
		m[0] = m[5] = m[10] = m[15] = 1.0f;
	}

	/**
	 * Orthographic projection. left and bottom land on the +1 edges of clip space, right and top
	 * on the -1 edges, and z maps as in glOrtho: the scenes pass (-w, w, h, -h) and lay out their
	 * x axis mirrored, as Sprite.hitsRect reads touches.
	 */
	public void setOrtho(float left, float right, float bottom, float top, float near, float far) {
		java.util.Arrays.fill(m, 0.0f);
		// With the scenes' (-2, 2, 3, -3) from the test, this gives -0.5, so x = 2 maps to -1.
		m[0] = 2.0f / (left - right);
		m[5] = 2.0f / (bottom - top);
		m[10] = 2.0f / (near - far);
		m[12] = (left + right) / (right - left);
		m[13] = (bottom + top) / (top - bottom);
		m[14] = (near + far) / (near - far);
		m[15] = 1.0f;
	}

	/** Multiplies this matrix by a translation, so the translation applies before it. */
	public void translate(Vector3 v) {
		// The new translation column is the old matrix applied to v. The other columns are
		// untouched.
		for (int row = 0; row < 4; row++)
			m[12 + row] += m[row] * v.x + m[4 + row] * v.y + m[8 + row] * v.z;
	}

	/** Multiplies this matrix by a rotation of the given degrees about the z axis. */
	public void rotate(float degrees) {
		double radians = Math.toRadians(degrees);
		float c = (float) Math.cos(radians);
		float s = (float) Math.sin(radians);
		for (int row = 0; row < 4; row++) {
			float x = m[row];
			float y = m[4 + row];
			// At 90 degrees c is 0 and s is 1, so column 0 takes the old column 1, and column 1
			// takes the old column 0 negated.
			m[row] = x * c + y * s;
			m[4 + row] = y * c - x * s;
		}
	}

	public float[] toArray() {
		// Returns a copy, so callers cannot change the matrix through the array.
		return m.clone();
	}
}
