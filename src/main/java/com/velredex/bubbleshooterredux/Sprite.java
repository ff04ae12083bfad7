/*
 * Holds one bubble sprite's position, scoring and motion state. The constructor picks its physics
 * constants from the current scene state in GameRenderer. advance steps a frame counter and
 * reports whether the sprite is still active. hitsRect and hitsRectScaled test a point against a
 * box around the center.
 */
package com.velredex.bubbleshooterredux;

final public class Sprite {
	float radius;
	int points;
	boolean flying;
	float centerX;
	float centerY;
	boolean collided;
	String label;
	
	public Sprite(){
		// This needs GameRenderer.instance and its game to exist before any sprite is built. Scene
		// states 1 and 2 get the lower damping set, and every other state gets the higher one.
		if(GameRenderer.instance.game.sceneState == 1 || GameRenderer.instance.game.sceneState == 2){
			wallBounceX = 0.2f;
			wallBounceY = 0.2f;
			friction = 0.7f;
			airDrag = 0.65f;
			spin = 0.45f;
			maxSpeed = 1.0f;
			altWallBounceX = 0.2f;
			altWallBounceY = 0.2f;
			altFriction = 0.7f;
			altAirDrag = 0.65f;
			altSpin = 0.45f;
			altMaxSpeed = 1.0f;
		}else{
			wallBounceX = 0.8f;
			wallBounceY = 0.8f;
			friction = 0.9f;
			airDrag = 0.8f;
			spin = 0.7f;
			maxSpeed = 1.0f;
			altWallBounceX = 0.8f;
			altWallBounceY = 0.8f;
			altFriction = 0.9f;
			altAirDrag = 0.8f;
			altSpin = 0.7f;
			altMaxSpeed = 1.0f;
		}
		launched = false;
	}

	int frames;

	int slideFrames;

	float wallBounceX;
	float wallBounceY;
	float friction;
	float airDrag;
	float spin;
	float maxSpeed;
	
	boolean launched;
	
	float altWallBounceX;
	float altWallBounceY;
	float altFriction;
	float altAirDrag;
	float altSpin;
	float altMaxSpeed;
	
	boolean advance(){
		boolean onScreen = true;
		

		// An active frame count runs until it passes 200. Otherwise slideFrames moves the sprite
		// down 0.005 per call and rises by 2, so a start value of 1 lasts 50 calls. If neither
		// counter is active, advance returns false at once.
		if(frames > 0){
			frames++;
			
			if(frames > 200)
				onScreen = false;
		}else if(slideFrames > 0){
			this.centerY += 0.005f;
			slideFrames += 2;
			if(slideFrames >= 100)
				return false;
		}else return false;
			
		
		return onScreen;
	}
	
	boolean hitsRect(float absX, float absY, float width, float radiusMultiplier){	
		// The x coordinate is negated before the test, and the box spans width/4 on each side of
		// centerX.
		return -absX > (this.centerX - width / 4) && -absX < (this.centerX + width / 4) && absY > (this.centerY - this.radius * radiusMultiplier) && absY < (this.centerY + this.radius * radiusMultiplier);
	}
	
	boolean hitsRectScaled(float absX, float absY, float width, float radiusMultiplier, float topMultiplier){	
		// The lower y bound uses topMultiplier and the upper bound uses radiusMultiplier, so the
		// box can extend unevenly above and below the center.
		return -absX > (this.centerX - width / 4) && -absX < (this.centerX + width / 4) && absY > (this.centerY - this.radius * topMultiplier) && absY < (this.centerY + this.radius * radiusMultiplier);
	}
 


}
