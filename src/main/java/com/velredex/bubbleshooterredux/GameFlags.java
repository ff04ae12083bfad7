/*
 * Holds two boolean options together with a row and column position.
 */
package com.velredex.bubbleshooterredux;

final public class GameFlags {
	boolean anyColor;
	boolean skipAnchors;
	
	int row;
	int col;
}
