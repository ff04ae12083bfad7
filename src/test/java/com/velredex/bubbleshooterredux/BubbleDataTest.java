/*
 * Checks that BubbleData.write and BubbleData.read round-trip through Java object streams. Three
 * bubbles with kind -1, 0 and 1 are written, then a null. Reading back must give the same fields
 * in the same order, and finally null.
 */
package com.velredex.bubbleshooterredux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class BubbleDataTest {

	@Test
	public void everySavedBubbleComesBackAndANullStaysNull() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// Each field gets a value no other field shares, so a read that swapped two fields would
		// fail.
		for (int side = -1; side <= 1; side++) {
			BubbleData bubble = new BubbleData();
			bubble.kind = side;
			bubble.row = 17;
			bubble.column = 12;
			// These floats are exact in binary, so the zero tolerance in the asserts cannot fail
			// on rounding.
			bubble.x = 0.25f;
			bubble.y = -0.5f;
			bubble.radius = 1.5f;
			bubble.color = 13;
			bubble.dx = 0.75f;
			bubble.dy = -0.125f;
			bubble.score = 3;
			bubble.combo = 4;
			BubbleData.write(out, bubble);
		}
		BubbleData.write(out, null);
		out.close();

		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		for (int side = -1; side <= 1; side++) {
			BubbleData bubble = BubbleData.read(in);
			assertEquals(side, bubble.kind);
			assertEquals(17, bubble.row);
			assertEquals(12, bubble.column);
			assertEquals(0.25f, bubble.x, 0f);
			assertEquals(-0.5f, bubble.y, 0f);
			assertEquals(1.5f, bubble.radius, 0f);
			assertEquals(13, bubble.color);
			assertEquals(0.75f, bubble.dx, 0f);
			assertEquals(-0.125f, bubble.dy, 0f);
			assertEquals(3, bubble.score);
			assertEquals(4, bubble.combo);
		}
		// The null written last comes back as null rather than as an empty bubble.
		assertNull(BubbleData.read(in));
	}
}
