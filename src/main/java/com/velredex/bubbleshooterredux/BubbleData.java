/*
 * Writes and reads one bubble as a fixed-order binary record: a char tag holding the kind, then
 * row, column, position, radius, color, velocity, score and combo. The tag doubles as a null
 * marker, so a null bubble survives a round trip through write and read. Both methods must keep
 * the same field order and types, or every later field in the stream would be misread.
 */
package com.velredex.bubbleshooterredux;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

final public class BubbleData {
	int kind;
	int row;
	int column;
	float x;
	float y;
	float radius;
	int color;
	float dx;
	float dy;
	int score;
	int combo;
	
	public static BubbleData read(ObjectInputStream stream) throws IOException{
		BubbleData storedBubble = new BubbleData();
		// readChar is unsigned, so the stored tag 0 maps to kind -2, and other kinds come back in
		// the range -1 to 65533.
		storedBubble.kind = stream.readChar() - 2;
		storedBubble.row = stream.readInt();
		storedBubble.column = stream.readInt();
		storedBubble.x = stream.readFloat();
		storedBubble.y = stream.readFloat();
		storedBubble.radius = stream.readFloat();
		storedBubble.color = stream.readInt();
		storedBubble.dx = stream.readFloat();
		storedBubble.dy = stream.readFloat();
		storedBubble.score = stream.readInt();
		storedBubble.combo = stream.readInt();
		
		// Tag 0 is the null marker; the remaining fields were still read above, so the stream
		// stays aligned for the next record.
		if(storedBubble.kind == -2)
			return null;
		else
			return storedBubble;
	}

	public static void write(ObjectOutputStream stream, BubbleData outBubble) throws IOException { 
		BubbleData activeBubble = outBubble;
		// A null bubble still writes a full record of default zero fields, so read consumes the
		// same number of bytes.
		if(activeBubble == null)
			activeBubble = new BubbleData();
		
		stream.writeChar(outBubble == null ? 0 : activeBubble.kind + 2);
		stream.writeInt(activeBubble.row);
		stream.writeInt(activeBubble.column);
		stream.writeFloat(activeBubble.x);
		stream.writeFloat(activeBubble.y);
		stream.writeFloat(activeBubble.radius);
		stream.writeInt(activeBubble.color);
		stream.writeFloat(activeBubble.dx);
		stream.writeFloat(activeBubble.dy);
		stream.writeInt(activeBubble.score);
		stream.writeInt(activeBubble.combo);
	}
}
