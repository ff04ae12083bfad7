package com.velredex.bubbleshooterredux;

final public class GameFlags {
	boolean muted;
	boolean paused;
	
	int offsetX;
	int offsetY;
}
