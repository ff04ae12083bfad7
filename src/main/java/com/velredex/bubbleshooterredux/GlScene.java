/*
 * Base class for the game's OpenGL ES 2.0 scenes. It holds texture handles and shader locations in
 * static fields shared by every scene, prebuilds 16-bit quad index arrays, and sizes an
 * orthographic view from the screen's aspect ratio. A family of writers fills float arrays with
 * 36-float quads, four vertices of position xyz, colour rgba and uv each, or 16-float line
 * segments. Subclasses fill vertexData through the abstract hooks. Construction comes first, then
 * initGl on the GL thread. Each frame then runs drawFrame, uploadVertices and drawScene, with
 * drawHighlights optionally drawing lines in a second shader program. Ad banners and dialogs are
 * changed by posting to the UI thread.
 */
package com.velredex.bubbleshooterredux;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import ads.AdController;
import glmath.Matrix4;
import glmath.Vector3;

public abstract class GlScene {
	
	/** Texture atlas for the bubble tiles. */
	static int bubbleTilesTexture;
	
	/** Texture atlas for the block tiles. */
	static int blockTilesTexture;

	/** Texture atlas used to render text. */
	static int textTilesTexture;

	/**
	 * Attribute locations shared by all scenes. drawHighlights overwrites them with the colour
	 * program's locations, so a later textured pass needs them set again for its own program.
	 */
	static int positionAttrib;
	static int colorAttrib;

	/**
	 * drawScene uploads its matrices through these locations as they stand. drawHighlights
	 * reassigns projectionUniform and modelviewUniform for the colour program.
	 */
	static int projectionUniform;
	static int modelviewUniform;
	static int texCoordAttrib;
	static int textureUniform;

	/**
	 * Each array has length 1, so bufferIndex 0 is the only valid slot. uploadVertices replaces
	 * vertexBuffers[bufferIndex] when it is too small.
	 */
	static FloatBuffer[] vertexBuffers = new FloatBuffer[1];
	static FloatBuffer[] shadowBuffers = new FloatBuffer[1];
	static FloatBuffer[] glowBuffers = new FloatBuffer[1];
	static FloatBuffer[] labelBuffers = new FloatBuffer[1];

	static CharBuffer[] indexBuffers = new CharBuffer[1];
	static CharBuffer[] textIndexBuffers = new CharBuffer[1];

	float alpha = 0.0f;
	boolean ready;

	float scrollOffset = 0.0f;
	long startTime;
	boolean dirty;

	/** Relative glyph widths used for proportional text layout. */
	float[] charWidths = new float[256];

	/** Column/row positions of glyphs inside the text atlas. */
	int[] charColumns = new int[256];
	/**
	 * The constructor fills these only for punctuation. putTextLayout computes the cells for
	 * digits and letters itself, so their entries here are ignored.
	 */
	int[] charRows = new int[256];

	/** Current scene state; states 11 and 21 draw the tiles with the block texture. */
	int sceneState = 2;

	long deadline = 0L;

	int frameCounter = 0;
	boolean initialized;
	boolean visible;

	float topInset = 0.0f;
	int tileVertexBuffer;
	int blockVertexBuffer;
	int textVertexBuffer;
	int backgroundVertexBuffer;
	int overlayVertexBuffer;
	int lineVertexBuffer;
	int tileIndexBuffer;
	int lineIndexBuffer;

	/**
	 * Menu object that drawMenu animates and uploads. drawScene and drawHighlights take their draw
	 * counts from its vertexCount, overlayCount and quadCount.
	 */
	MenuScreen board;

	/**
	 * Holds a float count while the subclass writes vertexData. uploadVertices divides it by 36
	 * into a quad count, and drawScene relies on that quad count when it draws tileCount * 6
	 * indices.
	 */
	int tileCount;
	
	int blockCount;
	
	/**
	 * State for nextRandomC. The B, C and D seeds form three independent generators, so reseeding
	 * one does not disturb the others.
	 */
	int rngSeedC;

	int rngSeedD;
	long frameTime;
	int rngSeedB;
	float offsetX;
	float offsetY;
	int pendingCount;
	int rowCount;
	int gameMode;

	int[] orbSelection = new int[20];

	boolean pendingReset;
	long currentScore;
	long highscore;
	int bestLevel;

	/**
	 * Starts at 1.125. initGl lowers it to 1.0 when GameSettings.enabled or
	 * GameSettings.musicDefault is set.
	 */
	float zoom = 1.125f;
	/**
	 * The constructor picks one of two sizes depending on GameSettings.musicDefault, and
	 * tileHalfSize is always half of it.
	 */
	float tileSize;
	float tileHalfSize;

	/**
	 * Half extents of the orthographic projection. The screen's shorter side maps to 1 before the
	 * renderer's scale is applied.
	 */
	float viewHalfWidth;
	float viewHalfHeight;
	float pixelScale;
	float cellSize;
	
	
	/** Tile size factors for the background tiles. */
	float hexWidth;
	float hexHeight;
	
	float tintRed = 0.0f;
	float tintGreen = 0.0f;
	float tintBlue = 0.0f;
	float tintAlpha = 0.0f;
	float spinScale = 1.0f;
	float spinSpeed = 1.0f;
	/**
	 * quadTemplate's corners sit at plus or minus this value, so the template quad is 0.5 units
	 * square before scaleQuad repositions it.
	 */
	final float margin = 0.25f;
	/**
	 * Four 9-float vertices in the order right-bottom, right-top, left-top, left-bottom, each
	 * opaque white. The uv values span the 0 to 0.5 quarter of the atlas, with u growing toward
	 * the left (negative x) edge. setQuadVertices and scaleQuad depend on this vertex order.
	 */
	float[] quadTemplate = {
			margin, -margin, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.5f,
			margin, margin, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f,
			-margin, margin, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.5f, 0.0f,
			-margin, -margin, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.5f, 0.5f,
	};
	/**
	 * Sized in the constructor by layoutMode: 30,000 quads of 36 floats for mode 0, 16,000 for
	 * other modes.
	 */
	float[] vertexData;
	/**
	 * Each entry is a 16-bit vertex index, matching the GL_UNSIGNED_SHORT type used by every
	 * glDrawElements call.
	 */
	char[] indexData;

	// Secondary vertex/index buffers, only allocated when GameSettings.musicDefault is set.
	float[] extraVertexData;
	char[] extraIndexData;
	
	/**
	 * Records the banner state last requested, so drawFrame posts a visibility change only when
	 * demo play starts or stops, not every frame.
	 */
	boolean overlayHidden = false;
	/**
	 * True until the first initGl. Colour sprites and the main menu are therefore built once, even
	 * if initGl runs again.
	 */
	boolean needsInit = true;
	/**
	 * Set while an interstitial is waiting to be posted, so scheduleInterstitial ignores repeated
	 * calls during the 2-second delay.
	 */
	boolean delayPending = false;
	
	int layoutMode;
	long previewSoundFrame;
	int previewedVolume;
	/**
	 * drawFrame casts each element to Sprite, so only Sprite objects may be added. Sprites whose
	 * advance() returns false are removed during the next frame.
	 */
	List sprites;
	List labels;
	int bufferIndex;

	int currentLevel;
	/**
	 * Incremented once per drawFrame call.
	 */
	long frameNumber;
	/** 0 while a player's game runs; otherwise the board plays itself and shoots from this frame on. */
	long demoStartFrame;

	abstract int appendTiles(GameSettings settings, float[] data, int offset, int index, float x, float y,
			float width, float height, float opacity);

	abstract void saveGame();

	abstract boolean hasSavedGame();

	abstract void quitGame();

	abstract void initLayout();

	abstract void loadGame();

	abstract void touchDown(float originX, float originY, float x, float y, float touchAngle);

	abstract void touchCancelled(float originX, float originY, float x, float y, float touchAngle);

	abstract void touchUp(float originX, float originY, float x, float y, float touchAngle);

	/**
	 * drawScene calls this after the viewport, projection, blending and texture unit are set, and
	 * before the tile pass is drawn.
	 */
	public abstract void drawContent(GL10 gl, GameRenderer renderer, Rect viewport);

	abstract void buildColorSprites();

	abstract void touchMoved(float originX, float originY, float x, float y, float touchAngle);

	/**
	 * Reads GameRenderer.screenWidth, screenHeight and GameRenderer.instance, so these must be set
	 * before any scene is built. computeScale receives this scene while it is still being
	 * constructed.
	 */
	public GlScene(int mode) {
		
		
		int index;
		layoutMode = mode;
		previewSoundFrame = 0L;
		previewedVolume = 0;
		sprites = new ArrayList();
		labels = new ArrayList();
		bufferIndex = 0;

		spinSpeed = 0.195f;
		currentLevel = 1;
		frameNumber = 0L;
		demoStartFrame = 100L;

		// The tables cover char codes 0 to 255, and putTextLayout indexes them directly by
		// character. Every character defaults to width 1.0 and the lines below override some of
		// them.
		for (index = 0; index < 256; ++index) {
			this.charWidths[index] = 1.0F;
		}

		this.charWidths['1'] = 0.655F;
		this.charWidths['5'] = 0.85F;
		this.charWidths['6'] = 0.9F;
		this.charWidths['7'] = 0.9F;
		this.charWidths['8'] = 0.9F;
		this.charWidths['9'] = 0.95F;
		this.charWidths['I'] = 0.4F;
		this.charWidths['V'] = 1.3F;
		this.charWidths['A'] = 1.25F;
		this.charWidths['M'] = 1.4F;
		this.charWidths['E'] = 0.9F;
		this.charWidths['L'] = 0.9F;
		this.charWidths['S'] = 0.85F;
		this.charWidths['P'] = 0.9F;
		this.charWidths['R'] = 1.1F;
		this.charWidths['W'] = 1.3F;
		this.charWidths['O'] = 1.1F;
		this.charWidths['C'] = 1.1F;
		this.charWidths['i'] = 0.4F;
		this.charWidths['x'] = 0.9F;
		this.charWidths['v'] = 0.9F;
		this.charWidths['s'] = 0.9F;
		this.charWidths[':'] = 1.1F;
		this.charWidths['-'] = 0.95F;
		this.charWidths['+'] = 0.95F;
		this.charWidths['('] = 0.7F;
		this.charWidths[')'] = 0.7F;
		this.charWidths[' '] = 0.5F;
		this.charWidths['!'] = 1.0F;
		this.charWidths['?'] = 1.0F;
		this.charWidths[','] = 1.0F;
		this.charWidths['.'] = 0.3F;
		this.charWidths['/'] = 1.0F;
		this.charWidths['\''] = 0.3F;
		this.charWidths['#'] = 1.0F;
		this.charWidths['@'] = 1.0F;
		this.charWidths['$'] = 1.0F;
		this.charWidths['%'] = 1.0F;
		this.charWidths['&'] = 1.0F;
		this.charWidths['*'] = 1.0F;
		// Atlas cells are on a 9 by 9 grid, matching the 1/9 step in putTextLayout. The
		// punctuation cells continue on from 'z' at column 7 row 6, starting with ':' at column 8
		// row 6.
		this.charColumns[':'] = 8;
		this.charRows[':'] = 6;
		this.charColumns['-'] = 0;
		this.charRows['-'] = 7;
		this.charColumns['+'] = 1;
		this.charRows['+'] = 7;
		this.charColumns['('] = 2;
		this.charRows['('] = 7;
		this.charColumns[')'] = 3;
		this.charRows[')'] = 7;
		this.charColumns[' '] = 8;
		this.charRows[' '] = 8;
		this.charColumns['!'] = 4;
		this.charRows['!'] = 7;
		this.charColumns['?'] = 5;
		this.charRows['?'] = 7;
		this.charColumns[','] = 6;
		this.charRows[','] = 7;
		this.charColumns['.'] = 7;
		this.charRows['.'] = 7;
		this.charColumns['/'] = 8;
		this.charRows['/'] = 7;
		this.charColumns['\''] = 0;
		this.charRows['\''] = 8;
		this.charColumns['#'] = 1;
		this.charRows['#'] = 8;
		this.charColumns['@'] = 2;
		this.charRows['@'] = 8;
		this.charColumns['$'] = 3;
		this.charRows['$'] = 8;
		this.charColumns['%'] = 4;
		this.charRows['%'] = 8;
		this.charColumns['&'] = 5;
		this.charRows['&'] = 8;
		this.charColumns['*'] = 6;
		this.charRows['*'] = 8;
		
		int quad;
		
		// Mode 0 holds 30,000 quads: 30,000 × 36 = 1,080,000 floats. The loop fills the first
		// 180,000 index entries, six per quad.
		if (layoutMode == 0)
		{

			vertexData = new float[1080000];
			indexData = new char[1080000];

			extraVertexData = null;
			extraIndexData = null;
			

			int vertex = 0;
			int offset = 0;

			// Two triangles per quad: (0, 1, 2) and (2, 3, 0).
			for (quad = 0; quad < 30000; ++quad) {
				this.indexData[offset] = (char) vertex;
				this.indexData[offset + 1] = (char) (vertex + 1);
				this.indexData[offset + 2] = (char) (vertex + 2);
				this.indexData[offset + 3] = (char) (vertex + 2);
				this.indexData[offset + 4] = (char) (vertex + 3);
				this.indexData[offset + 5] = (char) vertex;
				vertex += 4;
				offset += 6;
			}
			
			if (GameSettings.musicDefault)
			{
				// 72,000 floats hold 2,000 quads of 36 floats each.
				extraVertexData = new float[72000];
				extraIndexData = new char[24000];

				vertex = 0;
				offset = 0;

				for (quad = 0; quad < 2000; ++quad) {
					this.extraIndexData[offset] = (char) vertex;
					
					vertex += 1;
					offset += 1;
				}
			}
		} else {
			// 16,000 quads of 36 floats make 576,000. The loop fills 96,000 index entries, six per
			// quad, in the same triangle pattern as mode 0.
			this.vertexData = new float[576000];
			this.indexData = new char[384000];

			index = 0;
			int offset = 0;

			for (quad = 0; quad < 2000 * 8; ++quad) {
				this.indexData[offset] = (char) index;
				this.indexData[offset + 1] = (char) (index + 1);
				this.indexData[offset + 2] = (char) (index + 2);
				this.indexData[offset + 3] = (char) (index + 2);
				this.indexData[offset + 4] = (char) (index + 3);
				this.indexData[offset + 5] = (char) index;
				index += 4;
				offset += 6;
			}
		}

		if (GameSettings.musicDefault)
		{
			tileSize = 1.0f * 0.10f;
			tileHalfSize = tileSize / 2.0f;
		}
		else{
			tileSize = 1.0f * 0.12019001f;
			tileHalfSize = tileSize / 2.0f;
		}

		// Both half extents start at 1, and the branch below stretches only the longer screen
		// axis.
		this.viewHalfWidth = 1.0F;
		this.viewHalfHeight = 1.0F;
		this.pixelScale = 2.0F;
		this.cellSize = 2.0F;
		
		if (GameSettings.musicDefault)
		{
			hexWidth=1.125f;
			hexHeight =1.0f;
		}
		else {
			
			hexWidth=1.0f;
			hexHeight =0.866f;
		}

		int width = GameRenderer.screenWidth;
		int height = GameRenderer.screenHeight;
		
		// In portrait, width is the short side. For a 1080 × 1920 screen, viewHalfWidth stays 1
		// and viewHalfHeight becomes about 1.778. topInset is still 0 here, because only its
		// initialiser has run.
		if (height > width) {
			
			if (mode == 0) {
				this.viewHalfHeight = 1.0F * height / width;
			} else {
				this.viewHalfHeight = (1.0F * (height - topInset) / width);
			}

		} else if (mode == 0) {
			this.viewHalfWidth = 1.0F * width / height;
		} else {
			this.viewHalfWidth = 1.0F * width / (height - topInset);
		}

		// Each extent is multiplied by the renderer's scale for this scene, which is requested
		// separately for each field.
		this.viewHalfWidth *= GameRenderer.instance.computeScale(this);
		this.viewHalfHeight *= GameRenderer.instance.computeScale(this);
		this.pixelScale *= GameRenderer.instance.computeScale(this);
		// cellSize is derived from viewHalfHeight after scaling, then scaled once more, so it
		// carries the factor twice. With a height ratio of 1.5 and a scale of 1.5, viewHalfHeight
		// is 2.25 and cellSize is 4.5 × 1.5 = 6.75.
		this.cellSize = 2.0F * this.viewHalfHeight;
		this.cellSize *= GameRenderer.instance.computeScale(this);
	}

	/**
	 * Moves an existing 36-float quad to centre (x, y) with the given half sizes, keeping the
	 * template vertex order. For example, x = 0.5 and halfWidth = 0.1 put 0.6 at offsets 0 and 9
	 * and 0.4 at 18 and 27. Depth and uv are untouched. All four alphas become the first vertex's
	 * alpha times opacity, unlike scaleQuad, which scales each alpha separately.
	 */
	final void setQuadVertices(float[] data, int offset, float x, float y, float halfWidth, float halfHeight,
			float opacity) {
		float value = x - halfWidth;

		data[offset + 18] = value;
		data[offset + 27] = value;

		value = x + halfWidth;
		data[offset] = value;
		data[offset + 9] = value;

		value = y - halfHeight;
		data[offset + 1] = value;
		data[offset + 28] = value;

		value = y + halfHeight;
		data[offset + 10] = value;
		data[offset + 19] = value;

		value = opacity * data[offset + 6];
		data[offset + 6] = value;
		data[offset + 15] = value;
		data[offset + 24] = value;
		data[offset + 33] = value;
	}

	/**
	 * Linear congruential step. The 64-bit product is truncated to int and arithmetically shifted
	 * right by 16, and that shifted value becomes the new seed. The result is masked to 0 to
	 * 32767. From seed 0: 2531011 >> 16 gives 38. The next call gives (214013 × 38 + 2531011) >>
	 * 16 = 10663505 >> 16 = 162.
	 */
	int nextRandomB() {
		this.rngSeedB = (int) (214013L * this.rngSeedB + 2531011L) >> 16;
		return this.rngSeedB & 32767;
	}

	/**
	 * Same step as nextRandomB, applied to rngSeedC only.
	 */
	int nextRandomC() {
		this.rngSeedC = (int) (214013L * this.rngSeedC + 2531011L) >> 16;
		return this.rngSeedC & 32767;
	}

	/**
	 * Same step as nextRandomB, applied to rngSeedD only.
	 */
	int nextRandomD() {
		this.rngSeedD = (int) (214013L * this.rngSeedD + 2531011L) >> 16;
		return this.rngSeedD & 32767;
	}

	/**
	 * Needs a current GL context, so it must run on the GL thread. initLayout always runs first.
	 * The menu build and texture loads happen once, but new buffer names are generated on every
	 * call.
	 */
	void initGl() {
		boolean musicDefault = GameSettings.musicDefault;
		GameSettings.getInstance();
		if (GameSettings.enabled)
			zoom = 1.0f;
		

		// Either flag drops zoom to 1.0. Without them it keeps its initial 1.125.
		if (musicDefault)
			zoom = 1.0f;

		initLayout();

		if (needsInit) {
			buildColorSprites();
			board.buildMainMenu();
		}

		// The handles are static, so textures loaded by the first mode-0 scene are reused by every
		// later scene. Scenes in other modes never load textures here and depend on a mode-0 scene
		// having done so.
		if (layoutMode == 0 && bubbleTilesTexture == 0 && textTilesTexture == 0) {
			bubbleTilesTexture = this.loadTexture("bubble_tiles");
			blockTilesTexture = this.loadTexture("block_tiles");
			textTilesTexture = this.loadTexture("text_tiles");
		}

		// glGenBuffers only reserves a name, and the object is created at its first bind. Each
		// name is therefore bound right after it is generated, and ids[0] is reused for every
		// call.
		int[] ids = new int[1];
		GLES20.glGenBuffers(1, ids, 0);
		tileVertexBuffer = ids[0];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, tileVertexBuffer);
		ids[0] = 0;
		GLES20.glGenBuffers(1, ids, 0);
		tileIndexBuffer = ids[0];
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, tileIndexBuffer);
		ids[0] = 0;
		GLES20.glGenBuffers(1, ids, 0);
		lineIndexBuffer = ids[0];
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, lineIndexBuffer);
		ids[0] = 0;
		GLES20.glGenBuffers(1, ids, 0);
		blockVertexBuffer = ids[0];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, blockVertexBuffer);
		ids[0] = 0;
		GLES20.glGenBuffers(1, ids, 0);
		textVertexBuffer = ids[0];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textVertexBuffer);
		ids[0] = 0;
		GLES20.glGenBuffers(1, ids, 0);
		backgroundVertexBuffer = ids[0];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, backgroundVertexBuffer);
		ids[0] = 0;
		GLES20.glGenBuffers(1, ids, 0);
		overlayVertexBuffer = ids[0];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, overlayVertexBuffer);
		ids[0] = 0;
		GLES20.glGenBuffers(1, ids, 0);
		lineVertexBuffer = ids[0];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, lineVertexBuffer);
		// Cleared last, so a second initGl skips the sprite and menu build but still creates fresh
		// buffers.
		needsInit = false;
	}

	/**
	 * Any name other than "bubble_tiles" or "block_tiles" selects the text atlas. A decode
	 * exception is printed and leaves bitmap null. The stream is closed in the finally block and
	 * close errors are ignored. The new texture is still bound on return.
	 */
	int loadTexture(String name) {
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		int texture = ids[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		InputStream stream;
		if (name.equals("bubble_tiles")) {
			stream = BubbleShooterReduxGLSurfaceViewStandardActivity.instance.getApplicationContext().getResources()
					.openRawResource(com.velredex.bubbleshooterreduxorbital.R.raw.bubble_tiles);
		} else if (name.equals("block_tiles")) {
			stream = BubbleShooterReduxGLSurfaceViewStandardActivity.instance.getApplicationContext().getResources()
					.openRawResource(com.velredex.bubbleshooterreduxorbital.R.raw.block_tiles);
		} else {
			stream = BubbleShooterReduxGLSurfaceViewStandardActivity.instance.getApplicationContext().getResources()
					.openRawResource(com.velredex.bubbleshooterreduxorbital.R.raw.text_tiles);
		}

		Bitmap bitmap = null;

		try {
			try {
				bitmap = BitmapFactory.decodeStream(stream);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}

		}

		// The min filter LINEAR_MIPMAP_LINEAR needs the mipmaps generated below, after the upload.
		// ES 2.0 allows REPEAT wrapping and mipmapping only on power-of-two sizes.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, 0);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		return texture;
	}

	/**
	 * Posts an interstitial after 2 seconds from a background thread, so the GL thread never
	 * sleeps. The flag is cleared as soon as the post is queued, not when the ad closes, so
	 * another call may schedule again after that.
	 */
	void scheduleInterstitial() {
		if (this.delayPending) {
			return;
		}

		this.delayPending = true;
		(new Thread() {
			public void run() {
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Ad views belong to the UI thread, so the show call is posted there. Its
				// completion callback does nothing.
				BubbleShooterReduxGLSurfaceViewStandardActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						AdController.instance.showInterstitial(new Runnable() {
							public void run() {
							}
						});
					}
				});
				GlScene.this.delayPending = false;
			}
		}).start();
	}

	/**
	 * Advances and prunes sprites, bumps frameNumber, then draws the overlay and menu. In mode 0
	 * it also hides the banner while demo play runs (demoStartFrame > 0) and shows it again once a
	 * player's game runs (0).
	 */
	public void drawFrame(GL10 gl, GameRenderer renderer) {

		if (!overlayHidden && demoStartFrame > 0L && layoutMode == 0) {
			if (BubbleShooterReduxGLSurfaceViewStandardActivity.instance.adBanner != null)
				BubbleShooterReduxGLSurfaceViewStandardActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						BubbleShooterReduxGLSurfaceViewStandardActivity.instance.adBanner.setVisibility(View.INVISIBLE);
					}
				});

			overlayHidden = true;
		}

		if (overlayHidden && demoStartFrame == 0L && layoutMode == 0) {
			if (BubbleShooterReduxGLSurfaceViewStandardActivity.instance.adBanner != null)
				BubbleShooterReduxGLSurfaceViewStandardActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						// The banner becomes visible only if the ad controller allows banners, but
						// overlayHidden is cleared either way so this branch does not repeat.
						if (AdController.instance.bannerEnabled)
							BubbleShooterReduxGLSurfaceViewStandardActivity.instance.adBanner.setVisibility(View.VISIBLE);
					}
				});
			overlayHidden = false;
		}

		// A zero handle means textures are not loaded. refresh calls updateState(true, false,
		// false), which does nothing in this class unless a subclass overrides it.
		if (bubbleTilesTexture == 0)
			this.refresh();

		++frameNumber;
		int count = sprites.size();

		// Drop sprites that have finished.
		for (int index = 0; index < count; ++index) {
			// After a removal the list shifts down, so index and count are both decremented to
			// visit the sprite that moved into this slot.
			Sprite sprite = (Sprite) sprites.get(index);
			if (!sprite.advance()) {
				sprites.remove(sprite);
				--index;
				--count;
			}
		}

		// drawOverlay is empty here, so only a subclass override draws anything before the menu.
		this.drawOverlay(gl, renderer);
		
		drawMenu(gl, renderer);
	}

	void onPause() {
	}

	public void drawOverlay(GL10 gl, GameRenderer renderer) {
	}

	/**
	 * The menu is animated before its meshes and button buffers are uploaded, so each frame
	 * uploads the updated positions.
	 */
	public void drawMenu(GL10 gl, GameRenderer renderer) {

		board.animateMenu();
		board.uploadMenuMesh(gl, renderer);
		board.uploadTitleMesh(gl, renderer);
		board.uploadButtonBuffers(gl, renderer);
	}

	/**
	 * Writes two 8-float vertices, not four: position xyzw with w = 0, then rgba. This is the
	 * 32-byte stride, colour-at-16 layout that drawHighlights draws as GL_LINES. Returns offset +
	 * 16.
	 */
	final int putColoredQuad(float[] data, int offset, float x1, float y1, float z1, float x2, float y2,
			float z2, float red1, float green1, float blue1, float red2, float green2, float blue2, float opacity) {
		data[offset] = x1;
		data[offset + 1] = y1;
		data[offset + 2] = z1;
		data[offset + 3] = 0.0F;

		data[offset + 4] = red1;
		data[offset + 5] = green1;
		data[offset + 6] = blue1;
		data[offset + 7] = opacity;

		data[offset + 8] = x2;
		data[offset + 9] = y2;
		data[offset + 10] = z2;
		data[offset + 11] = 0.0F;

		data[offset + 12] = red2;
		data[offset + 13] = green2;
		data[offset + 14] = blue2;
		data[offset + 15] = opacity;
		return offset + 16;
	}

	/**
	 * Writes one 36-float quad centred on (x, y) in template vertex order. Its colour slots come
	 * from the sprite's fields: wallBounceX, wallBounceY and friction for the two bottom vertices,
	 * and airDrag, spin and maxSpeed for the two top ones. The uv range is only 0.001 wide in each
	 * direction. Returns offset + 36.
	 */
	int putSprite(float[] data, int offset, Sprite sprite, float x, float y, float width, float height,
			float opacity) {
		float halfWidth = width / 2.0f;
		float negHalfWidth = width / -2.0F;
		float halfHeight = height / 2.0F;
		float negHalfHeight = height / -2.0F;

		data[offset] = x + halfWidth;
		data[offset + 1] = y + negHalfHeight;
		data[offset + 2] = 0.0F;
		data[offset + 3] = sprite.wallBounceX;
		data[offset + 4] = sprite.wallBounceY;
		data[offset + 5] = sprite.friction;
		data[offset + 6] = opacity;
		data[offset + 7] = 0.16666667F;
		data[offset + 8] = 0.501001F;
		data[offset + 9] = x + halfWidth;
		data[offset + 10] = y + halfHeight;
		data[offset + 11] = 0.0F;
		data[offset + 12] = sprite.airDrag;
		data[offset + 13] = sprite.spin;
		data[offset + 14] = sprite.maxSpeed;
		data[offset + 15] = opacity;
		data[offset + 16] = 0.16666667F;
		data[offset + 17] = 0.5F;
		data[offset + 18] = x + negHalfWidth;
		data[offset + 19] = y + halfHeight;
		data[offset + 20] = 0.0F;
		data[offset + 21] = sprite.airDrag;
		data[offset + 22] = sprite.spin;
		data[offset + 23] = sprite.maxSpeed;
		data[offset + 24] = opacity;
		data[offset + 25] = 0.16766767F;
		data[offset + 26] = 0.5F;
		data[offset + 27] = x + negHalfWidth;
		data[offset + 28] = y + negHalfHeight;
		data[offset + 29] = 0.0F;
		data[offset + 30] = sprite.wallBounceX;
		data[offset + 31] = sprite.wallBounceY;
		data[offset + 32] = sprite.friction;
		data[offset + 33] = opacity;
		data[offset + 34] = 0.16766767F;
		data[offset + 35] = 0.501001F;
		return offset + 36;
	}

	/**
	 * Copies the 36-float template, then repositions it and multiplies each vertex's alpha by
	 * opacity through scaleQuad. Returns offset + 36.
	 */
	final int copyQuadTemplate(float[] data, int offset, float[] template, float x, float y, float halfWidth,
			float halfHeight, float opacity) {
		System.arraycopy(template, 0, data, offset, 36);
		this.scaleQuad(data, offset, x, y, halfWidth, halfHeight, opacity);
		return offset + 36;
	}

	/**
	 * Same as putTextLayout with pulsing off.
	 */
	int putText(float[] data, int offset, Sprite sprite, float scale, float opacity, long time) {
		return this.putTextLayout(data, offset, sprite, scale, opacity, false, time);
	}

	/**
	 * Writes one 36-float quad per character of sprite.label and returns offset + 36 × label
	 * length. The points field chooses the mode. With 0 the text is centred and laid out stepping
	 * x by -width. With 1 it is read from its last character and steps x by +width. Other values
	 * skip centring but step like 0.
	 */
	int putTextLayout(float[] data, int offset, Sprite sprite, float scale, float opacity, boolean pulse,
			long time) {
		// Pulsing cycles size from 0.75 to 0.995 times scale every 50 time units. At time 130, 130
		// % 50 = 30 gives (0.15 + 0.75) × scale = 0.9 × scale.
		float size = pulse ? (time % 50L / 200.0F + 0.75F) * scale : scale;

		// Glyphs are spaced by 1.1 × radius times their width factor, and each glyph quad is 2.32
		// × radius square before size is applied.
		float radius = sprite.radius;
		float advance = 1.1F * radius;
		float glyphWidth = radius * 2.32F;
		float glyphHeight = radius * 2.32F;
		float x = sprite.centerX;
		float y = sprite.centerY;
		int index;
		char ch;
		float width;
		// For "AB" at radius 1, advance is 1.1 and the widths are 1.375 and 1.1. The total starts
		// at -1.1, so it is 1.375 and half is 0.6875. x moves by +0.6875 - 0.6875 / 2 = +0.34375,
		// and the glyphs then step toward -x. When collided is set, every glyph uses the plain
		// advance, which makes the text monospaced.
		if (sprite.points == 0) {
			// Centre the text on centerX.
			float total = -advance;
			for (index = 0; index < sprite.label.length(); ++index) {
				ch = sprite.label.charAt(index);
				if (sprite.collided) {
					width = advance;
				} else {
					width = this.charWidths[ch] * advance;
				}

				total += width;
			}

			float half = total / 2.0F;
			x += half;
			if (sprite.label.length() > 0) {
				x -= half / sprite.label.length();
			}
		}

		boolean afterColon = false;

		for (index = 0; index < sprite.label.length(); ++index) {
			// Reading from the end with x stepping by +width keeps the label in reading order
			// while the layout grows the other way.
			if (sprite.points == 1) {
				String label = sprite.label;
				ch = label.charAt(label.length() - index - 1);
			} else {
				ch = sprite.label.charAt(index);
			}

			float column = this.charColumns[ch];
			float row = this.charRows[ch];
			if (sprite.collided) {
				width = advance;
			} else {
				width = this.charWidths[ch] * advance;
			}

			// Digits 0 to 8 fill row 0 and '9' starts row 1, followed by 'A' (65 - 55 = 10) at
			// column 1 row 1. 'M' lands at cell 22, column 4 row 2. Lower case begins at cell 36
			// ('a' is column 0 row 4). Characters with no table entry keep column 0 row 0, the
			// cell of '0'.
			if (ch >= '0' && ch <= '8') {
				column = ch - 48;
				row = 0.0F;
			} else if (ch == '9') {
				row = 1.0F;
				column = 0.0F;
			} else if (ch >= 'A' && ch <= 'Z') {
				int cell = ch - 55;
				column = cell % 9;
				row = cell / 9;
			} else if (ch >= 'a' && ch <= 'z') {
				int cell = ch - 61;
				column = cell % 9;
				row = cell / 9;
			}

			float texU = column * 0.11111111F;
			float texV = row * 0.11111111F;
			float waveX;
			float waveY;
			// Flying text wobbles with phase time / 50. Text with frames set wobbles half as fast
			// and scales size by frames / 50 below 50 and by (200 - frames) / 50 above 150. For
			// example, frames 25 and frames 175 each multiply size by 0.5. The x and y offsets
			// share one phase, so each glyph moves along a diagonal.
			if (sprite.flying) {
				float amplitude = sprite.radius * 0.06F;
				double phase = time / 50.0F + index + texU + texV + x;
				waveX = amplitude * (float) Math.sin(phase);
				waveY = sprite.radius * 0.06F * (float) Math.sin(phase);
			} else if (sprite.frames > 0) {
				float amplitude = sprite.radius * 0.06F;
				double phase = time / 100.0F + index + texU + texV + x;
				waveX = amplitude * (float) Math.sin(phase);
				waveY = sprite.radius * 0.06F * (float) Math.sin(phase);
				int frames = sprite.frames;
				if (frames < 50) {
					size = size * frames / 50.0F;
				}

				if (frames > 150) {
					size = size * (200 - frames) / 50.0F;
				}
			} else {
				waveY = 0.0F;
				waveX = 0.0F;
			}

			float halfWidth = glyphWidth / 2.0F;
			int points = sprite.points;
			// Only the offset from x is multiplied by size, so scaling shrinks each glyph about
			// its own anchor. For points 1, subtracting advance - width pulls narrower glyphs
			// inward by the space they do not use.
			data[offset] = (halfWidth - (points == 1 ? advance - width : 0.0F) + waveX) * size + x;
			float bottom = y + (-glyphHeight / 2.0F - waveY) * size;
			data[offset + 1] = bottom;
			data[offset + 2] = 0.0F;
			boolean launched = sprite.launched;
			// The ':' itself keeps the normal colours, because afterColon is set only after its
			// quad is written. The alternate fields fill the rgb slots in the order written here,
			// which differs between vertices.
			if (launched && afterColon) {
				data[offset + 3] = sprite.altWallBounceX;
				data[offset + 4] = sprite.altFriction;
				data[offset + 5] = sprite.altWallBounceY;
				data[offset + 6] = opacity;
			} else {
				data[offset + 3] = sprite.wallBounceX;
				data[offset + 4] = sprite.wallBounceY;
				data[offset + 5] = sprite.friction;
				data[offset + 6] = opacity;
			}

			// Vertex 0 (right, bottom) takes (u, v + 1/9), vertex 1 (right, top) takes (u, v), and
			// the two left vertices take u + 1/9. u therefore grows toward negative x, the same
			// orientation as quadTemplate.
			data[offset + 7] = texU;
			float texBottom = texV + 0.11111111F;
			data[offset + 8] = texBottom;
			data[offset + 9] = (halfWidth - (points == 1 ? advance - width : 0.0F) + waveX) * size + x;
			float top = y + (glyphHeight / 2.0F + waveY) * size;
			data[offset + 10] = top;
			data[offset + 11] = 0.0F;
			if (launched && afterColon) {
				data[offset + 12] = sprite.altAirDrag;
				data[offset + 13] = sprite.altMaxSpeed;
				data[offset + 14] = sprite.altSpin;
				data[offset + 15] = opacity;
			} else {
				data[offset + 12] = sprite.airDrag;
				data[offset + 13] = sprite.spin;
				data[offset + 14] = sprite.maxSpeed;
				data[offset + 15] = opacity;
			}

			data[offset + 16] = texU;
			data[offset + 17] = texV;
			float negHalfWidth = -glyphWidth / 2.0F;
			data[offset + 18] = (negHalfWidth - (points == 1 ? advance - width : 0.0F) - waveX) * size + x;
			data[offset + 19] = top;
			data[offset + 20] = 0.0F;
			if (launched && afterColon) {
				data[offset + 21] = sprite.altAirDrag;
				data[offset + 22] = sprite.altMaxSpeed;
				data[offset + 23] = sprite.altSpin;
				data[offset + 24] = opacity;
			} else {
				data[offset + 21] = sprite.airDrag;
				data[offset + 22] = sprite.spin;
				data[offset + 23] = sprite.maxSpeed;
				data[offset + 24] = opacity;
			}

			float texRight = texU + 0.11111111F;
			data[offset + 25] = texRight;
			data[offset + 26] = texV;
			data[offset + 27] = (negHalfWidth - (points == 1 ? advance - width : 0.0F) - waveX) * size + x;
			data[offset + 28] = bottom;
			data[offset + 29] = 0.0F;
			if (launched && afterColon) {
				data[offset + 30] = sprite.altWallBounceX;
				data[offset + 31] = sprite.altFriction;
				data[offset + 32] = sprite.altWallBounceY;
				data[offset + 33] = opacity;
			} else {
				data[offset + 30] = sprite.wallBounceX;
				data[offset + 31] = sprite.wallBounceY;
				data[offset + 32] = sprite.friction;
				data[offset + 33] = opacity;
			}

			data[offset + 34] = texRight;
			data[offset + 35] = texBottom;
			// Each glyph takes exactly one 36-float quad, so the step here must stay equal to the
			// number of floats written above.
			offset += 36;
			if (points == 1) {
				x += width;
			} else {
				x -= width;
			}

			// Characters after a colon use the alternate colours.
			if (ch == ':') {
				afterColon = true;
			}
		}

		return offset;
	}

	void refresh() {
		this.updateState(true, false, false);
	}

	/**
	 * Empty in this class; refresh reaches subclass code only through an override.
	 */
	void updateState(boolean first, boolean second, boolean third) {
	}

	public void showAd() {
		BubbleShooterReduxGLSurfaceViewStandardActivity.helper.showAd();
	}

	public void hideAd() {
		BubbleShooterReduxGLSurfaceViewStandardActivity.helper.hideAd();
	}

	/**
	 * Logs every pending error under the tag "GLE", prefixed with the given label, and returns
	 * once glGetError reports GL_NO_ERROR.
	 */
	void checkGlError(GL10 gl, String label) {

		// GL can hold several error flags, so the loop reads until GL_NO_ERROR and logs each one.
		while (true) {
			int error = gl.glGetError();
			if (error == GLES20.GL_NO_ERROR) {
				return;
			}

			Log.e("GLE", label + ": glError " + error);
		}
	}

	/**
	 * Takes no offset, so it recolours only the first quad (floats 0 to 35) of data. It sets rgba
	 * on all four vertices at floats 3 to 6 of each 9-float vertex.
	 */
	final void setVertexColors(float[] data, float red, float green, float blue, float opacity) {
		data[30] = red;
		data[21] = red;
		data[12] = red;
		data[3] = red;

		data[31] = green;
		data[22] = green;
		data[13] = green;
		data[4] = green;

		data[32] = blue;
		data[23] = blue;
		data[14] = blue;
		data[5] = blue;

		data[33] = opacity;
		data[24] = opacity;
		data[15] = opacity;
		data[6] = opacity;
	}

	public void uploadVertices() {
		// Precondition: tileCount holds a float count. For example, 720 floats become 20 quads. A
		// second call before the count is refilled would divide it again.
		tileCount /= 36;

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, tileVertexBuffer);
		// The capacity is compared in bytes (4 per float). A new buffer is given twice the needed
		// bytes (tileCount × 288), so later frames up to double the size reuse it. For 20 quads,
		// 2,880 bytes are needed and 5,760 allocated.
		if (vertexBuffers[bufferIndex] == null
				|| vertexBuffers[bufferIndex].capacity() * 4 < tileCount * 6 * 6 * 4) {
			if (vertexBuffers[bufferIndex] != null) {
				((Buffer) vertexBuffers[bufferIndex]).clear();
			}
			// Logs the requested byte size and quad count before allocating, and the new buffer's
			// capacity against the needed bytes after.
			Log.e("MEM", "3alloc " + tileCount * 6 * 6 * 8 + " tile=" + tileCount);
			vertexBuffers[bufferIndex] = ByteBuffer.allocateDirect(tileCount * 6 * 6 * 8)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			Log.e("MEM", "3alloc "
					+ (vertexBuffers[bufferIndex] + " " + (vertexBuffers[bufferIndex] == null ? 0
							: vertexBuffers[bufferIndex].capacity())
							+ " " + (tileCount * 6 * 6 * 4)));
		} else {
			((Buffer) vertexBuffers[bufferIndex]).clear();
		}

		((Buffer) vertexBuffers[bufferIndex].put(vertexData, 0, tileCount * 36)).position(0);

		// The data is uploaded again every call.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, tileCount * 6 * 6 * 4, vertexBuffers[bufferIndex], GLES20.GL_DYNAMIC_DRAW);
	}

	public void drawScene(GL10 gl, GameRenderer renderer, Rect viewport) {
		GLES20.glViewport((int) (1.0f * viewport.left), (int) (1.0f * viewport.top), (int) (1.0f * viewport.width()),
				(int) (1.0f * viewport.height()));
		this.checkGlError(gl, "glViewport");

		// Projection and modelview are rebuilt on every call from the current half extents, so a
		// change to viewHalfWidth or viewHalfHeight takes effect on the next draw.
		Matrix4 matrix = new Matrix4();
		matrix.setOrtho(-this.viewHalfWidth, this.viewHalfWidth, this.viewHalfHeight, -this.viewHalfHeight, -1.0F,
				1.0F);

		GLES20.glUniformMatrix4fv(projectionUniform, 1, false, matrix.toArray(), 0);
		this.checkGlError(gl, "glUniformMatrix4fv");
		matrix = new Matrix4();
		matrix.translate(new Vector3(0.0F, 0.0F, -1.0F));

		GLES20.glUniformMatrix4fv(modelviewUniform, 1, false, matrix.toArray(), 0);
		this.checkGlError(gl, "glUniformMatrix4fv");

		GLES20.glBlendColor(1.0F, 1.0F, 1.0F, 1.0F);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glUniform1i(textureUniform, 0);
		this.checkGlError(gl, "glUniform1i");

		this.drawContent(gl, renderer, viewport);

		// State 11 or 21 draws the tile pass with the block atlas, and every other state uses the
		// bubble atlas.
		if (sceneState == 11 || sceneState == 21)
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blockTilesTexture);
		else
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bubbleTilesTexture);

		matrix = new Matrix4();
		matrix.translate(new Vector3(0.0F, 0.0F, -1.0F));

		GLES20.glUniformMatrix4fv(modelviewUniform, 1, false, matrix.toArray(), 0);
		// glVertexAttribPointer records whichever array buffer is bound when it is called. Each
		// pass therefore binds its vertex buffer first and then sets the three pointers again.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, tileVertexBuffer);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, tileIndexBuffer);
		// The stride is 36 bytes, with colour at byte 12 and uv at byte 28, matching the 9-float vertex.
		GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 36, 0);
		GLES20.glVertexAttribPointer(colorAttrib, 4, GLES20.GL_FLOAT, false, 36, 12);
		GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 36, 28);
		// Two triangles, 6 indices, are drawn per quad.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, tileCount * 6, GLES20.GL_UNSIGNED_SHORT, 0);

		// Text pass: tileVertexBuffer is replaced by textVertexBuffer, and the index buffer is
		// reused.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textTilesTexture);
		matrix = new Matrix4();
		matrix.translate(new Vector3(0.0F, 0.0F, -1.0F));

		GLES20.glUniformMatrix4fv(modelviewUniform, 1, false, matrix.toArray(), 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textVertexBuffer);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, tileIndexBuffer);
		GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 36, 0);
		GLES20.glVertexAttribPointer(colorAttrib, 4, GLES20.GL_FLOAT, false, 36, 12);
		GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 36, 28);
		// The text and background passes reuse the tile index buffer. That makes board.vertexCount
		// and board.overlayCount quad counts, and they are bounded by that buffer's length.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.board.vertexCount * 6, GLES20.GL_UNSIGNED_SHORT, 0);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textTilesTexture);
		matrix = new Matrix4();
		matrix.translate(new Vector3(0.0F, 0.0F, -1.0F));
		// Only the background pass uses a rotated modelview. The text and tile passes keep the
		// plain z = -1 translation.
		matrix.rotate(-27.000002F);
		GLES20.glUniformMatrix4fv(modelviewUniform, 1, false, matrix.toArray(), 0);

		// updateButtons runs after the rotated modelview is set and before the background buffer
		// is bound.
		this.board.updateButtons(gl, renderer, viewport);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, backgroundVertexBuffer);
		this.checkGlError(gl, "glBindBuffer");
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, tileIndexBuffer);
		this.checkGlError(gl, "glBindBuffer");
		GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 36, 0);
		GLES20.glVertexAttribPointer(colorAttrib, 4, GLES20.GL_FLOAT, false, 36, 12);
		GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 36, 28);
		this.checkGlError(gl, "glVertexAttribPointer");
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.board.overlayCount * 6, GLES20.GL_UNSIGNED_SHORT, 0);
		this.checkGlError(gl, "glDrawElements 1 " + this.board.overlayCount);
	}

	public void drawHighlights(GL10 gl, GameRenderer renderer, Rect viewport) {

		// The colour and depth buffers are cleared in layout mode 0 even when the
		// highlight pass below is skipped.
		if (layoutMode == 0) {
			// Black with depth cleared, so every frame in mode 0 starts from an empty target
			// before any scene pass draws.
			GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		}

		// The line pass runs only when GameSettings.musicDefault is set, which is also the only
		// case where the constructor allocates extraVertexData.
		if (!GameSettings.musicDefault)
			return;

		// Switching to the colour program means the attribute and uniform locations must be
		// queried for it. The results are written into the shared static fields, replacing the
		// textured program's values.
		GLES20.glUseProgram(renderer.colorProgram);
		this.checkGlError(gl, "glUseProgram");
		positionAttrib = GLES20.glGetAttribLocation(renderer.colorProgram, "Position");
		colorAttrib = GLES20.glGetAttribLocation(renderer.colorProgram, "Color");

		GLES20.glEnableVertexAttribArray(positionAttrib);
		GLES20.glEnableVertexAttribArray(colorAttrib);
		projectionUniform = GLES20.glGetUniformLocation(renderer.colorProgram, "Projection");
		modelviewUniform = GLES20.glGetUniformLocation(renderer.colorProgram, "Modelview");

		Matrix4 matrix = new Matrix4();
		matrix.setOrtho(-this.viewHalfWidth, this.viewHalfWidth, this.viewHalfHeight, -this.viewHalfHeight, -1.0F,
				1.0F);
		GLES20.glUniformMatrix4fv(projectionUniform, 1, false, matrix.toArray(), 0);
		matrix = new Matrix4();
		matrix.translate(new Vector3(0.0F, 0.0F, -1.0F));
		GLES20.glUniformMatrix4fv(modelviewUniform, 1, false, matrix.toArray(), 0);
		GLES20.glBlendColor(1.0F, 1.0F, 1.0F, 1.0F);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glViewport((int) (1.0f * viewport.left), (int) (1.0f * viewport.top), (int) (1.0f * viewport.width()),
				(int) (1.0f * viewport.height()));
		this.checkGlError(gl, "glViewport");

		matrix = new Matrix4();
		matrix.translate(new Vector3(0.0F, 0.0F, -1.0F));

		GLES20.glUniformMatrix4fv(modelviewUniform, 1, false, matrix.toArray(), 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, lineVertexBuffer);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, lineIndexBuffer);
		// The 32-byte stride matches putColoredQuad's vertex layout: 4 position floats followed by
		// 4 colour floats at byte 16. No texture coordinate attribute is set for this pass.
		GLES20.glVertexAttribPointer(positionAttrib, 4, GLES20.GL_FLOAT, false, 32, 0);
		GLES20.glVertexAttribPointer(colorAttrib, 4, GLES20.GL_FLOAT, false, 32, 16);

		// quadCount is used directly as the number of indices.
		GLES20.glDrawElements(GLES20.GL_LINES, this.board.quadCount, GLES20.GL_UNSIGNED_SHORT, 0);
		this.checkGlError(gl, "glDrawElements 2 " + this.board.quadCount);
	}

	/**
	 * Narrows each component to float and stores it without clamping.
	 */
	void setTintDouble(double red, double green, double blue, double opacity) {

		this.tintRed = (float) red;
		this.tintGreen = (float) green;
		this.tintBlue = (float) blue;
		this.tintAlpha = (float) opacity;
	}

	void setTint(float red, float green, float blue, float opacity) {
		tintRed = red;
		tintGreen = green;
		tintBlue = blue;
		tintAlpha = opacity;
	}

	/**
	 * Indices 1 to 8 pick preset colours. Index 0 and 9 to 1000 leave the tint unchanged. Values
	 * above 1000 are split into bytes divided by 256, so a full byte gives about 0.996. For
	 * example, 0xFF8000 gives red 255/256, green 128/256 = 0.5 and blue 0, at the given opacity.
	 */
	void setTintForIndex(int colorIndex, float opacity) {

		if (colorIndex == 1)
			this.setTintDouble(1.0D, 0.3D, 0.3D, opacity);

		if (colorIndex == 2)
			this.setTintDouble(0.3D, 1.0D, 0.3D, opacity);

		if (colorIndex == 3)
			this.setTintDouble(0.3D, 0.3D, 1.0D, opacity);

		if (colorIndex == 4)
			this.setTint(1.0F, 0.0F, 1.0F, opacity);

		if (colorIndex == 6)
			this.setTint(0.0F, 1.0F, 1.0F, opacity);

		if (colorIndex == 5)
			this.setTint(1.0F, 1.0F, 0.0F, opacity);

		if (colorIndex == 7)
			this.setTintDouble(0.6D, 1.0D, 0.3D, opacity);

		if (colorIndex == 8)
			this.setTintDouble(1.0D, 0.6D, 0.3D, opacity);

		// Values above 1000 are packed 0xRRGGBB colours.
		if (colorIndex > 1000)
			this.setTint((colorIndex >> 16 & 255) / 256.0F, (colorIndex >> 8 & 255) / 256.0F,
					(colorIndex & 255) / 256.0F, opacity);

	}

	/**
	 * The count is in bytes, so 144 bytes copy 36 floats. A count that is not a multiple of 4 is
	 * rounded down.
	 */
	void copyFloatsAt(float[] target, int offset, float[] source, int byteCount) {
		byteCount /= 4;

		for (int index = 0; index < byteCount; ++index) {
			target[index + offset] = source[index];
		}

	}

	/**
	 * Same as copyFloatsAt with the target offset fixed at 0.
	 */
	void copyFloats(float[] target, float[] source, int byteCount) {
		byteCount /= 4;

		for (int index = 0; index < byteCount; ++index) {
			target[index] = source[index];
		}

	}

	/**
	 * The dialog must be built on the UI thread. Choosing "Yes" queues quitGame on the GL thread
	 * through glView.queueEvent, so game teardown runs with the GL context current. "No" only
	 * dismisses the dialog.
	 */
	void showEndGameDialog() {
		BubbleShooterReduxGLSurfaceViewStandardActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						BubbleShooterReduxGLSurfaceViewStandardActivity.instance);
				builder.setTitle("End Game?");
				builder.setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BubbleShooterReduxGLSurfaceViewStandardActivity.glView.queueEvent(new Runnable() {
							public void run() {
								GlScene.this.quitGame();
							}
						});
					}
				});
				builder.setNegativeButton("No", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	void playBubbleSound() {
		// Plays only in mode 0, only with sound effects on, and only during a player's game
		// (demoStartFrame 0). Volume is a 0 to 100 percentage, so 80 becomes 0.8 for both
		// channels.
		if (layoutMode == 0 && GameSettings.getInstance().sfxOn == 1 && demoStartFrame == 0L)
			BubbleShooterReduxGLSurfaceViewStandardActivity.helper.playSound(4,
					GameSettings.getInstance().sfxVolume / 100.0F,
					GameSettings.getInstance().sfxVolume / 100.0F);
	}

	/**
	 * Repositions the quad exactly like setQuadVertices, but multiplies each vertex's alpha
	 * separately. A template with alpha 1 and opacity 0.5 therefore ends with 0.5 at offsets 6,
	 * 15, 24 and 33.
	 */
	final void scaleQuad(float[] data, int offset, float x, float y, float halfWidth, float halfHeight,
			float opacity) {
		float value = x - halfWidth;

		data[offset + 18] = value;
		data[offset + 27] = value;

		value = x + halfWidth;
		data[offset] = value;
		data[offset + 9] = value;

		value = y - halfHeight;
		data[offset + 1] = value;
		data[offset + 28] = value;

		value = y + halfHeight;
		data[offset + 10] = value;
		data[offset + 19] = value;

		data[offset + 6] *= opacity;
		data[offset + 15] *= opacity;
		data[offset + 24] *= opacity;
		data[offset + 33] *= opacity;
	}
}
