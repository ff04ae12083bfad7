/*
 * Checks Matrix4 by applying its array to points the way GLES would. setOrtho must map the corners
 * of the given box to the edges of clip space, and a translate followed by a rotate must turn a
 * point first and move it second.
 */
package glmath;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class Matrix4Test {

	/**
	 * Multiplies the column-major array by (x, y, z, 1), so out[3] is the w the shader would see.
	 */
	static float[] apply(Matrix4 matrix, float x, float y, float z) {
		float[] m = matrix.toArray();
		float[] out = new float[4];
		for (int row = 0; row < 4; row++)
			out[row] = m[row] * x + m[4 + row] * y + m[8 + row] * z + m[12 + row];
		return out;
	}

	@Test
	public void orthoPutsTheScenesMirroredViewOnTheScreen() {
		Matrix4 ortho = new Matrix4();
		ortho.setOrtho(-2f, 2f, 3f, -3f, -1f, 1f);
		// For (-2, 2, 3, -3, -1, 1), m[0] = -0.5, m[5] = 1/3, m[10] = -1, and the offsets are 0,
		// so (2, 3, -1) goes to (-1, 1, 1).
		assertArrayEquals(new float[] {-1, 1, 1, 1}, apply(ortho, 2f, 3f, -1f), 1e-6f);
		assertArrayEquals(new float[] {0.5f, -0.5f, -0.5f, 1}, apply(ortho, -1f, -1.5f, 0.5f), 1e-6f);
		// For (0, 4, 0, 2, 1, 3), m[0] = -0.5 with m[12] = 1, so x = 0 gives 1. Likewise m[10] =
		// -1 with m[14] = -2, so z = -1 gives -1.
		ortho.setOrtho(0f, 4f, 0f, 2f, 1f, 3f);
		assertArrayEquals(new float[] {1, 1, -1, 1}, apply(ortho, 0f, 0f, -1f), 1e-6f);
		assertArrayEquals(new float[] {-1, -1, 1, 1}, apply(ortho, 4f, 2f, -3f), 1e-6f);
	}

	@Test
	public void aTranslatedRotationTurnsFirstThenMoves() {
		Matrix4 matrix = new Matrix4();
		matrix.translate(new Vector3(0f, 1.16f, -1f));
		matrix.rotate(90f);
		// (0.5, 0, 0) turns to (0, 0.5, 0), then moves by (0, 1.16, -1) to (0, 1.66, -1). The
		// float sine and cosine of 90 degrees miss by far less than 1e-6.
		assertArrayEquals(new float[] {0, 1.66f, -1, 1}, apply(matrix, 0.5f, 0f, 0f), 1e-6f);
		assertArrayEquals(new float[] {-0.5f, 1.16f, -1, 1}, apply(matrix, 0f, 0.5f, 0f), 1e-6f);
	}
}
