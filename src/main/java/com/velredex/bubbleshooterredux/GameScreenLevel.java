package com.velredex.bubbleshooterredux;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import glmath.Matrix4;
import glmath.Vector3;

/**
 * Gameplay screen with a rotating hexagonal bubble grid, a queue of shots
 * and save/restore of the running game.
 */
public final class GameScreenLevel extends GlScene {

    long levelStartFrame;
    int levelCount;
    float touchDeltaX;
    long nextActionTime;
    float touchDeltaY;
    boolean touchActive;
    List<Object> pendingSpawns;
    boolean canAim;
    int remainingTargets;
    float panelSlide;
    long lastShotTime;

    /** Shot start x, start y and heading; -999 in slot 0 means no pending shot. */
    float[] aimPosition = new float[3];

    float[] particleVelX = new float[128];
    float[] particleVelY = new float[128];
    float[] particleLife = new float[128];
    float[] particleSize = new float[128];
    float[] particleAngle = new float[128];
    float[] particleAlpha = new float[128];

    /** Main bubble grid. [row][col] = 0 for empty, 10-20 for colours, 'd' for anchors. */
    char[][] grid = new char[35][35];
    /** Bubble hidden below the main bubble of each cell. */
    char[][] gridOverlay = new char[35][35];
    float[][] gridX = new float[35][35];
    float[][] gridY = new float[35][35];
    /** Per-cell polar angle around the centre. */
    float[][] gridAngle = new float[35][35];
    /** Per-cell polar radius from the centre. */
    float[][] gridRadius = new float[35][35];
    float[][] gridDistance = new float[35][35];
    float[][] gridHeading = new float[35][35];
    float[][] gridTimer = new float[35][35];
    float[][] gridHits = new float[35][35];
    /** Scale animation factor (1.0 = normal size, negative = appearing from outside). */
    float[][] gridScale = new float[35][35];
    float[][] gridGlow = new float[35][35];

    /** Per-colour bubble counts. */
    short[] bubbleCounts = new short[21];

    int hoverRow = 999;
    int hoverCol = 999;

    /** Per-cell marks used by the flood fills. */
    char[][] visitMarks = new char[35][35];

    final float bubbleRadius = 0.8F;
    final float cellSize2 = 0.08F;

    // Quad templates: x, y, z, rgba(4), u, v per vertex (9 floats), 4 vertices (36 floats)
    float[] templateA = new float[] {
            0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 1F, 0.25F, 0.25F,
            0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 1F, 0.25F, 0.0F,
            -0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 1F, 0.5F, 0.0F,
            -0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 1F, 0.5F, 0.25F
        };
    float[] templateB = new float[] {
            0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 1F, 0.25F, 0.5F,
            0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 1F, 0.25F, 0.25F,
            -0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 1F, 0.5F, 0.25F,
            -0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 1F, 0.5F, 0.5F
        };
    float[] templateC = new float[] {
            0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 0.25F, 0.5F, 0.25F,
            0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 0.25F, 0.5F, 0.0F,
            -0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 0.25F, 0.75F, 0.0F,
            -0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 0.25F, 0.75F, 0.25F
        };
    float[] templateD = new float[] {
            0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 0.5F, 0.5F, 0.5F,
            0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 0.5F, 0.5F, 0.25F,
            -0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 0.5F, 0.75F, 0.25F,
            -0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 0.5F, 0.75F, 0.5F
        };
    float[] templateE = new float[] {
            0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 0.75F, 0.5F, 0.5F,
            0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 0.75F, 0.5F, 0.25F,
            -0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 0.75F, 0.75F, 0.25F,
            -0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 0.75F, 0.75F, 0.5F
        };
    float[] templateF = new float[] {
            0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 1F, 0.75F, 0.25F,
            0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 1F, 0.75F, 0.0F,
            -0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 1F, 1F, 0.0F,
            -0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 1F, 1F, 0.25F
        };
    float[] templateG = new float[] {
            0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 1F, 0.75F, 0.25F,
            0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 1F, 0.75F, 0.0F,
            -0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 1F, 1F, 0.0F,
            -0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 1F, 1F, 0.25F
        };
    float[] templateH = new float[] {
            0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 1F, 0.75F, 0.5F,
            0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 1F, 0.75F, 0.25F,
            -0.08F, 0.08F, 0.0F, 1F, 1F, 1F, 1F, 1F, 0.25F,
            -0.08F, -0.08F, 0.0F, 1F, 1F, 1F, 1F, 1F, 0.5F
        };
    float[] templateI = new float[] {
            0.08F, -0.08F, 0.0F, 0.5F, 0.15F, 1F, 1F, 0.0F, 1F,
            0.08F, 0.08F, 0.0F, 0.5F, 0.5F, 1F, 1F, 0.0F, 0.875F,
            -0.08F, 0.08F, 0.0F, 0.5F, 0.5F, 1F, 1F, 0.125F, 0.875F,
            -0.08F, -0.08F, 0.0F, 0.5F, 0.15F, 1F, 1F, 0.125F, 1F
        };
    float[] templateJ = new float[] {
            0.08F, -0.08F, 0.0F, 0.5F, 0.15F, 1F, 1F, 0.125F, 1F,
            0.08F, 0.08F, 0.0F, 0.5F, 0.5F, 1F, 1F, 0.125F, 0.875F,
            -0.08F, 0.08F, 0.0F, 0.5F, 0.5F, 1F, 1F, 0.25F, 0.875F,
            -0.08F, -0.08F, 0.0F, 0.5F, 0.15F, 1F, 1F, 0.25F, 1F
        };

    /** Pre-coloured single-tile sprites (36 floats each), one per colour. */
    float[][] colorSpritesA = new float[20][36];
    float[][] colorSpritesB = new float[20][36];
    float[][] colorSpritesC = new float[20][36];

    int shotCount;
    int bonusShots;
    float rotationSpeed;
    float rotationAngle;
    /** Current aim angle; 888 means not aiming. */
    float aimAngle;
    List<BubbleData> flyingBubbles;
    List<BubbleData> queuedBubbles;

    // Mode 1 = Classic
    // Mode 2 = Precision
    // Mode 3 = Wipeout
    public GameScreenLevel(int mode) {
        super(mode);
        board = new DefaultTitleStyle();
        board.screenMode = mode;
        board.gameScene = this;
        Log.w("AZ", "new Logic()");

        shotCount = 0;
        bonusShots = 0;

        hoverRow = 999;
        hoverCol = 999;

        currentScore = 0L;
        highscore = 0L;
        bestLevel = 0;

        offsetX = 0.0F;
        offsetY = 0.0F;
        pendingCount = 0;
        rowCount = 0;
        rotationSpeed = 1.0F;
        rotationAngle = 0.0F;
        aimAngle = 888.0F;

        flyingBubbles = new ArrayList<>();
        queuedBubbles = new ArrayList<>();
        resetLevel();
    }

    @Override
    void loadGame() {
        ObjectInputStream in = null;
        FileInputStream fin = null;

        try {
            fin = BubbleShooterReduxGLSurfaceViewStandardActivity.appContext.getApplicationContext().openFileInput("save2.dat");
            in = new ObjectInputStream(fin);
            in.readInt();

            sceneState = in.readInt();
            gameMode = in.readInt();

            nextActionTime = in.readLong();
            frameNumber = in.readLong();
            in.readLong();
            in.readLong();

            aimAngle = in.readFloat();
            aimPosition[0] = in.readFloat();
            aimPosition[1] = in.readFloat();
            aimPosition[2] = in.readFloat();

            int pos = in.readInt();
            for (int i = 0; i < pos; i++) {
                pendingSpawns.add(in.readLong());
                pendingSpawns.add(in.readFloat());
                pendingSpawns.add(in.readFloat());
                pendingSpawns.add(in.readFloat());
            }

            currentLevel = in.readInt();
            bonusShots = in.readInt();
            shotCount = in.readInt();

            canAim = in.readByte() == 1;
            currentScore = in.readLong();
            if (board.scoreValue != null) {
                board.scoreValue.label = Long.toString(currentScore);
            }

            highscore = in.readLong();
            if (board.highscoreValue != null) {
                board.highscoreValue.label = Long.toString(highscore);
            }

            bestLevel = in.readInt();

            offsetX = in.readFloat();
            offsetY = in.readFloat();
            pendingCount = in.readInt();
            rowCount = in.readInt();
            rotationSpeed = in.readFloat();
            rotationAngle = in.readFloat();

            // restore flying and queued bubbles
            flyingBubbles.clear();
            int age = in.readInt();
            for (int index = 0; index < age; index++) {
                BubbleData data = BubbleData.read(in);
                flyingBubbles.add(data);
            }
            queuedBubbles.clear();
            age = in.readInt();
            for (int index = 0; index < age; index++) {
                BubbleData data = BubbleData.read(in);
                queuedBubbles.add(data);
            }
            // particle records carry no data
            age = in.readInt();
            for (int index = 0; index < age; index++) {
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    grid[i][j] = in.readChar();
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    gridOverlay[i][j] = in.readChar();
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    gridY[i][j] = in.readFloat();
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    gridX[i][j] = in.readFloat();
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    gridAngle[i][j] = in.readFloat();
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    gridRadius[i][j] = in.readFloat();
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    gridDistance[i][j] = in.readFloat();
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    gridHeading[i][j] = in.readFloat();
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    gridTimer[i][j] = in.readFloat();
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    gridHits[i][j] = in.readFloat();
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    gridScale[i][j] = in.readFloat();
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    gridGlow[i][j] = in.readFloat();
                }
            }
            remainingTargets = in.readInt();

            for (int i = 10; i <= 20; i++) {
                bubbleCounts[i] = (short) in.readInt();
            }

            if (in.readInt() != 123) {
                Log.e("123", "123 ERRORR!!!!!!!!!!!!");
            }
            in.readInt();
            in.readInt();
            in.readInt();

            demoStartFrame = 0L;
            deadline = 0L;
            frameCounter = 0;
            board.setTitleLines(" ", " ", "GAME CONTINUED");
        } catch (IOException e) {
            e.printStackTrace();

            Log.e("read", e.getMessage() + " " + e.getStackTrace()[0].getLineNumber());
        } finally {
            try {
                if (in != null) in.close();
                if (fin != null) fin.close();
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            BubbleShooterReduxGLSurfaceViewStandardActivity.appContext.getApplicationContext().getFileStreamPath("save2.dat").delete();
        }
    }

    @Override
    void initLayout() {
        aimPosition[0] = -999.0F;

        pendingSpawns = new ArrayList<>();
    }

    @Override
    void buildColorSprites() {
        GameSettings.getInstance();
        // cache - style 1
        copyFloats(colorSpritesA[0], templateA, 144);
        setVertexColors(colorSpritesA[0], 0.7F, 0.7F, 0.7F, 1.0F);
        copyFloats(colorSpritesA[1], templateA, 144);
        setVertexColors(colorSpritesA[1], 0.3F, 0.8F, 0.3F, 1.0F);
        copyFloats(colorSpritesA[2], templateA, 144);
        setVertexColors(colorSpritesA[2], 0.5F, 0.5F, 1.0F, 1.0F);
        copyFloats(colorSpritesA[3], templateA, 144);
        setVertexColors(colorSpritesA[3], 0.9F, 0.2F, 0.2F, 1.0F);
        copyFloats(colorSpritesA[4], templateA, 144);
        setVertexColors(colorSpritesA[4], 1.0F, 1.0F, 0.3F, 1.0F);
        copyFloats(colorSpritesA[5], templateA, 144);
        setVertexColors(colorSpritesA[5], 1.0F, 0.3F, 1.0F, 1.0F);
        copyFloats(colorSpritesA[6], templateA, 144);
        setVertexColors(colorSpritesA[6], 0.6F, 1.0F, 0.75F, 1.0F);
        copyFloats(colorSpritesA[7], templateA, 144);
        setVertexColors(colorSpritesA[7], 0.9F, 0.6F, 0.3F, 1.0F);
        copyFloats(colorSpritesA[8], templateB, 144);
        setVertexColors(colorSpritesA[8], 0.54509807F, 0.27058825F, 0.07450981F, 1.0F);
        copyFloats(colorSpritesA[9], templateB, 144);
        setVertexColors(colorSpritesA[9], 1.0F, 0.3F, 0.7F, 1.0F);
        copyFloats(colorSpritesA[10], templateB, 144);
        setVertexColors(colorSpritesA[10], 0.3F, 1.0F, 1.0F, 1.0F);
        copyFloats(colorSpritesA[11], templateB, 144);
        setVertexColors(colorSpritesA[11], 0.4F, 0.6F, 0.8F, 1.0F);
        copyFloats(colorSpritesA[12], templateB, 144);
        setVertexColors(colorSpritesA[12], 0.6F, 0.1F, 0.3F, 1.0F);
        copyFloats(colorSpritesA[13], templateB, 144);
        setVertexColors(colorSpritesA[13], 0.1F, 0.6F, 0.1F, 1.0F);
        copyFloats(colorSpritesA[14], templateB, 144);
        setVertexColors(colorSpritesA[14], 0.6F, 0.0F, 0.0F, 1.0F);
        copyFloats(colorSpritesA[15], templateB, 144);
        setVertexColors(colorSpritesA[15], 0.2F, 0.2F, 0.8F, 1.0F);

        // cache - board tiles
        copyFloats(colorSpritesC[0], templateG, 144);
        setVertexColors(colorSpritesC[0], 0.7F, 0.7F, 0.7F, 1.0F);
        copyFloats(colorSpritesC[1], templateG, 144);
        setVertexColors(colorSpritesC[1], 0.3F, 0.8F, 0.3F, 1.0F);
        copyFloats(colorSpritesC[2], templateG, 144);
        setVertexColors(colorSpritesC[2], 0.5F, 0.5F, 1.0F, 1.0F);
        copyFloats(colorSpritesC[3], templateG, 144);
        setVertexColors(colorSpritesC[3], 0.9F, 0.2F, 0.2F, 1.0F);
        copyFloats(colorSpritesC[4], templateG, 144);
        setVertexColors(colorSpritesC[4], 1.0F, 1.0F, 0.3F, 1.0F);
        copyFloats(colorSpritesC[5], templateG, 144);
        setVertexColors(colorSpritesC[5], 1.0F, 0.3F, 1.0F, 1.0F);
        copyFloats(colorSpritesC[6], templateG, 144);
        setVertexColors(colorSpritesC[6], 0.6F, 1.0F, 0.75F, 1.0F);
        copyFloats(colorSpritesC[7], templateG, 144);
        setVertexColors(colorSpritesC[7], 0.9F, 0.6F, 0.3F, 1.0F);

        // cache - style 2
        copyFloats(colorSpritesB[0], templateB, 144);
        setVertexColors(colorSpritesB[0], 0.7F, 0.7F, 0.7F, 1.0F);
        copyFloats(colorSpritesB[1], templateB, 144);
        setVertexColors(colorSpritesB[1], 0.3F, 0.8F, 0.3F, 1.0F);
        copyFloats(colorSpritesB[2], templateB, 144);
        setVertexColors(colorSpritesB[2], 0.5F, 0.5F, 1.0F, 1.0F);
        copyFloats(colorSpritesB[3], templateB, 144);
        setVertexColors(colorSpritesB[3], 0.9F, 0.2F, 0.2F, 1.0F);
        copyFloats(colorSpritesB[4], templateB, 144);
        setVertexColors(colorSpritesB[4], 1.0F, 1.0F, 0.3F, 1.0F);
        copyFloats(colorSpritesB[5], templateB, 144);
        setVertexColors(colorSpritesB[5], 1.0F, 0.3F, 1.0F, 1.0F);
        copyFloats(colorSpritesB[6], templateB, 144);
        setVertexColors(colorSpritesB[6], 0.6F, 1.0F, 0.75F, 1.0F);
        copyFloats(colorSpritesB[7], templateB, 144);
        setVertexColors(colorSpritesB[7], 1.0F, 0.6F, 0.3F, 1.0F);
        copyFloats(colorSpritesB[8], templateB, 144);
        setVertexColors(colorSpritesB[8], 0.54509807F, 0.27058825F, 0.07450981F, 1.0F);
        copyFloats(colorSpritesB[9], templateB, 144);
        setVertexColors(colorSpritesB[9], 1.0F, 0.3F, 0.7F, 1.0F);
        copyFloats(colorSpritesB[10], templateB, 144);
        setVertexColors(colorSpritesB[10], 0.3F, 1.0F, 1.0F, 1.0F);
        copyFloats(colorSpritesB[11], templateB, 144);
        setVertexColors(colorSpritesB[11], 0.4F, 0.6F, 0.8F, 1.0F);
        copyFloats(colorSpritesB[12], templateB, 144);
        setVertexColors(colorSpritesB[12], 0.6F, 0.1F, 0.3F, 1.0F);
        copyFloats(colorSpritesB[13], templateB, 144);
        setVertexColors(colorSpritesB[13], 0.1F, 0.6F, 0.1F, 1.0F);
        copyFloats(colorSpritesB[14], templateB, 144);
        setVertexColors(colorSpritesB[14], 0.6F, 0.0F, 0.0F, 1.0F);
        copyFloats(colorSpritesB[15], templateB, 144);
        setVertexColors(colorSpritesB[15], 0.2F, 0.2F, 0.8F, 1.0F);
    }

    @Override
    void touchDown(float originX, float originY, float x, float y, float touchAngle) {
        frameTime = frameNumber;
        if (!canAim)
            return;

        if (queuedBubbles.size() != 0) {
            touchActive = false;
            float angle = touchAngle + 1.5707963F;
            aimAngle = angle;

            if (sceneState == 1) {
                if (angle > 3.1415925F || angle < -1.0210176F) {
                    aimAngle = -1.256637F;
                }
                if (aimAngle > 1.256637F) {
                    aimAngle = 1.256637F;
                }
            }
        }
    }

    @Override
    void touchCancelled(float originX, float originY, float x, float y, float touchAngle) {
        this.touchUp(originX, originY, x, y, touchAngle);
    }

    @Override
    void touchUp(float originX, float originY, float x, float y, float touchAngle) {
        board.edgeHit = (x < 0.0F) && (y > viewHalfHeight * 0.8F);
        if ((demoStartFrame == 0L) && (startTime == 0L) && board.touchActive && board.edgeHit) {
            aimAngle = 888.0F;

            board.touchActive = false;
            board.edgeHit = false;
            quitGame();
            return;
        }
        if (!this.canAim)
            return;

        if (aimAngle == 888.0F) {
            return;
        }

        this.setAimFromTouch(originX, originY);
    }

    @Override
    void touchMoved(float originX, float originY, float x, float y, float touchAngle) {
        if (!canAim)
            return;

        if (demoStartFrame == 0L && queuedBubbles.size() != 0) {
            touchActive = false;
            float angle = touchAngle + 1.5707963F;
            aimAngle = angle;

            if (sceneState == 1) {
                if (angle > 3.1415925F || angle < -1.0210176F) {
                    aimAngle = -1.256637F;
                }
                if (aimAngle > 1.256637F) {
                    aimAngle = 1.256637F;
                }
            }
        }
    }

    @Override
    public void drawOverlay(GL10 gl, GameRenderer renderer) {
        super.drawOverlay(gl, renderer);
        GameSettings config = GameSettings.instance;

        this.validateCounts();

        offsetX = 0.0F;
        offsetY = 0.0F;

        rowCount = 0;
        pendingCount = 0;

        if (rotationSpeed > 0.0F) {
            float adjustment = 0.06F * rotationSpeed;
            if (adjustment > 0.05F)
                adjustment = 0.05F;
            rotationAngle += adjustment;
            rotationSpeed -= adjustment;
            if (rotationSpeed < 0.0F) rotationSpeed = 0.0F;
        }
        if (rotationSpeed < 0.0F) {
            float adjustment = 0.06F * rotationSpeed;
            if (adjustment < -0.05F)
                adjustment = -0.05F;
            rotationAngle += adjustment;
            rotationSpeed -= adjustment;
            if (rotationSpeed > 0.0F) rotationSpeed = 0.0F;
        }

        if (previewSoundFrame == frameNumber) {
            previewSoundFrame = 0L;
            BubbleShooterReduxGLSurfaceViewStandardActivity.helper.playSound(3, config.sfxVolume / 100.0F, config.sfxVolume / 100.0F);
        }

        // start a game
        if (this.visible) {
            nextActionTime = -1L;
            shotCount = 0;
            aimAngle = 888.0F;
            bonusShots = 0;
            this.visible = false;
            demoStartFrame = 0L;
            deadline = 0L;
            frameCounter = 0;
            this.dirty = false;
            pendingReset = false;
            this.currentLevel = config.levels[this.gameMode] - 1;
            if (currentLevel < 0) currentLevel = 0;

            this.currentScore = 0L;
            board.scoreValue.label = Long.toString(this.currentScore);

            this.startNewLevel();
            if (layoutMode == 0) refresh();

            String lowerText = "";
            if (this.gameMode == 3)
                lowerText = "WIPEOUT";
            else if (this.gameMode == 2)
                lowerText = "PRECISION";
            else if (this.gameMode == 1)
                lowerText = "CLASSIC";

            board.pendingTitleText = "";
            board.setTitleLines("START !!!", lowerText, "");
        }

        if (dirty) {
            nextActionTime = -1L;
            shotCount = 0;
            aimAngle = 888.0F;

            dirty = false;
            demoStartFrame = frameNumber + 100L;
            this.currentLevel = 0;

            this.currentScore = 0L;
            board.scoreValue.label = Long.toString(this.currentScore);

            bonusShots = 0;
            this.startNewLevel();
            if (layoutMode == 0) refresh();
        }

        if (initialized) {
            nextActionTime = -1L;
            shotCount = 0;
            aimAngle = 888.0F;

            this.initialized = false;

            this.startTime = frameNumber + 100L;
            demoStartFrame = 0L;
            deadline = 0L;
            frameCounter = 0;
            this.currentLevel = 0;

            this.currentScore = 0L;
            board.scoreValue.label = Long.toString(this.currentScore);

            this.startNewLevel();
        }

        boolean aiShot = frameNumber > lastShotTime + 100L;
        if ((aimPosition[0] != -999.0F) && (demoStartFrame > 0L)) {
            aimPosition[0] = -999.0F;
        }

        // automatic shots while the demo timer runs
        if ((demoStartFrame > 0L) && (demoStartFrame < frameNumber) && canAim && (flyingBubbles.size() == 0)
                && (aiShot || (nextRandomB2() % 5 == 0))) {
            float x1 = nextRandomB2() % 2000 / 1000.0F - 1.0F;
            float y1 = nextRandomB2() % 2000 / 1000.0F - 1.0F;
            aimPosition[1] = 0.0F;
            aimPosition[0] = 0.0F;

            aimPosition[2] = (float) Math.atan2(y1 - 0.0F, 0.0F - x1) - 1.5707963F;
            aimAngle = 888.0F;
            demoStartFrame = 1L;
            if (sceneState == 1) {
                aimPosition[1] = 1.16F;
                aimPosition[2] = -1.5707963F;
                aimPosition[2] = -1.5707963F + (nextRandomB2() % 1000 / 1000.0F - 0.5F) * 3.1415925F / 3.0F;
            }
        }

        // scheduled drops
        if ((startTime > 0L) && (aimPosition[0] == -999.0F) && (pendingSpawns.size() > 0)
                && ((Long) pendingSpawns.get(0)).longValue() == frameNumber) {
            aimPosition[0] = (Float) pendingSpawns.get(1);
            aimPosition[1] = (Float) pendingSpawns.get(2);
            aimPosition[2] = (Float) pendingSpawns.get(3);
            pendingSpawns.remove(0);
            pendingSpawns.remove(0);
            pendingSpawns.remove(0);
            pendingSpawns.remove(0);
        }

        if (aimPosition[0] != -999.0F) {
            if ((flyingBubbles.size() == 0) && (queuedBubbles.size() > 0)) {
                for (int i = 0; i < 35; i++) {
                    for (int j = 0; j < 35; j++) {
                        if (grid[i][j] == '\u0001') {
                            Log.w("OW", "Clean up leftover 1s");
                            grid[i][j] = '\0';
                        }
                    }
                }

                BubbleData d = queuedBubbles.get(0);
                if (demoStartFrame > 0L) {
                    int[] r = new int[8];
                    this.traceShot(aimPosition[0], aimPosition[1], aimPosition[2], d.color, true, null, r);

                    int sharedStatus = r[0];
                    if (aiShot || (sharedStatus > 1) || (sharedStatus > 1)) {
                        this.traceShot(aimPosition[0], aimPosition[1], aimPosition[2], d.color, false, null, r);
                        queuedBubbles.remove(0);
                        lastShotTime = frameNumber;
                    }
                } else {
                    int[] r = new int[8];
                    this.traceShot(aimPosition[0], aimPosition[1], aimPosition[2], d.color, false, null, r);
                    queuedBubbles.remove(0);
                }
            }
            aimPosition[0] = -999.0F;
        }

        tileCount = 0;

        if (frameNumber == 1L) {
            startNewLevel();
        }

        canAim = true;
        if (nextActionTime > 0L) {
            canAim = false;
        }

        for (int i = 0; i < 35; i++) {
            for (int j = 0; j < 35; j++) {
                float angle = gridAngle[i][j];
                float radius = gridRadius[i][j];

                float c = gridScale[i][j];
                int sign;
                if (c < 0.0F) {
                    c = -c;
                    sign = -1;
                } else
                    sign = 1;

                if (c > 1.0F) {
                    c *= 0.95F;
                    if (c < 1.0F)
                        c = 1.0F;
                    gridScale[i][j] = c == 1.0F ? 1.0F : sign * c;
                    canAim = false;
                }
                if (c < 1.0F) {
                    c *= 1.053F;
                    if (c > 1.0F)
                        c = 1.0F;
                    gridScale[i][j] = c == 1.0F ? 1.0F : sign * c;
                    canAim = false;
                }

                float glow = gridGlow[i][j];
                if (glow < 1.0F) {
                    float grown = glow * 1.02F;
                    if (grown > 1.0F)
                        grown = 1.0F;
                    gridGlow[i][j] = grown;
                    canAim = false;
                }

                // rotate the grid
                if (GameSettings.musicDefault) {
                    gridX[i][j] = (float) Math.cos(rotationAngle + angle) * radius * c / 1.125F;
                    gridY[i][j] = (float) Math.sin(angle + rotationAngle) * radius * c / 1.125F;
                } else {
                    gridX[i][j] = (float) Math.cos(rotationAngle + angle) * radius * c;
                    gridY[i][j] = (float) Math.sin(angle + rotationAngle) * radius * c;
                }
            }
        }

        canAim = true;
        for (int i = 0; i < 35; i++) {
            for (int j = 0; j < 35; j++) {
                visitMarks[i][j] = '\0';

                if (gridHits[i][j] > 0.0F) {
                    gridHits[i][j] -= 1.0F;
                    gridHits[i][j] -= 1.0F;
                    gridHits[i][j] -= 1.0F;
                    gridHits[i][j] = Math.max(0.0F, gridHits[i][j]);
                    if (gridTimer[i][j] < 10.0F)
                        gridTimer[i][j] += 1.0F;
                    if (gridTimer[i][j] < 10.0F)
                        gridTimer[i][j] += 1.0F;
                    if (gridTimer[i][j] < 10.0F)
                        gridTimer[i][j] += 1.0F;
                } else {
                    if (gridTimer[i][j] > 0.0F) {
                        gridTimer[i][j] *= 0.925F;
                        gridTimer[i][j] *= 0.925F;
                        gridTimer[i][j] *= 0.925F;
                        if (gridTimer[i][j] < 0.1F) {
                            gridTimer[i][j] = 0.0F;
                        }
                    }
                }
            }
        }

        boolean gameEnded = false;

        int speedFactor = 6;
        for (int xx = 0; xx < speedFactor; xx++) {
            for (int bi = 0; bi < flyingBubbles.size(); bi++) {
                BubbleData item = flyingBubbles.get(bi);
                item.x += (float) Math.cos(item.radius) * 0.0055F;
                item.y += (float) Math.sin(item.radius) * 0.0055F;
                if (item.x > viewHalfWidth || item.y > cellSize || item.x < -viewHalfWidth || item.y < -cellSize) {
                    flyingBubbles.remove(item);
                    bi--;

                    // lost shot costs points
                    if (currentScore != 0L) {
                        dirty = demoStartFrame > 0L;
                        demoStartFrame = 0L;
                        deadline = 0L;
                        frameCounter = 0;

                        if ((layoutMode == 0) && (demoStartFrame == 0L)) {
                            String sourceText = "-" + currentLevel;
                            if (currentLevel > currentScore) sourceText = "-" + currentScore;
                            Sprite spriteValue = new Sprite();
                            spriteValue.collided = false;
                            spriteValue.frames = 0;
                            spriteValue.label = sourceText;
                            spriteValue.centerX = item.x;
                            spriteValue.centerY = item.y;
                            while ((spriteValue.centerX >= 0.9F) || (spriteValue.centerX <= -0.9F) || (spriteValue.centerY >= 0.9F) || (spriteValue.centerY <= -0.9F)) {
                                spriteValue.centerX *= 0.95F;
                                spriteValue.centerY *= 0.95F;
                            }
                            spriteValue.radius = 0.065F;
                            spriteValue.wallBounceX = 0.9F;
                            spriteValue.wallBounceY = 0.2F;
                            spriteValue.friction = 0.2F;
                            spriteValue.airDrag = 1.0F;
                            spriteValue.spin = 0.45F;
                            spriteValue.maxSpeed = 0.45F;
                            spriteValue.slideFrames = 1;
                            sprites.add(spriteValue);
                        }

                        shotCount++;

                        currentScore -= currentLevel;

                        pendingReset = true;
                        if (currentScore < 0L) currentScore = 0L;

                        board.scoreValue.label = Long.toString(currentScore);
                    }
                } else {
                    if (Math.abs(item.x - item.dx) < 0.0001F && Math.abs(item.y - item.dy) < 0.0001F) {
                        // snap to shot location
                        grid[item.row][item.column] = (char) item.color;
                        bubbleCounts[item.color]++;
                        visitMarks[item.row][item.column] = '\u0001';
                        pushHitBubbles(10, item.radius);

                        rotationSpeed = computeRotationDelta(item, rotationSpeed, rotationAngle, frameNumber, "REAL");

                        if (floodMark(item, false) >= 3) {
                            popMarkedBubbles(item);
                            settleFloatingBubbles(item);

                            List<BubbleData> list = new ArrayList<>();
                            list.addAll(queuedBubbles);

                            for (BubbleData data : list) {
                                int previous = data.color;
                                if (bubbleCounts[previous] == 0) {
                                    // switch to a colour still on the board
                                    for (int xci = 0; xci < 50; xci++) {
                                        data.color = nextRandomC2() % this.getColorCount() + 11;
                                        if (bubbleCounts[data.color] > 0)
                                            break;
                                        data.color = previous;
                                    }
                                }
                            }

                            this.refillQueue();
                        } else if (sceneState == 2) {
                            boolean win = ((item.row == 17) && (item.column == 17))
                                    || ((item.row == 18) && (item.column == 16))
                                    || ((item.row == 16) && (item.column == 16))
                                    || ((item.row == 17) && (item.column == 18))
                                    || ((item.row == 17) && (item.column == 16))
                                    || ((item.row == 16) && (item.column == 17))
                                    || ((item.row == 18) && (item.column == 17));
                            gameEnded |= win;
                        }

                        flyingBubbles.remove(item);
                        bi--;
                    }

                    if (sceneState == 1) {
                        float itemX = item.x;
                        if (itemX < -0.95F) {
                            item.kind = -1;
                            // reflect off the side wall
                            float reflected = 3.1415925F - item.radius;
                            item.radius = reflected;
                            if (reflected < 0.0F) {
                                item.radius = reflected + 6.283185F;
                            }
                        }

                        if (itemX > 0.95F) {
                            item.kind = 1;
                            float reflected = 3.1415925F - item.radius;
                            item.radius = reflected;
                            if (reflected < 0.0F) {
                                item.radius = reflected + 6.283185F;
                            }
                        }
                    }
                }
            }
        }

        // bubbles reaching the launcher end the game
        if (sceneState == 1) {
            int baseRow = (int) ((float) Math.cos(rotationAngle) * 9.0F * 1.16F);
            int baseCol = (int) ((float) Math.sin(rotationAngle) * 9.0F * 1.16F);
            float maxd = zoom * 0.2F * (zoom * 0.2F);
            for (int i = baseRow + 15; i <= baseRow + 19; i++) {
                for (int j = baseCol + 15; j <= baseCol + 19 && !gameEnded; j++) {
                    char cell = grid[i][j];
                    if (cell >= '\u000b' && cell <= '\u0014') {
                        float angle = gridAngle[i][j];
                        float radius = gridRadius[i][j];
                        float a = (float) Math.cos(rotationAngle + angle) * radius - 0.0F;
                        float b = (float) Math.sin(angle + rotationAngle) * radius - 1.16F;
                        gameEnded = a * a + b * b < maxd;
                    }
                }
            }
        }

        if (gameEnded) {
            quitGame();
        }

        if (nextActionTime == frameNumber) {
            nextActionTime = -1L;

            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    char cell = grid[i][j];
                    if (cell >= '\u000b' && cell <= '\u0014') {
                        char overlay = gridOverlay[i][j];
                        if (overlay >= '\n' && overlay <= '\u0014') {
                            bubbleCounts[overlay]--;
                        }
                        if (cell >= '\n' && cell <= '\u0014') {
                            bubbleCounts[cell]--;
                        }

                        ParticleField scoreParticle = new ParticleField(layoutMode, gridX[i][j], gridY[i][j], 3, cell, GameSettings.enabled.booleanValue() ? 2 : 1);
                        labels.add(scoreParticle);

                        grid[i][j] = '\0';
                        currentScore += currentLevel;
                        pendingReset = true;
                        board.scoreValue.label = Long.toString(currentScore);
                        offsetX += gridX[i][j];
                        offsetY += gridY[i][j];
                        rowCount += currentLevel;
                        pendingCount++;
                    }
                }
            }

            if (layoutMode == 0 && demoStartFrame == 0L) {
                long score = currentScore;
                if (score >= this.highscore) {
                    this.highscore = score;
                    board.highscoreValue.label = Long.toString(score);
                }
                config.save(this);
            }
        }
        if (pendingCount != 0) {
            if ((layoutMode == 0) && (demoStartFrame == 0L)) {
                String sourceText = "+" + rowCount;
                Sprite spriteValue = new Sprite();
                spriteValue.collided = false;
                spriteValue.label = sourceText;
                spriteValue.centerX = offsetX / pendingCount;
                spriteValue.centerY = offsetY / pendingCount;

                spriteValue.radius = 0.065F;

                spriteValue.wallBounceX = 0.5F;
                spriteValue.wallBounceY = 0.5F;
                spriteValue.friction = 0.9F;
                spriteValue.airDrag = 0.75F;
                spriteValue.spin = 0.75F;
                spriteValue.maxSpeed = 1.0F;
                spriteValue.slideFrames = 1;

                sprites.add(spriteValue);
            }

            this.playBubbleSound();

            if (this.sceneState == 1) {
                if (grid[17][17] == 'd' && countNeighbors(grid, 17, 17) == 0) {
                    grid[17][17] = '\0';
                    gridOverlay[17][17] = '\0';
                    remainingTargets--;
                }
            }
            if (this.sceneState == 2) {
                if (grid[17][10] == 'd' && countNeighbors(grid, 17, 10) == 0) {
                    grid[17][10] = '\0';
                    gridOverlay[17][10] = '\0';
                    remainingTargets--;
                }
                if (grid[17][24] == 'd' && countNeighbors(grid, 17, 24) == 0) {
                    grid[17][24] = '\0';
                    gridOverlay[17][24] = '\0';
                    remainingTargets--;
                }
                if (grid[10][20] == 'd' && countNeighbors(grid, 10, 20) == 0) {
                    grid[10][20] = '\0';
                    gridOverlay[10][20] = '\0';
                    remainingTargets--;
                }
                if (grid[24][20] == 'd' && countNeighbors(grid, 24, 20) == 0) {
                    grid[24][20] = '\0';
                    gridOverlay[24][20] = '\0';
                    remainingTargets--;
                }
                if (grid[10][13] == 'd' && countNeighbors(grid, 10, 13) == 0) {
                    grid[10][13] = '\0';
                    gridOverlay[10][13] = '\0';
                    remainingTargets--;
                }
                if (grid[24][13] == 'd' && countNeighbors(grid, 24, 13) == 0) {
                    grid[24][13] = '\0';
                    gridOverlay[24][13] = '\0';
                    remainingTargets--;
                }
            }
        }

        if ((queuedBubbles.size() == 0) && (flyingBubbles.isEmpty())) {
            if (this.gameMode == 2)
                this.quitGame();
            else {
                bonusShots = nextRandomC2() % 2 + 6 + currentLevel - 1 + shotCount;
                shotCount = 0;
                resetLevel();
            }
        }

        if (remainingTargets == 0) {
            this.startNewLevel();
            String line1 = "LEVEL " + currentLevel;
            String line2 = "x" + currentLevel + " POINTS";
            board.setTitleLines(line1, line2, "");
        }

        if (bonusShots > 0 && this.dropNewBubble(false)) {
            bonusShots--;
        }
        board.quadCount = 0;

        if (GameSettings.musicDefault && (sceneState == 1)) {
            int count = 0;
            for (int i = 0; i < 128; i++) {
                if (particleSize[i] == 0.0F) {
                    if (count > 3)
                        continue;
                    count++;

                    particleSize[i] = (float) Math.random() / 30.0F + 0.01F;
                    particleLife[i] = 1.5F / particleSize[i] + 10.0F;
                    particleAngle[i] = (float) Math.random() * 2.0F * 3.1415925F;
                    particleAlpha[i] = 1.0F;
                    particleVelX[i] = (float) Math.cos(particleAngle[i]) * 9.0F;
                    particleVelY[i] = (float) Math.sin(particleAngle[i]) * 9.0F;
                    if (particleVelX[i] > -1e-05F && particleVelX[i] < 1e-05F) {
                        particleSize[i] = 0.0F;
                        continue;
                    }
                }
                float deltaX = particleSize[i] * 1.2F * (float) Math.cos(particleAngle[i]);
                float deltaY = particleSize[i] * 1.2F * (float) Math.sin(particleAngle[i]);
                particleVelX[i] -= deltaX;
                particleVelY[i] -= deltaY;
                particleLife[i] -= 0.2F;
                float distSq = particleVelX[i] * particleVelX[i] + particleVelY[i] * particleVelY[i];
                float size = (distSq < 4.0F ? (float) Math.sqrt(distSq) / 2.0F : 1.0F) * (i % 10 / 25.0F + 0.15F);
                float lifeDiff = particleLife[i];
                board.quadCount = putColoredQuad(extraVertexData, board.quadCount,
                        particleVelX[i], particleVelY[i], -5.0F,
                        particleVelX[i] + deltaX * lifeDiff, particleVelY[i] + lifeDiff * deltaY, -5.0F,
                        0.6F, 0.6F, 1.0F, 0.9F, 0.9F, 1.0F, size);

                if (particleVelX[i] > -0.1F && particleVelX[i] < 0.1F && particleVelY[i] > -0.1F && particleVelY[i] < 0.1F)
                    particleSize[i] = 0.0F;
            }
        }

        if (GameSettings.musicDefault && (sceneState == 2)) {
            int count = 0;
            for (int i = 0; i < 128; i++) {
                if (particleSize[i] == 0.0F) {
                    if (count > 3)
                        continue;
                    count++;

                    particleLife[i] = 10.0F;
                    particleSize[i] = (float) Math.random() / 30.0F + 0.01F;
                    particleAngle[i] = (float) Math.random() * 2.0F * 3.1415925F;
                    particleAlpha[i] = 0.0F;
                    particleVelX[i] = (float) Math.cos(particleAngle[i]) / 30.0F;
                    particleVelY[i] = (float) Math.sin(particleAngle[i]) / 30.0F;
                    if (particleVelX[i] > -1e-05F && particleVelX[i] < 1e-05F) {
                        particleSize[i] = 0.0F;
                        continue;
                    }
                }

                float deltaX = particleSize[i] * 1.2F * (float) Math.cos(particleAngle[i]);
                float deltaY = particleSize[i] * 1.2F * (float) Math.sin(particleAngle[i]);
                particleVelX[i] += deltaX;
                particleVelY[i] += deltaY;
                particleLife[i] += 0.2F;
                particleAlpha[i] += 0.005F;
                if (particleAlpha[i] > 0.5F) particleAlpha[i] = 0.5F;
                float distSq = particleVelX[i] * particleVelX[i] + particleVelY[i] * particleVelY[i];
                float size = (distSq < 4.0F ? (float) Math.sqrt(distSq) / 2.0F : 1.0F) * (i % 10 / 25.0F + 0.15F);
                float lifeDiff = particleLife[i];
                board.quadCount = putColoredQuad(extraVertexData, board.quadCount,
                        particleVelX[i], particleVelY[i], -5.0F,
                        particleVelX[i] + deltaX * lifeDiff, particleVelY[i] + lifeDiff * deltaY, -5.0F,
                        0.6F, 0.6F, 1.0F, 0.9F, 0.9F, 1.0F, size);

                if (particleVelX[i] > 9.0F || particleVelX[i] < -9.0F || particleVelY[i] > 9.0F || particleVelY[i] < -9.0F)
                    particleSize[i] = 0.0F;
            }
        }

        // ========================= DRAW BUBBLE QUEUE

        float totalShift = 0.0F;
        for (int i = 0; i < queuedBubbles.size(); i++) {
            BubbleData bubble = queuedBubbles.get(i);
            if (i == 0) {
                bubble.y = 0.0F;
                if (panelSlide < 1.0F && (panelSlide += 0.2F) >= 1.0F)
                    panelSlide = 1.0F;

                if (flyingBubbles.size() > 0) {
                    panelSlide = 0.0F;

                    if (!touchActive || Math.abs(touchDeltaX) < 0.01F && Math.abs(touchDeltaY) < 0.01F) {
                        aimAngle = 888.0F;
                    }
                }

                if (panelSlide >= 1.0F) {
                    blockCount = 0;
                    copyFloatsAt(vertexData, 0, templateI, 144);
                    scaleQuad(vertexData, blockCount, 0.0F, 0.0F,
                            tileHalfSize * 2.0F,
                            tileHalfSize * 3.25F,
                            spinSpeed);
                    blockCount = (blockCount + 36) / 36;

                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, blockVertexBuffer);

                    FloatBuffer buffer = vertexBuffers[bufferIndex];
                    if (buffer != null && buffer.capacity() * 4 >= blockCount * 144) {
                        vertexBuffers[bufferIndex].clear();
                    } else {
                        if (buffer != null)
                            buffer.clear();

                        vertexBuffers[bufferIndex] = ByteBuffer.allocateDirect(blockCount * 144)
                                .order(ByteOrder.nativeOrder())
                                .asFloatBuffer();
                        Log.e("MEM", "1alloc " + blockCount * 144);
                    }
                    vertexBuffers[bufferIndex].put(vertexData, 0, blockCount * 36).position(0);

                    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, blockCount * 144, vertexBuffers[bufferIndex], GLES20.GL_DYNAMIC_DRAW);
                } else {
                    if (!touchActive || Math.abs(touchDeltaX) < 0.01F && Math.abs(touchDeltaY) < 0.01F) {
                        aimAngle = 888.0F;
                    }
                    blockCount = 0;
                }
            }

            float queueY = GameSettings.musicDefault ? 0.79999995F : 1.16F;
            float firstY;
            if (sceneState == 2 && i == 0 && flyingBubbles.size() == 0) {
                firstY = 0.0F;
            } else {
                firstY = queueY;
            }
            float slotX;
            if (i == 0 && sceneState != 2) {
                slotX = 0.0F;
            } else {
                slotX = -0.2F + i * -0.15F;
                if (GameSettings.musicDefault) {
                    slotX = slotX - (viewHalfWidth - pixelScale) + 0.1F;
                }
            }

            if (i == 0 && canAim && flyingBubbles.isEmpty()) {
                tileCount = copyQuadTemplate(vertexData, tileCount, templateH, 0.0F, sceneState == 1 ? queueY : 0.0F,
                        tileHalfSize * 3.25F,
                        tileHalfSize * 3.25F,
                        spinSpeed * 0.5F);
            }

            float nextSlotX = (i + 1) * -0.15F + -0.2F;
            if (GameSettings.musicDefault) {
                nextSlotX = nextSlotX - (viewHalfWidth - pixelScale) + 0.1F;
            }
            float slide = panelSlide;
            float newX = slotX * slide + (1.0F - slide) * nextSlotX;

            int indexed = bubble.color;
            if (indexed < 10) indexed = 10;

            if (i == 0) {
                float amp;
                float posX;
                if (slide != 0.0F && flyingBubbles.isEmpty()) {
                    amp = 1.0F;
                    totalShift = 0.0F;
                    posX = 0.0F;
                } else {
                    amp = Math.max(5 - i, 1) * 0.75F / 10.0F + 0.25F;
                    totalShift += (1.0F - amp) / 15.0F;
                    posX = newX + totalShift;
                }
                if (config.style == 1) {
                    tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesA[config.itemCounts[indexed - 10]], posX, firstY,
                            tileHalfSize * amp,
                            tileHalfSize * amp,
                            spinSpeed);
                    tileCount = copyQuadTemplate(vertexData, tileCount, templateC, posX, firstY,
                            tileHalfSize * amp,
                            tileHalfSize * amp,
                            spinSpeed);
                } else {
                    tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesB[config.itemCounts[indexed - 10]], posX, firstY,
                            tileHalfSize * amp,
                            tileHalfSize * amp,
                            spinSpeed);
                    tileCount = copyQuadTemplate(vertexData, tileCount, templateE, posX, firstY,
                            tileHalfSize * amp,
                            tileHalfSize * amp,
                            spinSpeed);
                }

                if (totalShift != 0.0F) {
                    totalShift = (1.0F - (Math.max(5 - i, 1) * 0.75F / 10.0F + 0.25F)) / 15.0F * 2.0F;
                }
            } else {
                float amp = (6 - i + (slide != 0.0F && flyingBubbles.size() == 0 ? 0 : -1)) * 0.75F / 10.0F + 0.25F;
                float step = (1.0F - amp) / 15.0F;
                float shifted = totalShift + step;
                float posX = newX + shifted;
                if (config.style == 1) {
                    tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesA[config.itemCounts[indexed - 10]], posX, queueY,
                            tileHalfSize * amp,
                            tileHalfSize * amp,
                            spinSpeed);
                    tileCount = copyQuadTemplate(vertexData, tileCount, templateC, posX, queueY,
                            tileHalfSize * amp,
                            tileHalfSize * amp,
                            spinSpeed);
                } else {
                    tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesB[config.itemCounts[indexed - 10]], posX, queueY,
                            tileHalfSize * amp,
                            tileHalfSize * amp,
                            spinSpeed);
                    tileCount = copyQuadTemplate(vertexData, tileCount, templateE, posX, queueY,
                            tileHalfSize * amp,
                            tileHalfSize * amp,
                            spinSpeed);
                }
                totalShift = shifted + step;
            }
        }

        hoverCol = -999;
        hoverRow = -999;

        List<Float> hintPoints = null;
        if ((aimAngle != 888.0F) && (config.guideShown == 1) && canAim && flyingBubbles.isEmpty()) {
            float ma = aimAngle;
            if (sceneState == 1) {
                if (ma > 3.1415925F || ma < -1.256637F) {
                    ma = -1.256637F;
                }
                if (ma > 1.256637F) {
                    ma = 1.256637F;
                }
            }
            int[] r = new int[8];
            hintPoints = new ArrayList<>();
            this.traceShot(0.0F, 0.0F, ma - 1.5707963F, 11, true, hintPoints, r);
            if (r[0] >= 1) {
                hoverRow = r[3];
                hoverCol = r[4];
            }
        }

        int max = labels.size();
        for (int i = 0; i < max; i++) {
            ParticleField scoreParticle = (ParticleField) labels.get(i);
            tileCount = scoreParticle.updateParticles(this, vertexData, tileCount, 0, config, spinSpeed);
            if (scoreParticle.age >= 100) {
                labels.remove(i);
                i--;
                max--;
            }
        }

        if (hintPoints != null && !queuedBubbles.isEmpty()) {
            int index = queuedBubbles.get(0).color;
            int end = hintPoints.size() - 6;
            for (int xx = 10; xx < end; xx += 2) {
                float cellAX = hintPoints.get(xx);
                float cellAY = hintPoints.get(xx + 1);

                tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesB[config.itemCounts[index - 10]], cellAX, cellAY,
                        1 * tileHalfSize * 0.2F,
                        1 * tileHalfSize * 0.2F,
                        0.15F * spinSpeed);
            }
        }

        for (int row = 0; row < 35; row++) {
            for (int col = 0; col < 35; col++) {
                float ny = spinSpeed;
                int cellIndexA = grid[row][col];
                int cellIndexB = gridOverlay[row][col];
                if ((hoverRow == row) && (hoverCol == col) && !queuedBubbles.isEmpty()) {
                    // blink the predicted landing cell
                    cellIndexA = queuedBubbles.get(0).color;
                    long elapsed = frameNumber - frameTime;
                    long totalTime = elapsed % 128L;
                    float dif = elapsed % 64L / 64.0F;
                    if (totalTime == 0L) dif = 1.0F - dif;
                    ny *= dif;
                }

                if (cellIndexA >= 10 && cellIndexA <= 20) {
                    float cellAX = gridX[row][col];
                    float cellAY = gridY[row][col];

                    float offset = gridTimer[row][col] / 320.0F;
                    if (offset > 0.0F) {
                        double heading = gridAngle[row][col] + gridHeading[row][col];
                        cellAX += (float) Math.cos(heading) * offset;
                        cellAY += offset * (float) Math.sin(heading);
                    }

                    float sc = gridScale[row][col];
                    int iii;
                    if (sc < 0.0F) {
                        sc = -sc;
                        iii = -1;
                    } else {
                        iii = 1;
                    }
                    float glow = gridGlow[row][col];
                    float sgc;
                    if (sc > 1.0F) {
                        sgc = 1.0F;
                    } else {
                        sgc = sc;
                    }

                    if (config.style == 1) {
                        tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesA[config.itemCounts[cellIndexA - 10]], cellAX, cellAY,
                                sgc * tileHalfSize * glow,
                                tileHalfSize * sgc * glow,
                                ny);
                        if (cellIndexB != 0 && cellIndexA != 10) {
                            tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesA[config.itemCounts[cellIndexB - 10]], cellAX, cellAY,
                                    sgc * tileHalfSize * 0.4F,
                                    tileHalfSize * sgc * 0.4F,
                                    ny);
                        }
                        if (cellIndexA != 10) {
                            tileCount = copyQuadTemplate(vertexData, tileCount, templateC, cellAX, cellAY,
                                    sgc * tileHalfSize * glow,
                                    sgc * tileHalfSize * glow,
                                    ny);
                        } else {
                            tileCount = copyQuadTemplate(vertexData, tileCount, templateD, cellAX, cellAY,
                                    sgc * tileHalfSize * glow,
                                    sgc * tileHalfSize * glow,
                                    ny);
                        }
                    } else {
                        tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesB[config.itemCounts[cellIndexA - 10]], cellAX, cellAY,
                                sgc * tileHalfSize * glow,
                                tileHalfSize * sgc * glow,
                                ny);
                        if (cellIndexB != 0 && cellIndexA != 10) {
                            tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesB[config.itemCounts[cellIndexB - 10]], cellAX, cellAY,
                                    sgc * tileHalfSize * 0.4F,
                                    tileHalfSize * sgc * 0.4F,
                                    ny);
                        }
                        if (cellIndexA != 10) {
                            tileCount = copyQuadTemplate(vertexData, tileCount, templateE, cellAX, cellAY,
                                    sgc * tileHalfSize * glow,
                                    sgc * tileHalfSize * glow,
                                    ny);
                        } else {
                            tileCount = copyQuadTemplate(vertexData, tileCount, templateD, cellAX, cellAY,
                                    sgc * tileHalfSize * glow,
                                    sgc * tileHalfSize * glow,
                                    ny);
                        }
                    }

                    // ghost of a bubble still flying in from outside
                    if (iii == -1) {
                        float ghostAlpha = ny / 4.0F;
                        float ghostX = cellAX / sc;
                        float ghostY = cellAY / sc;
                        if (config.style == 1) {
                            tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesA[config.itemCounts[cellIndexA - 10]], ghostX, ghostY,
                                    tileHalfSize * 1.0F * 1.0F,
                                    tileHalfSize * 1.0F * 1.0F,
                                    ghostAlpha);
                            if (cellIndexB != 0 && cellIndexA != 10) {
                                tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesA[config.itemCounts[cellIndexB - 10]], ghostX, ghostY,
                                        tileHalfSize * 1.0F * 0.4F,
                                        tileHalfSize * 1.0F * 0.4F,
                                        ghostAlpha);
                            }
                            tileCount = copyQuadTemplate(vertexData, tileCount, templateC, ghostX, ghostY,
                                    1.0F * tileHalfSize * 1.0F,
                                    1.0F * tileHalfSize * 1.0F,
                                    ghostAlpha);
                        } else {
                            tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesB[config.itemCounts[cellIndexA - 10]], ghostX, ghostY,
                                    tileHalfSize * 1.0F * 1.0F,
                                    tileHalfSize * 1.0F * 1.0F,
                                    ghostAlpha);
                            if (cellIndexB != 0 && cellIndexA != 10) {
                                tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesB[config.itemCounts[cellIndexB - 10]], ghostX, ghostY,
                                        tileHalfSize * 1.0F * 0.4F,
                                        tileHalfSize * 1.0F * 0.4F,
                                        ghostAlpha);
                            }
                            tileCount = copyQuadTemplate(vertexData, tileCount, templateE, ghostX, ghostY,
                                    1.0F * tileHalfSize * 1.0F,
                                    1.0F * tileHalfSize * 1.0F,
                                    ghostAlpha);
                        }
                    }
                }
                if (cellIndexA == 100) {
                    // anchor
                    float cellAX = gridX[row][col];
                    float cellAY = gridY[row][col];
                    float sgc = gridScale[row][col];
                    if (sgc > 1.0F) sgc = 1.0F;

                    copyFloatsAt(vertexData, tileCount, templateF, 144);
                    scaleQuad(vertexData, tileCount, cellAX, cellAY, sgc * tileHalfSize, sgc * tileHalfSize, spinSpeed);
                    tileCount += 36;
                }
            }
        }

        for (BubbleData item : flyingBubbles) {
            if (config.style == 1) {
                tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesA[config.itemCounts[item.color - 10]], item.x, item.y,
                        tileHalfSize,
                        tileHalfSize,
                        spinSpeed);
                tileCount = copyQuadTemplate(vertexData, tileCount, templateC, item.x, item.y,
                        tileHalfSize,
                        tileHalfSize,
                        spinSpeed);
            } else {
                tileCount = copyQuadTemplate(vertexData, tileCount, colorSpritesB[config.itemCounts[item.color - 10]], item.x, item.y,
                        tileHalfSize,
                        tileHalfSize,
                        spinSpeed);
                tileCount = copyQuadTemplate(vertexData, tileCount, templateE, item.x, item.y,
                        tileHalfSize,
                        tileHalfSize,
                        spinSpeed);
            }
        }

        this.uploadVertices();
    }

    /** Writes the running game to save2.dat. */
    @Override
    void saveGame() {
        if (layoutMode != 0) return;
        if (demoStartFrame > 0L) return;
        Log.w("render", "wgs");
        try (FileOutputStream fout = BubbleShooterReduxGLSurfaceViewStandardActivity.appContext.getApplicationContext().openFileOutput("save2.dat", Context.MODE_PRIVATE);
                ObjectOutputStream out = new ObjectOutputStream(fout)) {

            out.writeInt(1);
            out.writeInt(this.sceneState);
            out.writeInt(this.gameMode);
            out.writeLong(nextActionTime);
            out.writeLong(frameNumber);
            out.writeLong(0L);
            out.writeLong(0L);

            out.writeFloat(this.aimAngle);
            out.writeFloat(this.aimPosition[0]);
            out.writeFloat(this.aimPosition[1]);
            out.writeFloat(this.aimPosition[2]);

            int pos = pendingSpawns.size() / 4;
            out.writeInt(pos);
            for (int i = 0; i < pos; i++) {
                int base = i * 4;
                out.writeLong((Long) pendingSpawns.get(base));
                out.writeFloat((Float) pendingSpawns.get(base + 1));
                out.writeFloat((Float) pendingSpawns.get(base + 2));
                out.writeFloat((Float) pendingSpawns.get(base + 3));
            }

            out.writeInt(currentLevel);
            out.writeInt(bonusShots);
            out.writeInt(shotCount);

            out.writeByte(canAim ? 1 : 0);

            out.writeLong(currentScore);
            out.writeLong(highscore);
            out.writeInt(bestLevel);

            out.writeFloat(offsetX);
            out.writeFloat(offsetY);
            out.writeInt(this.pendingCount);
            out.writeInt(this.rowCount);

            out.writeFloat(rotationSpeed);
            out.writeFloat(rotationAngle);

            int age = flyingBubbles.size();
            out.writeInt(age);
            for (int i = 0; i < age; i++) {
                BubbleData.write(out, flyingBubbles.get(i));
            }

            age = queuedBubbles.size();
            out.writeInt(age);
            for (int i = 0; i < age; i++) {
                BubbleData.write(out, queuedBubbles.get(i));
            }

            sprites.size();
            out.writeInt(0);

            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    out.writeChar(grid[i][j]);
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    out.writeChar(gridOverlay[i][j]);
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    out.writeFloat(gridY[i][j]);
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    out.writeFloat(gridX[i][j]);
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    out.writeFloat(gridAngle[i][j]);
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    out.writeFloat(gridRadius[i][j]);
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    out.writeFloat(gridDistance[i][j]);
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    out.writeFloat(gridHeading[i][j]);
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    out.writeFloat(gridTimer[i][j]);
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    out.writeFloat(gridHits[i][j]);
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    out.writeFloat(gridScale[i][j]);
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    out.writeFloat(gridGlow[i][j]);
                }
            }

            out.writeInt(this.remainingTargets);

            for (int i = 10; i <= 20; i++) {
                out.writeInt(bubbleCounts[i]);
            }

            out.writeInt(123);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    final int getColorCount() {
        int count = 4;
        if (currentLevel >= 2) {
            if (currentLevel < 4) {
                count = 5;
            } else {
                count = 6;
                if (currentLevel >= 6) {
                    count = 7;
                }
            }
        }
        return count;
    }

    int nextRandomA() {
        return nextRandomB();
    }

    int nextRandomB2() {
        return nextRandomC();
    }

    int nextRandomC2() {
        return nextRandomD();
    }

    /** Logs colours whose stored count differs from the bubbles on the grid. */
    void validateCounts() {
        int[] countsA = new int[21];
        int[] countsB = new int[21];

        int[] localCount = new int[21];
        for (int e = 0; e < 21; e++) {
            localCount[e] = bubbleCounts[e];
        }

        for (int i = 0; i < 35; i++) {
            for (int j = 0; j < 35; j++) {
                int cellIndexA = grid[i][j];
                if (cellIndexA <= 21) {
                    localCount[cellIndexA]--;
                    countsA[cellIndexA]++;
                }
                cellIndexA = gridOverlay[i][j];
                if (cellIndexA <= 21) {
                    localCount[cellIndexA]--;
                    countsB[cellIndexA]++;
                }
            }
        }

        for (int q = 11; q <= 20; q++) {
            if (localCount[q] != 0) {
                Log.w("OW", "miscount " + q + " is " + localCount[q] + " " + countsA[q] + " " + countsB[q]);
            }
        }
    }

    boolean dropNewBubble(boolean forceSlot) {
        float spawnX = 0.0F;
        float spawnY = 0.0F;
        float spawnAngle = nextRandomA() % 1000 / 1000.0F * 3.1415925F * 2.0F;
        if ((this.sceneState == 1) || forceSlot) {
            spawnX = cellSize * (float) Math.cos(spawnAngle);
            spawnY = cellSize * (float) Math.sin(spawnAngle);

            // pull the spawn point inside the playfield
            while ((spawnX < -viewHalfWidth) || (spawnX > viewHalfWidth) || (spawnY < -cellSize) || (spawnY > cellSize)) {
                spawnX *= 0.9F;
                spawnY *= 0.9F;
            }
            spawnAngle += 3.1415925F;
        }

        int startn = this.pickStartColor();

        int[] r = new int[8];
        this.traceShot(spawnX, spawnY, spawnAngle, startn, true, null, r);
        int qx = r[3];
        int qy = r[4];

        if (r[0] != 0) {
            if (this.sceneState == 2) {
                boolean win = ((qx == 19) && (qy == 17))
                        || ((qx == 17) && (qy == 17))
                        || ((qx == 18) && (qy == 16))
                        || ((qx == 16) && (qy == 16))
                        || ((qx == 17) && (qy == 18))
                        || ((qx == 17) && (qy == 16))
                        || ((qx == 16) && (qy == 17))
                        || ((qx == 18) && (qy == 17));
                win |= ((qx == 15) && (qy == 17));
                win |= ((qx == 15) && (qy == 16));
                win |= ((qx == 15) && (qy == 18));
                win |= ((qx == 16) && (qy == 15));
                win |= ((qx == 16) && (qy == 18));
                win |= ((qx == 17) && (qy == 19));
                win |= ((qx == 17) && (qy == 15));
                win |= ((qx == 18) && (qy == 18));
                win |= ((qx == 18) && (qy == 15));
                win |= ((qx == 19) && (qy == 16));
                win |= ((qx == 19) && (qy == 18));

                if (win) {
                    if (forceSlot) return true;
                    return dropNewBubble(true);
                }
            }

            if (grid[qx][qy] > '\u0001') // has a color
                return false;
            grid[qx][qy] = (char) startn;
            bubbleCounts[startn]++;

            float scale;
            if (sceneState != 1 && !forceSlot) {
                scale = -0.1F;
            } else {
                scale = -10.0F;
            }
            gridScale[qx][qy] = scale;
            float tmpA = gridAngle[qx][qy];
            float tmpB = gridRadius[qx][qy];

            gridX[qx][qy] = (float) Math.cos(rotationAngle + tmpA) * tmpB * scale;
            gridY[qx][qy] = (float) Math.sin(tmpA + rotationAngle) * tmpB * scale;

            return true;
        }

        return false;
    }

    void refillQueue() {
        if (queuedBubbles.size() < (gameMode == 2 ? 10 : 7)) {
            BubbleData newbubble = new BubbleData();
            newbubble.color = this.pickRandomColor();
            queuedBubbles.add(newbubble);
        }
    }

    @Override
    final int appendTiles(GameSettings config, float[] mesh, int offset, int color, float x, float y, float width, float height, float alpha) {
        System.arraycopy(colorSpritesC[config.itemCounts[color - 10]], 0, mesh, offset, 36);
        setQuadVertices(mesh, offset, x, y, width, height, alpha);
        return offset + 36;
    }

    void resetLevel() {
        levelCount++;
        this.onLevelStart();

        while (queuedBubbles.size() < (gameMode == 2 ? 10 : 7)) {
            BubbleData newbubble = new BubbleData();
            newbubble.color = this.pickRandomColor();
            queuedBubbles.add(newbubble);
        }
    }

    void fillQueueSlots() {
        int svq = 7;
        if (gameMode == 2) svq = 10;

        while (queuedBubbles.size() < svq) {
            BubbleData newbubble = new BubbleData();
            newbubble.color = 0;
            queuedBubbles.add(newbubble);
        }

        int refill = 7;
        if (gameMode == 2) refill = 10;

        for (int i = 0; i < refill; i++) {
            queuedBubbles.get(i).color = this.pickRandomColor();
        }
    }

    /**
     * Follows a shot from the start point until it touches a bubble or leaves the field.
     * output[0] is 0 (no hit), 1 (other colour) or 2 (same colour); output[1..2] the hit cell,
     * output[3..4] the cell the shot would settle in.
     */
    void traceShot(float startX, float startY, float startAngle, int colorIndex, boolean simulate, List<Float> hintPoints, int[] output) {
        BubbleData data = new BubbleData();
        data.color = colorIndex;
        data.x = startX;
        data.y = startY;
        data.radius = startAngle;

        float rotationX = this.rotationSpeed;
        float rotationY = this.rotationAngle;

        float dX = (float) Math.cos(startAngle) * 0.0055F;
        float dY = (float) Math.sin(data.radius) * 0.0055F;
        long xq = -1L;
        int endCol = 34;
        int endRow = 34;
        boolean snapped = false;
        int sharedStatus = 0;
        boolean blocked = false;
        int startRow = 0;
        int startCol = 0;
        while (!snapped) {
            xq++;
            data.x += dX;
            data.y += dY;

            if (hintPoints != null && xq % 10L == 0L) {
                hintPoints.add(data.x);
                hintPoints.add(data.y);
            }

            if (data.x > viewHalfWidth || data.y > cellSize || data.x < -viewHalfWidth || data.y < -cellSize) {
                data.dx = data.x;
                data.dy = data.y;
                data.x = startX;
                data.y = startY;
                data.radius = startAngle;
                break;
            }

            if (sceneState == 1) {
                if ((data.x < -0.95F) && (data.kind != -1)) {
                    data.kind = -1;
                    // reflect off the side wall
                    float reflected = 3.1415925F - data.radius;
                    data.radius = reflected;
                    if (reflected < 0.0F) {
                        data.radius = reflected + 6.283185F;
                    }

                    dX = (float) Math.cos(data.radius) * 0.0055F;
                    dY = (float) Math.sin(data.radius) * 0.0055F;
                }

                if ((data.x > 0.95F) && (data.kind != 1)) {
                    data.kind = 1;

                    float reflected = 3.1415925F - data.radius;
                    data.radius = reflected;
                    if (reflected < 0.0F) {
                        data.radius = reflected + 6.283185F;
                    }

                    dX = (float) Math.cos(data.radius) * 0.0055F;
                    dY = (float) Math.sin(data.radius) * 0.0055F;
                }
            }

            // simulate the grid rotation while the shot flies
            if (xq % 6L == 0L) {
                if (rotationX > 0.0F) {
                    float adj = rotationX * 0.06F;
                    if (adj > 0.05F)
                        adj = 0.05F;
                    rotationY += adj;
                    rotationX -= adj;
                    if (rotationX < 0.0F) rotationX = 0.0F;
                }
                if (rotationX < 0.0F) {
                    float adj = 0.06F * rotationX;
                    if (adj < -0.05F)
                        adj = -0.05F;
                    rotationY += adj;
                    rotationX -= adj;
                    if (rotationX > 0.0F) rotationX = 0.0F;
                }
            }

            float maxd = zoom * 0.15F * (zoom * 0.15F);
            float maxdb = zoom * 0.065F * (zoom * 0.065F);
            float d = 9999.0F;
            int nextEndCol = endCol;
            int nextEndRow = endRow;
            int nextStartRow = startRow;
            int nextStartCol = startCol;
            for (int i = startRow; i <= endRow && !snapped; i++) {
                for (int j = startCol; j <= endCol && !snapped; j++) {
                    float tmpA = gridAngle[i][j];
                    float tmpB = gridRadius[i][j];
                    double a = tmpA + rotationY;
                    float cellX = (float) Math.cos(a) * tmpB;
                    if (cellX - data.x > 0.15F || data.x - cellX > 0.15F) continue;
                    float cellY = (float) Math.sin(a) * tmpB;
                    if (cellY - data.y > 0.15F || data.y - cellY > 0.15F) continue;

                    float rm = (cellX - data.x) * (cellX - data.x) + (cellY - data.y) * (cellY - data.y);
                    if (rm < maxd) {
                        // narrow the search window around this cell
                        nextStartRow = Math.max(0, i - 2);
                        nextEndRow = Math.min(34, i + 2);
                        nextStartCol = Math.max(0, j - 2);
                        nextEndCol = Math.min(34, j + 2);
                    }
                    if (rm < maxdb) {
                        char cell = grid[i][j];
                        if (cell != '\0') {
                            if (cell == data.color) {
                                sharedStatus = 2;
                            } else {
                                sharedStatus = 1;
                            }
                            output[1] = i;
                            output[2] = j;
                            int qx = data.row;
                            output[3] = qx;
                            int qy = data.column;
                            output[4] = qy;
                            if (qx == 17 && qy == 17 || gridScale[i][j] != 1.0F) {
                                sharedStatus = 0;
                                blocked = true;
                            }
                            data.score = qx;
                            data.combo = qy;
                            if (!simulate && sharedStatus != 0) {
                                grid[qx][qy] = '\u0001';
                            }
                            data.dx = data.x;
                            data.dy = data.y;
                            data.x = startX;
                            data.y = startY;
                            data.radius = startAngle;
                            snapped = true;
                            break;
                        }
                        if (rm < d) {
                            data.column = j;
                            data.row = i;
                            d = rm;
                        }
                    }
                }
            }
            startRow = nextStartRow;
            endRow = nextEndRow;
            startCol = nextStartCol;
            endCol = nextEndCol;
        }

        if (!simulate && !blocked) {
            playBubbleSound();
            flyingBubbles.add(data);
        }

        output[0] = sharedStatus;
    }

    void dropAllBubbles() {
        if (rotationSpeed < 0.0F)
            rotationSpeed = -3.0F;
        else if (rotationSpeed > 0.0F)
            rotationSpeed = 3.0F;
        else if (nextRandomB2() % 2 == 0)
            rotationSpeed = -3.0F;
        else
            rotationSpeed = 3.0F;

        offsetX = 0.0F;
        offsetY = 0.0F;
        pendingCount = 0;
        for (int i = 0; i < 35; i++) {
            for (int j = 0; j < 35; j++) {
                char cellIndexB = gridOverlay[i][j];
                if (cellIndexB >= '\n' && cellIndexB <= '\u0014') {
                    bubbleCounts[cellIndexB]--;
                }
                char cellIndexA = grid[i][j];
                if (cellIndexA >= '\n' && cellIndexA <= '\u0014') {
                    bubbleCounts[cellIndexA]--;
                    float cellX = gridX[i][j];
                    offsetX += cellX;
                    float cellY = gridY[i][j];
                    offsetY += cellY;
                    pendingCount++;

                    ParticleField scoreParticle = new ParticleField(layoutMode, cellX, cellY, 3, cellIndexA, GameSettings.enabled.booleanValue() ? 2 : 1);
                    labels.add(scoreParticle);

                    grid[i][j] = '\0';
                }
            }
        }
        if (pendingCount > 0) {
            playBubbleSound();
        }

        currentLevel--;
        startNewLevel();
        this.bonusShots = 0;
    }

    /** Removes bubbles no longer connected to an anchor and reports level progress. */
    int settleFloatingBubbles(BubbleData bubble) {
        for (int i = 0; i < 35; i++) {
            for (int j = 0; j < 35; j++) {
                visitMarks[i][j] = '\0';
            }
        }
        if (sceneState == 1) {
            floodFill(grid, visitMarks, bubble, 17, 17, true, false);
        }
        if (sceneState == 2) {
            floodFill(grid, visitMarks, bubble, 17, 10, true, false);
            floodFill(grid, visitMarks, bubble, 17, 24, true, false);
            floodFill(grid, visitMarks, bubble, 10, 20, true, false);
            floodFill(grid, visitMarks, bubble, 24, 20, true, false);
            floodFill(grid, visitMarks, bubble, 10, 13, true, false);
            floodFill(grid, visitMarks, bubble, 24, 13, true, false);
        }
        int removed = 0;
        boolean changed = false;
        for (int i = 0; i < 35; i++) {
            for (int j = 0; j < 35; j++) {
                if (visitMarks[i][j] <= '\u0001') {
                    char cell = grid[i][j];
                    if (cell > '\0') {
                        char overlay = gridOverlay[i][j];
                        if (overlay >= '\n' && overlay <= '\u0014') {
                            bubbleCounts[overlay]--;
                        }
                        if (cell >= '\n' && cell <= '\u0014') {
                            bubbleCounts[cell]--;
                        }
                        Math.atan2(gridY[i][j], gridX[i][j]);
                        labels.add(new ParticleField(layoutMode, gridX[i][j], gridY[i][j], 3, cell, GameSettings.enabled.booleanValue() ? 2 : 1));
                        grid[i][j] = '\0';
                        gridOverlay[i][j] = '\0';
                        currentScore += currentLevel;
                        pendingReset = true;
                        board.scoreValue.label = Long.toString(currentScore);
                        offsetX += gridX[i][j];
                        offsetY += gridY[i][j];
                        rowCount += currentLevel;
                        pendingCount++;
                        removed++;
                        changed = true;
                    }
                }
            }
        }
        if (removed > 0) {
            playBubbleSound();
        }
        int colorsLeft = 0;
        for (int c = 10; c < 20; c++) {
            colorsLeft += bubbleCounts[c] > 0 ? 1 : 0;
        }

        // an anchor with a free outer side lets the level continue
        boolean anchorOpen = sceneState == 1;
        if (sceneState == 2) {
            if (grid[17][10] == 'd' && countNeighbors(grid, 17, 10) >= 1 && grid[17][9] == '\0') {
                anchorOpen = true;
            }
            if (grid[17][24] == 'd' && countNeighbors(grid, 17, 24) >= 1 && grid[17][25] == '\0') {
                anchorOpen = true;
            }
            if (grid[10][13] == 'd' && countNeighbors(grid, 10, 13) >= 1 && grid[9][13] == '\0') {
                anchorOpen = true;
            }
            if (grid[24][13] == 'd' && countNeighbors(grid, 24, 13) >= 1 && grid[25][13] == '\0') {
                anchorOpen = true;
            }
            if (grid[10][20] == 'd' && countNeighbors(grid, 10, 20) >= 1 && grid[9][21] == '\0') {
                anchorOpen = true;
            }
            if (grid[24][20] == 'd' && countNeighbors(grid, 24, 20) >= 1 && grid[25][21] == '\0') {
                anchorOpen = true;
            }
        }
        if (anchorOpen && colorsLeft != 1) {
            board.setTitleLines("", "", "(" + (currentLevel + 1) + " SHOTS ADDED)");
        } else {
            nextActionTime = frameNumber + 50L;
            if (this.gameMode == 2) {
                board.setTitleLines("", "", "(AUTO CLEARED - " + (currentLevel + 1) + " SHOTS ADDED)");
            } else {
                board.setTitleLines("", "", "(LAST LEVEL AUTO CLEARED)");
            }
        }

        // a lone bubble outside an anchor is knocked off
        if (grid[17][10] == 'd' && countNeighbors(grid, 17, 10) == 1 && grid[17][9] > '\u0001') {
            labels.add(new ParticleField(layoutMode, gridX[17][9], gridY[17][9], 3, 10, GameSettings.enabled.booleanValue() ? 2 : 1));
            bubbleCounts[grid[17][9]]--;
            grid[17][9] = '\0';
            currentScore += currentLevel;
            pendingReset = true;
            board.scoreValue.label = Long.toString(currentScore);
            offsetX += gridX[17][9];
            offsetY += gridY[17][9];
            rowCount += currentLevel;
            pendingCount++;
            removed++;
            changed = true;
        }
        if (grid[17][24] == 'd' && countNeighbors(grid, 17, 24) == 1 && grid[17][25] > '\u0001') {
            labels.add(new ParticleField(layoutMode, gridX[17][25], gridY[17][25], 3, 10, GameSettings.enabled.booleanValue() ? 2 : 1));
            bubbleCounts[grid[17][25]]--;
            grid[17][25] = '\0';
            currentScore += currentLevel;
            pendingReset = true;
            board.scoreValue.label = Long.toString(currentScore);
            offsetX += gridX[17][25];
            offsetY += gridY[17][25];
            rowCount += currentLevel;
            pendingCount++;
            removed++;
            changed = true;
        }
        if (grid[10][13] == 'd' && countNeighbors(grid, 10, 13) == 1 && grid[9][13] > '\u0001') {
            labels.add(new ParticleField(layoutMode, gridX[9][13], gridY[9][13], 3, 10, GameSettings.enabled.booleanValue() ? 2 : 1));
            bubbleCounts[grid[9][13]]--;
            grid[9][13] = '\0';
            currentScore += currentLevel;
            pendingReset = true;
            board.scoreValue.label = Long.toString(currentScore);
            offsetX += gridX[9][13];
            offsetY += gridY[9][13];
            rowCount += currentLevel;
            pendingCount++;
            removed++;
            changed = true;
        }
        if (grid[24][13] == 'd' && countNeighbors(grid, 24, 13) == 1 && grid[25][13] > '\u0001') {
            labels.add(new ParticleField(layoutMode, gridX[25][13], gridY[25][13], 3, 10, GameSettings.enabled.booleanValue() ? 2 : 1));
            bubbleCounts[grid[25][13]]--;
            grid[25][13] = '\0';
            currentScore += currentLevel;
            pendingReset = true;
            board.scoreValue.label = Long.toString(currentScore);
            offsetX += gridX[25][13];
            offsetY += gridY[25][13];
            rowCount += currentLevel;
            pendingCount++;
            removed++;
            changed = true;
        }
        if (grid[10][20] == 'd' && countNeighbors(grid, 10, 20) == 1 && grid[9][21] > '\u0001') {
            labels.add(new ParticleField(layoutMode, gridX[9][21], gridY[9][21], 3, 10, GameSettings.enabled.booleanValue() ? 2 : 1));
            bubbleCounts[grid[9][21]]--;
            grid[9][21] = '\0';
            currentScore += currentLevel;
            pendingReset = true;
            board.scoreValue.label = Long.toString(currentScore);
            offsetX += gridX[9][21];
            offsetY += gridY[9][21];
            rowCount += currentLevel;
            pendingCount++;
            removed++;
            changed = true;
        }
        if (grid[24][20] == 'd' && countNeighbors(grid, 24, 20) == 1 && grid[25][21] > '\u0001') {
            labels.add(new ParticleField(layoutMode, gridX[25][21], gridY[25][21], 3, 10, GameSettings.enabled.booleanValue() ? 2 : 1));
            bubbleCounts[grid[25][21]]--;
            grid[25][21] = '\0';
            currentScore += currentLevel;
            pendingReset = true;
            board.scoreValue.label = Long.toString(currentScore);
            offsetX += gridX[25][21];
            offsetY += gridY[25][21];
            rowCount += currentLevel;
            pendingCount++;
            removed++;
            changed = true;
        }

        if (changed && layoutMode == 0 && demoStartFrame == 0L) {
            long score = currentScore;
            if (score >= highscore) {
                highscore = score;
                board.highscoreValue.label = Long.toString(score);
            }
            GameSettings config = GameSettings.getInstance();
            long best = currentScore;
            long[] highScores = config.lastScores;
            if (best >= highScores[gameMode]) {
                highScores[gameMode] = best;
                board.globalHighscoreValue.label = Long.toString(best);
            }
            config.save(this);
        }
        return removed;
    }

    /** Pops the bubbles marked by the last flood fill. */
    void popMarkedBubbles(BubbleData bubble) {
        for (int i = 0; i < 35; i++) {
            for (int j = 0; j < 35; j++) {
                if (visitMarks[i][j] == '\u0002') {
                    markAdjacentBonus(grid, visitMarks, i, j);
                }
            }
        }
        boolean changed = false;
        for (int i = 0; i < 35; i++) {
            for (int j = 0; j < 35; j++) {
                char mark = visitMarks[i][j];
                if (mark == '\u0002' || mark == '\u0003') {
                    char below = gridOverlay[i][j];
                    char cell = grid[i][j];
                    if (cell >= '\n' && cell <= '\u0014') {
                        bubbleCounts[cell]--;
                    }
                    Math.atan2(gridY[i][j], gridX[i][j]);
                    labels.add(new ParticleField(layoutMode, gridX[i][j], gridY[i][j], 3, cell, GameSettings.enabled.booleanValue() ? 2 : 1));
                    // the hidden bubble moves up
                    grid[i][j] = below;
                    gridOverlay[i][j] = '\0';
                    if (below != '\0') {
                        gridGlow[i][j] = 0.4F;
                    }
                    currentScore += currentLevel;
                    pendingReset = true;
                    board.scoreValue.label = Long.toString(currentScore);
                    offsetX += gridX[i][j];
                    offsetY += gridY[i][j];
                    rowCount += currentLevel;
                    pendingCount++;
                    changed = true;
                }
            }
        }
        if (changed && layoutMode == 0 && demoStartFrame == 0L) {
            long score = currentScore;
            if (score >= highscore) {
                highscore = score;
                board.highscoreValue.label = Long.toString(score);
            }
            GameSettings config = GameSettings.instance;
            long best = currentScore;
            long[] highScores = config.lastScores;
            if (best >= highScores[gameMode]) {
                highScores[gameMode] = best;
                board.globalHighscoreValue.label = Long.toString(best);
            }
            config.save(this);
        }
    }

    /** Marks bonus bubbles (10) next to the given cell with 3. */
    void markAdjacentBonus(char[][] cells, char[][] marks, int row, int col) {
        if (row > 0 && col > 0 && row < 34 && col < 34) {
            if (cells[row + 1][col] == '\n') {
                marks[row + 1][col] = '\u0003';
            }
            boolean even = (row + 1000) % 2 == 0;
            if (even) {
                if (cells[row + 1][col + 1] == '\n') {
                    marks[row + 1][col + 1] = '\u0003';
                }
            } else {
                if (cells[row + 1][col - 1] == '\n') {
                    marks[row + 1][col - 1] = '\u0003';
                }
            }
            if (cells[row][col + 1] == '\n') {
                marks[row][col + 1] = '\u0003';
            }
            if (cells[row - 1][col] == '\n') {
                marks[row - 1][col] = '\u0003';
            }
            if (even) {
                if (cells[row - 1][col + 1] == '\n') {
                    marks[row - 1][col + 1] = '\u0003';
                }
            } else {
                if (cells[row - 1][col - 1] == '\n') {
                    marks[row - 1][col - 1] = '\u0003';
                }
            }
            if (cells[row][col - 1] == '\n') {
                marks[row][col - 1] = '\u0003';
            }
        }
    }

    /** Counts occupied hex neighbours of an inner cell. */
    int countNeighbors(char[][] cells, int row, int col) {
        if (row > 0 && col > 0 && row < 34 && col < 34) {
            boolean even = (row + 1000) % 2 == 0;
            int count = cells[row + 1][col] != '\0' ? 1 : 0;
            count += (even ? cells[row + 1][col + 1] != '\0' : cells[row + 1][col - 1] != '\0') ? 1 : 0;
            count += cells[row][col + 1] != '\0' ? 1 : 0;
            count += cells[row - 1][col] != '\0' ? 1 : 0;
            count += (even ? cells[row - 1][col + 1] != '\0' : cells[row - 1][col - 1] != '\0') ? 1 : 0;
            count += cells[row][col - 1] != '\0' ? 1 : 0;
            return count;
        }
        return 0;
    }

    int floodMark(BubbleData bubble, boolean anyColor) {
        if (!anyColor) {
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    visitMarks[i][j] = '\0';
                }
            }
        }
        return floodFill(grid, visitMarks, bubble, bubble.row, bubble.column, anyColor, true);
    }

    /** Flood fill that continues deep branches from a work list instead of recursing further. */
    int floodFill(char[][] cells, char[][] marks, BubbleData bubble, int row, int col, boolean anyColor, boolean skipAnchors) {
        List<GameFlags> pending = new ArrayList<>();
        int count = floodStep(cells, marks, bubble, row, col, anyColor, skipAnchors, pending, 0);
        while (pending.size() > 0) {
            GameFlags step = pending.get(pending.size() - 1);
            pending.remove(pending.size() - 1);
            marks[step.row][step.col] = '\0';
            count += floodStep(cells, marks, bubble, step.row, step.col, step.anyColor, step.skipAnchors, pending, 0);
        }
        return count;
    }

    int floodStep(char[][] cells, char[][] marks, BubbleData bubble, int row, int col, boolean anyColor, boolean skipAnchors, List<GameFlags> pending, int depth) {
        char[] markRow = marks[row];
        if (markRow[col] != '\0') {
            return 0;
        }
        markRow[col] = '\u0001';
        if (depth > 30) {
            GameFlags step = new GameFlags();
            step.row = row;
            step.col = col;
            step.anyColor = anyColor;
            step.skipAnchors = skipAnchors;
            pending.add(step);
            return 0;
        }
        if (!anyColor && cells[row][col] != bubble.color) {
            return 0;
        }
        if (anyColor) {
            char cell = cells[row][col];
            if (cell == '\0' || skipAnchors && cell == 'd') {
                return 0;
            }
        }
        markRow[col] = '\u0002';
        int count;
        if (row < 34) {
            count = floodStep(cells, marks, bubble, row + 1, col, anyColor, skipAnchors, pending, depth + 1) + 1;
        } else {
            count = 1;
        }
        boolean even = (row + 1000) % 2 == 0;
        if (even) {
            if (row < 34 && col < 34) {
                count += floodStep(cells, marks, bubble, row + 1, col + 1, anyColor, skipAnchors, pending, depth + 1);
            }
        } else if (row < 34 && col > 0) {
            count += floodStep(cells, marks, bubble, row + 1, col - 1, anyColor, skipAnchors, pending, depth + 1);
        }
        if (col < 34) {
            count += floodStep(cells, marks, bubble, row, col + 1, anyColor, skipAnchors, pending, depth + 1);
        }
        if (row > 0) {
            count += floodStep(cells, marks, bubble, row - 1, col, anyColor, skipAnchors, pending, depth + 1);
        }
        if (even) {
            if (row > 0 && col < 34) {
                count += floodStep(cells, marks, bubble, row - 1, col + 1, anyColor, skipAnchors, pending, depth + 1);
            }
        } else if (row > 0 && col > 0) {
            count += floodStep(cells, marks, bubble, row - 1, col - 1, anyColor, skipAnchors, pending, depth + 1);
        }
        if (col > 0) {
            count += floodStep(cells, marks, bubble, row, col - 1, anyColor, skipAnchors, pending, depth + 1);
        }
        return count;
    }

    void onLevelStart() {
    }

    void setAimFromTouch(float originX, float originY) {
        if (sceneState == 1) {
            if (aimAngle != 888.0F) {
                if (aimAngle > 3.1415925F || aimAngle < -1.256637F) {
                    aimAngle = -1.256637F;
                }
                if (aimAngle > 1.256637F) {
                    aimAngle = 1.256637F;
                }
            }
        }
        if (demoStartFrame == 0L) {
            aimPosition[0] = originX;
            aimPosition[1] = originY;
            aimPosition[2] = aimAngle - 1.5707963F;
            if (!touchActive || Math.abs(touchDeltaX) < 0.01F && Math.abs(touchDeltaY) < 0.01F) {
                aimAngle = 888.0F;
            }
        }
    }

    /** Picks a random colour that is still on the board, trying up to 25 times. */
    int pickRandomColor() {
        for (int i = 0; i < 25; i++) {
            int color = nextRandomC2() % getColorCount() + 11;
            if (bubbleCounts[color] > 0) {
                return color;
            }
        }
        return nextRandomC2() % getColorCount() + 11;
    }

    int pickStartColor() {
        for (int i = 0; i < 25; i++) {
            int color = nextRandomA() % getColorCount() + 11;
            if (bubbleCounts[color] > 0) {
                return color;
            }
        }
        return nextRandomA() % getColorCount() + 11;
    }

    /** Draws the aiming arrow. */
    @Override
    public void drawContent(GL10 gl, GameRenderer renderer, Rect rect) {
        if (aimAngle != 888.0F) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, GlScene.bubbleTilesTexture);
            Matrix4 transform = new Matrix4();
            if (sceneState == 2) {
                transform.translate(new Vector3(0.0F, 0.0F, -1.0F));
            } else {
                transform.translate(new Vector3(0.0F, 1.16F, -1.0F));
            }
            transform.rotate(aimAngle / 2.0F / 3.1415925F * 360.0F);
            GLES20.glUniformMatrix4fv(GlScene.modelviewUniform, 1, false, transform.toArray(), 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, blockVertexBuffer);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, tileIndexBuffer);
            GLES20.glVertexAttribPointer(GlScene.positionAttrib, 3, GLES20.GL_FLOAT, false, 36, 0);
            GLES20.glVertexAttribPointer(GlScene.colorAttrib, 4, GLES20.GL_FLOAT, false, 36, 12);
            GLES20.glVertexAttribPointer(GlScene.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 36, 28);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, blockCount * 6, GLES20.GL_UNSIGNED_SHORT, 0);
        }
    }

    /** Builds the grid for the next level. */
    void startNewLevel() {
        boolean compact = GameSettings.musicDefault;
        nextActionTime = -1L;
        GameSettings config = GameSettings.instance;
        if (currentLevel == 0) {
            rotationAngle = nextRandomA() % 1000 / 100.0F;
        }
        if (currentLevel == 0) {
            levelStartFrame = frameNumber;
            levelCount = 0;
            fillQueueSlots();
        }
        if (layoutMode == 0 && demoStartFrame == 0L) {
            GameSettings.instance.storeGameState();
        }
        flyingBubbles = new ArrayList<>();
        int level = currentLevel + 1;
        currentLevel = level;
        if (layoutMode == 0 && demoStartFrame == 0L) {
            if (level >= bestLevel) {
                bestLevel = level;
            }
            config.save(this);
        }
        for (int c = 10; c <= 20; c++) {
            bubbleCounts[c] = 0;
        }
        if (nextRandomA() % 2 == 1) {
            rotationSpeed = -5.0F;
        } else {
            rotationSpeed = 5.0F;
        }
        for (int i = 0; i < 35; i++) {
            for (int j = 0; j < 35; j++) {
                grid[i][j] = '\0';
                gridOverlay[i][j] = '\0';
                gridRadius[i][j] = 0.0F;
                gridScale[i][j] = 1.0F;
                gridGlow[i][j] = 1.0F;
                gridX[i][j] = 99999.0F;
                gridY[i][j] = 99999.0F;
                float spacing;
                float x;
                if (compact) {
                    spacing = 0.1F;
                    x = (j - 17) * hexWidth * 0.1F;
                    if (i % 2 == 0) {
                        x += hexWidth * 0.5F * 0.1F;
                    }
                } else {
                    spacing = 0.125F;
                    x = (j - 17) * hexWidth * 0.125F;
                    if (i % 2 == 0) {
                        x += hexWidth * 0.5F * 0.125F;
                    }
                }
                float y = (i - 17) * hexHeight * spacing;
                gridAngle[i][j] = (float) Math.atan2(y, x);
                gridRadius[i][j] = (float) Math.sqrt(x * x + y * y);
                int di = i - 17;
                int dj = j - 17;
                gridDistance[i][j] = (float) Math.sqrt(di * di + dj * dj);
                gridTimer[i][j] = 0.0F;
                gridHits[i][j] = 0.0F;
            }
        }
        if (sceneState == 1) {
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    grid[i][j] = '\0';
                    gridOverlay[i][j] = '\0';
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    float radius = gridRadius[i][j];
                    if (i == 17 && j == 17) {
                        grid[17][17] = 'd';
                        remainingTargets = 1;
                        gridScale[i][j] = 0.01F;
                    } else if (radius < 0.587F) {
                        char color = (char) (nextRandomA() % getColorCount() + 11);
                        grid[i][j] = color;
                        bubbleCounts[color]++;
                        gridScale[i][j] = 0.01F;
                    }
                }
            }
        }
        if (sceneState == 2) {
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    grid[i][j] = '\0';
                    gridOverlay[i][j] = '\0';
                }
            }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    if (gridRadius[i][j] < (compact ? 0.89F : 1.0F) * 0.97F) {
                        char color = (char) (nextRandomA() % getColorCount() + 11);
                        grid[i][j] = color;
                        bubbleCounts[color]++;
                    }
                }
            }
            // hollow centre
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    char cell = grid[i][j];
                    if (cell > '\u0001' && gridRadius[i][j] < (compact ? 0.89F : 1.0F) * 0.467F) {
                        bubbleCounts[cell]--;
                        grid[i][j] = '\0';
                    }
                }
            }
            // anchors
            if (grid[17][10] > '\u0001') bubbleCounts[grid[17][10]]--;
            grid[17][10] = 'd';
            if (grid[17][24] > '\u0001') bubbleCounts[grid[17][24]]--;
            grid[17][24] = 'd';
            if (grid[10][13] > '\u0001') bubbleCounts[grid[10][13]]--;
            grid[10][13] = 'd';
            if (grid[24][13] > '\u0001') bubbleCounts[grid[24][13]]--;
            grid[24][13] = 'd';
            if (grid[10][20] > '\u0001') bubbleCounts[grid[10][20]]--;
            grid[10][20] = 'd';
            if (grid[24][20] > '\u0001') bubbleCounts[grid[24][20]]--;
            grid[24][20] = 'd';
            remainingTargets = 6;
            // free the cells outside the anchors
            if (grid[17][9] > '\u0001') { bubbleCounts[grid[17][9]]--; grid[17][9] = '\0'; }
            if (grid[17][25] > '\u0001') { bubbleCounts[grid[17][25]]--; grid[17][25] = '\0'; }
            if (grid[17][8] > '\u0001') { bubbleCounts[grid[17][8]]--; grid[17][8] = '\0'; }
            if (grid[17][26] > '\u0001') { bubbleCounts[grid[17][26]]--; grid[17][26] = '\0'; }
            if (grid[16][8] > '\u0001') { bubbleCounts[grid[16][8]]--; grid[16][8] = '\0'; }
            if (grid[16][25] > '\u0001') { bubbleCounts[grid[16][25]]--; grid[16][25] = '\0'; }
            if (grid[18][8] > '\u0001') { bubbleCounts[grid[18][8]]--; grid[18][8] = '\0'; }
            if (grid[18][25] > '\u0001') { bubbleCounts[grid[18][25]]--; grid[18][25] = '\0'; }
            if (grid[8][13] > '\u0001') { bubbleCounts[grid[8][13]]--; grid[8][13] = '\0'; }
            if (grid[25][13] > '\u0001') { bubbleCounts[grid[25][13]]--; grid[25][13] = '\0'; }
            if (grid[9][13] > '\u0001') { bubbleCounts[grid[9][13]]--; grid[9][13] = '\0'; }
            if (grid[26][13] > '\u0001') { bubbleCounts[grid[26][13]]--; grid[26][13] = '\0'; }
            if (grid[9][13] > '\u0001') { bubbleCounts[grid[9][13]]--; grid[9][13] = '\0'; }
            if (grid[25][13] > '\u0001') { bubbleCounts[grid[25][13]]--; grid[25][13] = '\0'; }
            if (grid[9][21] > '\u0001') { bubbleCounts[grid[9][21]]--; grid[9][21] = '\0'; }
            if (grid[25][21] > '\u0001') { bubbleCounts[grid[25][21]]--; grid[25][21] = '\0'; }
            if (grid[9][22] > '\u0001') { bubbleCounts[grid[9][22]]--; grid[9][22] = '\0'; }
            if (grid[8][21] > '\u0001') { bubbleCounts[grid[8][21]]--; grid[8][21] = '\0'; }
            if (grid[25][22] > '\u0001') { bubbleCounts[grid[25][22]]--; grid[25][22] = '\0'; }
            if (grid[26][21] > '\u0001') { bubbleCounts[grid[26][21]]--; grid[26][21] = '\0'; }
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    if (grid[i][j] == '\0') {
                        gridScale[i][j] = 1.0F;
                    } else {
                        gridScale[i][j] = 0.01F;
                    }
                }
            }
        }
        if (gameMode == 3) {
            for (int i = 0; i < 35; i++) {
                for (int j = 0; j < 35; j++) {
                    char cell = grid[i][j];
                    if (cell != '\0' && cell != 'd') {
                        int chance = 10 - currentLevel;
                        if (chance < 2) {
                            chance = 2;
                        }
                        int chance2 = 10 - currentLevel;
                        if (chance2 < 2) {
                            chance2 = 2;
                        }
                        if (nextRandomA() % chance == 0) {
                            // hidden bubble below
                            char color = (char) (nextRandomA() % getColorCount() + 11);
                            gridOverlay[i][j] = color;
                            bubbleCounts[color]++;
                        } else if (nextRandomA() % chance2 == 0) {
                            // bonus bubble with a hidden one below
                            bubbleCounts[grid[i][j]]--;
                            char color = (char) (nextRandomA() % getColorCount() + 11);
                            gridOverlay[i][j] = color;
                            bubbleCounts[color]++;
                            grid[i][j] = '\n';
                            bubbleCounts[10]++;
                        }
                    }
                }
            }
        }
    }

    @Override
    void quitGame() {
        if (demoStartFrame == 0L && layoutMode == 0) {
            scheduleInterstitial();
        }
        dropAllBubbles();
        queuedBubbles.clear();
        resetLevel();
        aimAngle = 888.0F;
        currentLevel = 0;
        startNewLevel();
        String lowerText = "";
        if (this.gameMode == 3)
            lowerText = "WIPEOUT";
        else if (this.gameMode == 2)
            lowerText = "PRECISION";
        else if (this.gameMode == 1)
            lowerText = "CLASSIC";
        board.setTitleLines("GAME OVER", lowerText, " ");
        if (layoutMode == 0 && demoStartFrame == 0L) {
            GameSettings.instance.storeGameState();
            BubbleShooterReduxGLSurfaceViewStandardActivity.appContext.getApplicationContext().getFileStreamPath("save2.dat").delete();
        }
        currentLevel = 1;
        currentScore = 0L;
        board.scoreValue.label = Long.toString(0L);
        board.delayTimer = 6.0F;
        if (startTime <= 0L) {
            demoStartFrame = frameNumber + 100L;
        }
    }

    /** Gives the hit bubbles and their neighbours a push in the shot direction. */
    void pushHitBubbles(int strength, float angle) {
        float baseAngle = rotationAngle;
        float heading = baseAngle + angle;
        if (sceneState == 1) {
            heading = (strength == 5 ? 1.57075F : -1.57075F) + (baseAngle + angle);
        }
        for (int row = 0; row < 35; row++) {
            for (int col = 0; col < 35; col++) {
                char[] marks = visitMarks[row];
                char mark = marks[col];
                if (mark == '\u0001' || mark == '\u0002') {
                    float force = strength;
                    float[] hits = gridHits[row];
                    if (force > hits[col]) {
                        hits[col] = strength / 2;
                    }
                    float[] headings = gridHeading[row];
                    headings[col] = heading;
                    if (col < 34) {
                        int next = col + 1;
                        if (grid[row][next] != '\0' && marks[next] == '\0') {
                            if (force > hits[next]) {
                                hits[next] = strength / 2;
                            }
                            headings[next] = heading;
                        }
                    }
                    if (col > 0) {
                        int prev = col - 1;
                        if (grid[row][prev] != '\0' && marks[prev] == '\0') {
                            if (force > hits[prev]) {
                                hits[prev] = strength / 2;
                            }
                            headings[prev] = heading;
                        }
                    }
                    int parity = row % 2;
                    int rightShift = parity == 1 ? 1 : 0;
                    if (row < 34) {
                        int target = rightShift + col;
                        if (target <= 34) {
                            int below = row + 1;
                            if (grid[below][target] != '\0' && visitMarks[below][target] == '\0') {
                                if (force > gridHits[below][target]) {
                                    gridHits[below][target] = strength / 2;
                                }
                                gridHeading[below][target] = heading;
                            }
                        }
                    }
                    int leftShift = parity == 0 ? -1 : 0;
                    if (row < 34) {
                        int target = leftShift + col;
                        if (target >= 0) {
                            int below = row + 1;
                            if (grid[below][target] != '\0' && visitMarks[below][target] == '\0') {
                                if (force > gridHits[below][target]) {
                                    gridHits[below][target] = strength / 2;
                                }
                                gridHeading[below][target] = heading;
                            }
                        }
                    }
                    if (row > 0) {
                        int target = rightShift + col;
                        if (target <= 34) {
                            int above = row - 1;
                            if (grid[above][target] != '\0' && visitMarks[above][target] == '\0') {
                                if (force > gridHits[above][target]) {
                                    gridHits[above][target] = strength / 2;
                                }
                                gridHeading[above][target] = heading;
                            }
                        }
                    }
                    if (row > 0) {
                        int target = leftShift + col;
                        if (target >= 0) {
                            int above = row - 1;
                            if (grid[above][target] != '\0' && visitMarks[above][target] == '\0') {
                                if (force > gridHits[above][target]) {
                                    gridHits[above][target] = strength / 2;
                                }
                                gridHeading[above][target] = heading;
                            }
                        }
                    }
                }
            }
        }
        // spread a weaker push one ring further
        int half = strength / 2;
        for (int row = 1; row < 34; row++) {
            for (int col = 1; col < 34; col++) {
                float[] hits = gridHits[row];
                float spread = half / 2;
                if (hits[col] > spread) {
                    int below = row + 1;
                    float[] belowHits = gridHits[below];
                    float value = belowHits[col];
                    if (value == 0.0F) {
                        if (half > value) {
                            belowHits[col] = spread;
                        }
                        gridHeading[below][col] = heading;
                    }
                    int parity = row % 2;
                    if (parity == 0) {
                        int next = col + 1;
                        value = belowHits[next];
                        if (value == 0.0F) {
                            if (half > value) {
                                belowHits[next] = spread;
                            }
                            gridHeading[below][next] = heading;
                        }
                    } else {
                        int prev = col - 1;
                        value = belowHits[prev];
                        if (value == 0.0F) {
                            if (half > value) {
                                belowHits[prev] = spread;
                            }
                            gridHeading[below][prev] = heading;
                        }
                    }
                    int next = col + 1;
                    if (grid[row][next] > '\u0005') {
                        value = hits[next];
                        if (value == 0.0F) {
                            if (half > value) {
                                hits[next] = spread;
                            }
                            gridHeading[row][next] = heading;
                        }
                    }
                    int above = row - 1;
                    if (grid[above][col] > '\u0005') {
                        float[] aboveHits = gridHits[above];
                        value = aboveHits[col];
                        if (value == 0.0F) {
                            if (half > value) {
                                aboveHits[col] = spread;
                            }
                            gridHeading[above][col] = heading;
                        }
                    }
                    if (parity == 0) {
                        float[] aboveHits = gridHits[above];
                        value = aboveHits[next];
                        if (value == 0.0F) {
                            if (half > value) {
                                aboveHits[next] = spread;
                            }
                            gridHeading[above][next] = heading;
                        }
                    } else {
                        float[] aboveHits = gridHits[above];
                        int prev = col - 1;
                        if (aboveHits[prev] == 0.0F) {
                            if (half > aboveHits[col]) {
                                aboveHits[prev] = spread;
                            }
                            gridHeading[above][prev] = heading;
                        }
                    }
                    int prev = col - 1;
                    value = hits[prev];
                    if (value == 0.0F) {
                        if (half > value) {
                            hits[prev] = spread;
                        }
                        gridHeading[row][prev] = heading;
                    }
                }
            }
        }
    }

    /** Returns the new rotation speed of the grid after a bubble lands. */
    float computeRotationDelta(BubbleData b, float rotSpeed, float rotAngle, long frameNumber, String pattern) {
        float angle = b.radius;
        float distRadians = 1.5707963F + angle;

        if (sceneState == 1) {
            if (b.kind != 0) {
                if (b.kind == -1) {
                    if (b.y < 0.0F)
                        rotSpeed += distRadians * 1.5F;
                    else
                        rotSpeed -= distRadians * 1.5F;
                } else if (b.kind == 1) {
                    if (!(b.y < 0.0F))
                        rotSpeed += distRadians * 1.5F;
                    else
                        rotSpeed -= distRadians * 1.5F;
                }
            } else {
                rotSpeed -= distRadians * 1.5F * 15.0F;
            }
            return rotSpeed / 10.0F;
        }
        if (sceneState == 2) {
            float sector = ((int) (angle - rotAngle) + 360000000) % 360;
            for (int k = 0; k < 6; k++) {
                int offset = (int) sector - k * 60;
                if (offset >= 0 && offset <= 30) {
                    nextRandomB2();
                }
                if (offset <= 0 && offset >= -30) {
                    nextRandomB2();
                }
            }

            int error = (int) ((b.radius - rotAngle) / 6.283185F * 360.0F);
            return -(float) ((error < 0 ? error + 360 : error) / 30 % 2 == 1 ? -(nextRandomB2() % 30) : nextRandomB2() % 30) / 25.0F;
        }
        return 0.0F;
    }

    /** True when a saved game exists. */
    @Override
    boolean hasSavedGame() {
        return BubbleShooterReduxGLSurfaceViewStandardActivity.appContext.getApplicationContext().getFileStreamPath("save2.dat").exists();
    }
}
