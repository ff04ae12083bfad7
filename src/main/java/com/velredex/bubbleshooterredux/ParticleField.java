/*
 * Spawns a burst of particles at (x, y) and moves and draws them each frame. Kinds 1 and 2 place
 * one point per interior cell of a square grid; kind 3 keeps only the grid points inside a circle.
 * updateParticles advances every particle, fades the burst with age, and appends one square tile
 * per particle to the caller's vertex buffer. All instances share one static linear congruential
 * seed, so the random steps depend on creation and update order.
 */
package com.velredex.bubbleshooterredux;

public class ParticleField {
	public ParticleField(int level,float x,float y,int kind,int colorIndex,int tex0)
	{
		this.kind = kind;
		this.mode = colorIndex;
		// Grid is 7 for level 0, else 4; kinds 1 and 2 use the interior only, giving 5×5 = 25 or
		// 2×2 = 4 particles.
		gridSize=level==0?7:4;
		if (kind==3)gridSize=level==0?7:4;
		count = 0;
		if (kind==2 || kind ==1) {
			for (int i = 0; i < gridSize * gridSize; i++) alive[i] = false;
			for (int u = 1; u < gridSize-1; u++) {
				for (int v = 1; v < gridSize-1; v++) {
					positionX[count] = 0.0007777778f / gridSize * v * 1.0f + x;
					positionY[count] = 0.0007777778f / gridSize * u * 1.0f + y;
					seed=214013*seed+2531011;
					if (this.kind==2)
					{
						velocityX[count] = (((seed & 0x1000)+ 3.0f / 7.0f) == 0) ? 5.0f / 70 : 0;
						velocityY[count] = (((seed & 0x2000)+ 2.0f / 7.0f) == 0) ? 5.0f / 70 : 0;
					}
					else
					{
						velocityX[count] = (((seed & 0x1000)+ 3.0f / 7.0f) == 0) ? 5.0f / 70 : 0;
						velocityY[count] = (((seed & 0x2000)+ 3.0f / 7.0f) == 0) ? 5.0f / 70 : 0;
					}
					alive[count] = true;
					count++;
				}
			}
		}
		else if (kind==3)
		{
			for (int u = 0; u < gridSize; u++) {
				for (int v = 0; v < gridSize; v++) {
					float px = 0.0003125f / gridSize * v * 1.0f;
					float py = 0.0003125f / gridSize * u * 1.0f;
					{
						// keep only the points inside the circle
						float dx = px-0.0004375f;
						float dy = py-0.0004375f;
						if (dx*dx+dy*dy > 7.656250472646214e-07)continue;  
					}
					positionX[count] = px + x- 0.00015625f;
					positionY[count] = py + y- 0.00015625f;
					seed=214013*seed+2531011;
					velocityX[count] = (((seed & 0x1000)+ 3.0f / 7.0f) == 0) ? 5.0f / 70 : 0;
					velocityY[count] = (((seed & 0x2000)+ 3.0f / 7.0f) == 0) ? 5.0f / 70 : 0;
					alive[count] = true;
					count++;
				}
			}			
		}
	}

	boolean[] alive = new boolean[30*30];
	float[] velocityX = new float[30*30];
	float[] velocityY = new float[30*30];
	float[] positionX = new float[30*30];
	float[] positionY = new float[30*30];
	float[] sizes = new float[30*30];
	/**
	 * Updated with int arithmetic that wraps on overflow, producing the pseudo-random sequence.
	 */
	private static int seed;
	int age = 0;
	int kind;
	int mode;
	int gridSize;
	int count;

	final int updateParticles(GlScene s,float[] buffer,int i,int tex,GameSettings settings,float aFade)
	{
		age+=2;
		// Age grows by 2 per call, so fade is 0.5 × aFade after 25 calls and reaches 0 on the
		// 50th.
		float fade=(1.0f - age  * 1.0f / 100)*aFade;
		int idx=0;
		for (int u=0;u<gridSize;)
		{
			for (int v=0;v<gridSize&&idx<count;)
			{
				seed=214013*seed+2531011;
				// Two 10-bit values, each 0 to 1023, taken from different bits of the new seed.
				int rx=(seed >> 13)&1023;
				int ry=(seed >> 16)&1023;
				if (kind==2)
				{
					// gridSize/2 is integer division; with gridSize 7, v 0 and age 2 this adds (0
					// − 3) / 7 × 2 / 2 ≈ −0.43.
					positionX[idx] += ((float) v - gridSize/2) / gridSize * 2.0f / age;
					positionX[idx] += (rx*2) / 1023.0f-1.0f;
					positionY[idx] -= age / 10.0f * 7.0f * ry / 1023.0f-1.5f;
				}
				else
				{
					// Jitter ranges from −0.0105 to 0.0105 in x and from −0.0035 to 0.0175 in y.
					positionX[idx] += ((rx*3) / 1023.0f-1.5f)*0.007f;
					positionY[idx] += ((ry*3) / 1023.0f-0.5f)*0.007f;
				}
				float tx1=positionX[idx]-8.641976e-05f;
				float ty1=positionY[idx]-8.641976e-05f;
				float tx2=tx1+0.00017283951f;
				float ty2=0.00017283951f+ty1;

				switch (s.sceneState)
				{
				case 1:
				case 2:
					// Returns the advanced buffer index, which updateParticles passes back so
					// callers can chain more tiles.
					i=s.appendTiles(settings,buffer,i,mode,tx1,ty1,(tx2-tx1)/0.01f,(ty2-ty1)/0.01f,fade);
					break;
				case 11:
					android.support.v4.media.a_2.a(s);
					s.setTintForIndex(mode, fade);
					throw new NullPointerException();
				case 21:
					android.support.v4.media.a_2.a(s);
					s.setTintForIndex(mode, fade);
					throw new NullPointerException();
				}
				
				idx++;
				v++;
			} 
			// Stops once every created particle is visited, even when rows of the grid remain.
			if (idx>=count)break;
			u++;
		}
		return i;
	}
}
