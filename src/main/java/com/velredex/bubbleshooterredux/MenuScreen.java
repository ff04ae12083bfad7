/*
 * Builds the main menu and its option panels as Sprite buttons and labels, turns taps, drags and
 * edge swipes into settings changes and panel openings or closings, and moves fade values a little
 * on each frame. The fade values are menuAlpha, fadeAlpha and one phase per panel, and they are
 * shared: touch handlers set them to 0.01, 0.99 or 0.1, animateMenu steps them by 0.05, and the
 * mesh builders and updateButtons read them to pick what to draw and advance. buildMainMenu, which
 * calls buildMenuItems, has to run before updateButtons, the mesh builders or handleTouch, because
 * those use the sprites it creates. uploadMenuMesh fills the shared vertexData array and leaves
 * vertexCount behind. uploadTitleMesh then uses that count to size its index buffer and writes
 * over the same array, so it must run after uploadMenuMesh. Subclasses supply the four title
 * texts.
 */
package com.velredex.bubbleshooterredux;

import static android.opengl.GLES20.GL_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_DYNAMIC_DRAW;
import static android.opengl.GLES20.GL_ELEMENT_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_NO_ERROR;
import static android.opengl.GLES20.GL_STATIC_DRAW;
import static android.opengl.GLES20.glBindBuffer;
import static android.opengl.GLES20.glBufferData;
import static java.lang.Math.max;
import static java.lang.Math.min;

import android.graphics.Rect;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import screen.Metrics;

public abstract class MenuScreen {
    /**
     * Subtracted in the PLAY row's Y formula. buildMainMenu sets it to -0.2 when musicDefault is
     * on, which lifts the row by 0.5. Nothing in this class sets it back to 0.3 afterwards.
     */
    float menuTopOffset = 0.3f;
    /**
     * Equals 0.05. The PLAY row formula multiplies it by 5, so it moves that row down by 0.25.
     */
    float rowSpacing = 9f * 0.5f / 90f;
    /**
     * The layout code reads these as half the screen's extent in sprite coordinates. For example,
     * the menu button's X is screenHalfWidth minus twice its radius.
     */
    float screenHalfWidth;
    float screenHalfHeight;
    /**
     * Vertical lift from the bottom inset. buildMainMenu computes it, and the score stack and the
     * icon row add it to their Y.
     */
    float topOffset;
    /**
     * While positive, animateMenu holds every fade and only counts this value down by 0.05 per
     * call.
     */
    float delayTimer;
    /**
     * Only the value 0 is tested. It enables the MENU button, the bottom-inset lift and game
     * start.
     */
    int screenMode = 0;
    /**
     * Picks which element of the static buffer arrays in GlScene each upload method fills and
     * reuses.
     */
    int bufferSlot = 0;
    /**
     * Holds a float offset while uploadMenuMesh fills vertexData and a quad count afterwards.
     * uploadTitleMesh reads the quad count.
     */
    int vertexCount;
    /**
     * Number of title-letter quads written by the last uploadTitleMesh call. Index buffer sizing
     * reads it before it is reset, so the next call still sees the previous frame's count.
     */
    int overlayCount;
    /**
     * Divided by 8 in place by uploadButtonBuffers to get a quad count. It therefore has to be set
     * again before each call.
     */
    int quadCount;

    // Panel fade values; 1 means the panel is fully shown.
    float auxPhase;
    float quickPhase;
    float settingsPhase;
    float ballColorsPhase;
    float gameCenterPhase;
    float highscorePhase;

    /**
     * Rises toward 1 while the board plays itself with no panel open, and falls toward 0 once a
     * game runs. It is clamped to 0..1.
     */
    float fadeAlpha = 1f;
    /**
     * Visibility of the main menu. PLAY and the icon row react only at exactly 1. Panels set it to
     * 0.99 when they open and 0.1 when they close, so that animateMenu's menuAlpha < 1 test holds
     * and the fade starts.
     */
    float menuAlpha = 1f;
    /**
     * Must be true for an edge swipe to close the open panel.
     */
    boolean touchActive = false;
    /**
     * Result of the last edge test in handleSwipe: x left of centre and y above 0.8 of
     * screenHalfHeight.
     */
    boolean edgeHit = false;

    /**
     * The main-menu item drawn highlighted. The mesh builders compare each item against it by
     * reference.
     */
    Sprite focusedItem = null;
    /**
     * These hold the highlighted item for the settings, colour, Game Center and highscore panels,
     * in that order.
     */
    Sprite activeSliderItem = null;
    Sprite activeBallColorItem = null;
    Sprite activeCenterItem = null;
    Sprite activeHighscoreItem = null;
    Sprite unusedFocusItem = null;

    // Score display.
    Sprite menuButton;
    Sprite scoreLabel;
    Sprite scoreValue;
    Sprite highscoreLabel;
    Sprite highscoreValue;
    Sprite globalHighscoreLabel;
    Sprite globalHighscoreValue;

    // Three message lines set through setTitleLines.
    Sprite line1Label;
    Sprite line2Label;
    Sprite line3Label;

    // Title letters.
    Sprite firstMenuItem;
    Sprite secondMenuItem;
    Sprite thirdMenuItem;
    Sprite fourthMenuItem;

    Sprite legacyLabelOne;
    Sprite legacyLabelTwo;
    Sprite legacyLabelThree;
    Sprite legacyLabelFour;
    Sprite legacyLabelFive;
    Sprite legacyLabelSix;
    Sprite legacyLabelSeven;
    Sprite legacyLabelEight;

    Sprite endurance3Label;
    Sprite endurance3Description;
    Sprite endurance5Label;
    Sprite endurance5Description;
    Sprite quick3Label;
    Sprite quick3Description;
    Sprite quick5Label;
    Sprite quick5Description;

    Sprite playButton;
    Sprite playButtonTwo;
    Sprite playButtonThree;
    Sprite classicLabel;
    Sprite precisionLabel;
    Sprite wipeoutLabel;
    Sprite optionalItem;

    // Bottom row of icons with their captions.
    Sprite soundIcon;
    Sprite orbsIcon;
    Sprite rankingIcon;
    Sprite zeroIcon;
    Sprite soundLabel;
    Sprite orbsLabel;
    Sprite rankingLabel;
    Sprite zeroLabel;

    // Sound options panel.
    // Toggle buttons show "SFX: ON/OFF" etc. Volume display buttons show a
    // row of I/i characters whose label is rebuilt whenever the volume changes.
    Sprite sfxToggle;
    Sprite sfxVolume;
    Sprite musicToggle;
    Sprite musicVolume;
    Sprite doneOptionsButton;

    // Ball colors picker panel.
    Sprite orbColorsButton;
    Sprite colorsTitle;
    /**
     * Holds 17 slots, but only indexes 1..15 are built, drawn, advanced and hit-tested.
     */
    Sprite[] orbColorButtons = new Sprite[17];
    Sprite guideToggle;
    Sprite okButton;
    Sprite cancelButton;

    // Game Center panel.
    Sprite gameCenterToggle;
    Sprite leaderboardsButton;
    Sprite achievementsButton;
    Sprite doneButton;

    // Highscore panel.
    Sprite resetHighscoresButton;
    Sprite doneHighscoresButton;

    /**
     * The shared scene that supplies vertex arrays, GL buffer names, frame counters, scores and
     * the orb selection used throughout this class.
     */
    GlScene gameScene;
    /**
     * Holds a third line that arrived with empty first and second lines. It is shown the next time
     * setTitleLines gets an empty third line.
     */
    String pendingTitleText = "";

    /**
     * Only acts while a panel is fully open (phase exactly 1) and the main menu is not fully
     * shown. The first such panel in chain order closes when touchActive is set and the point lies
     * in the upper-left area. For example, with screenHalfHeight 1.5 the point needs x < 0 and y >
     * 1.2. Closing sets the phase to 0 and menuAlpha to 0.1, so animateMenu fades the main menu
     * back in.
     */
    void handleSwipe(float prevX, float prevY, float x, float y, float timeSinceTouch) {
        if (menuAlpha == 1f) return;
        if (auxPhase == 1f) {
            edgeHit = (x < 0 && y > screenHalfHeight * 0.8f);
            if (touchActive && edgeHit) {
                auxPhase = 0;
                menuAlpha = 0.1f;
            }
        } else if (quickPhase == 1f) {
            edgeHit = (x < 0 && y > screenHalfHeight * 0.8f);
            if (touchActive && edgeHit) {
                quickPhase = 0;
                menuAlpha = 0.1f;
            }
        } else if (settingsPhase == 1f) {
            edgeHit = (x < 0 && y > screenHalfHeight * 0.8f);
            if (touchActive && edgeHit) {
                // Volume drags do not save, so this save stores any drag changes before the
                // settings panel closes.
                GameSettings.instance.save(gameScene);
                settingsPhase = 0;
                menuAlpha = 0.1f;
            }
        } else if (ballColorsPhase == 1f) {
            edgeHit = (x < 0 && y > screenHalfHeight * 0.8f);
            if (touchActive && edgeHit) {
                ballColorsPhase = 0;
                menuAlpha = 0.1f;
            }
        } else if (gameCenterPhase == 1f) {
            edgeHit = (x < 0 && y > screenHalfHeight * 0.8f);
            if (touchActive && edgeHit) {
                gameCenterPhase = 0;
                menuAlpha = 0.1f;
            }
        } else if (highscorePhase == 1f) {
            edgeHit = (x < 0 && y > screenHalfHeight * 0.8f);
            if (touchActive && edgeHit) {
                highscorePhase = 0;
                menuAlpha = 0.1f;
            }
        }
    }

    /**
     * Maps the touch x from -1..1 to a 0..1 fraction f = (x + 1) / 2. The outer 10% at each end
     * snap to 0 and 100, and the rest is stretched linearly. For example, x = 0 gives f = 0.5,
     * which becomes (0.4 / 8) * 10 * 100 = 50. x = -0.5 gives 0.25, which becomes 18.75, and the
     * setter truncates it to 18.
     */
    void dragVolumeSliders(float prevX, float prevY, float x, float y, float timeSinceTouch) {
        if (settingsPhase == 1f) {
            if (sfxVolume.hitsRect(x, y, 4, 2.5f)) {
                float f = (x + 1) / 2;
                if (f < 0.1f) {
                    f = 0f;
                } else if (f > 0.9f) {
                    f = 100f;
                } else {
                    f = (f - 0.1f) / 8f * 10f * 100f;
                }
                // Saves nothing (saveNow false). closeSettings or the edge swipe saves later. The
                // return also keeps the music bar from reacting to the same event.
                setSfxVolume(f, false);
                return;
            }
            if (musicVolume.hitsRect(x, y, 4, 2.5f)) {
                float f = (x + 1) / 2f;
                if (f < 0.1f) {
                    f = 0f;
                } else if (f > 0.9f) {
                    f = 100f;
                } else {
                    f = (f - 0.1f) / 8f * 10f * 100f;
                }
                setMusicVolume(f, false);
            }
        }
    }

    void animateMenu() {
        GlScene s = gameScene;
        // Panel fades run only while the board plays itself, the scene is not ready and menuAlpha
        // is below 1. That is why panels open with menuAlpha 0.99 and close with 0.1. Each call
        // moves values by 0.05, so a full fade takes 20 calls. A positive delayTimer holds the fade
        // off and drops by 0.05 per call.
        if (s.demoStartFrame > 0 && !s.ready && menuAlpha < 1) {
            if (delayTimer > 0) {
                delayTimer -= 0.05f;
            } else {
                // quickPhase is tested first, and it grows while auxPhase shrinks, so these two
                // panels cross-fade. The remaining panels only grow their own phase while
                // menuAlpha falls.
                if (quickPhase > 0) {
                    menuAlpha -= 0.05f;
                    if (menuAlpha <= 0) menuAlpha = 0;
                    auxPhase -= 0.05f;
                    if (auxPhase <= 0) auxPhase = 0;
                    quickPhase += 0.05f;
                    if (quickPhase >= 1) quickPhase = 1;
                } else if (auxPhase > 0) {
                    menuAlpha -= 0.05f;
                    if (menuAlpha <= 0) menuAlpha = 0;
                    auxPhase += 0.05f;
                    if (auxPhase >= 1) auxPhase = 1;
                } else if (settingsPhase > 0) {
                    menuAlpha -= 0.05f;
                    if (menuAlpha <= 0) menuAlpha = 0;
                    settingsPhase += 0.05f;
                    if (settingsPhase >= 1) settingsPhase = 1;
                } else if (ballColorsPhase > 0) {
                    menuAlpha -= 0.05f;
                    if (menuAlpha <= 0) menuAlpha = 0;
                    ballColorsPhase += 0.05f;
                    if (ballColorsPhase >= 1) ballColorsPhase = 1;
                } else if (gameCenterPhase > 0) {
                    menuAlpha -= 0.05f;
                    if (menuAlpha <= 0) menuAlpha = 0;
                    gameCenterPhase += 0.05f;
                    if (gameCenterPhase >= 1) gameCenterPhase = 1;
                } else if (highscorePhase > 0) {
                    menuAlpha -= 0.05f;
                    if (menuAlpha <= 0) menuAlpha = 0;
                    highscorePhase += 0.05f;
                    if (highscorePhase >= 1) highscorePhase = 1;
                } else {
                    // No panel is opening, so the main menu fades back in. This is the branch the
                    // 0.1 closing value leads to.
                    fadeAlpha += 0.05f;
                    if (fadeAlpha >= 1) fadeAlpha = 1;
                    menuAlpha += 0.05f;
                    if (menuAlpha >= 1) menuAlpha = 1;
                }
                // In the idle state spinSpeed falls by 0.1 per call down to a floor of 0.195. From
                // 1 it reaches the floor on about the ninth call.
                s.spinSpeed -= 0.1f;
                if (s.spinSpeed <= 0.195f) s.spinSpeed = 0.195f;
            }
        }

        // Once a game runs, the menu fades out and spinSpeed climbs back to 1, again only after
        // delayTimer has run down.
        if (s.demoStartFrame == 0 && menuAlpha > 0) {
            if (delayTimer > 0) {
                delayTimer -= 0.05f;
            } else {
                fadeAlpha -= 0.05f;
                if (fadeAlpha <= 0) fadeAlpha = 0;
                menuAlpha -= 0.05f;
                if (menuAlpha <= 0) menuAlpha = 0;
                s.spinSpeed += 0.1f;
                if (s.spinSpeed > 1.0f) s.spinSpeed = 1.0f;
            }
        }
        // This block ignores delayTimer and also runs in the same call as the block above. With
        // both active, menuAlpha and fadeAlpha fall by 0.1 per call and spinSpeed rises by 0.2.
        if (s.demoStartFrame == 0 && (auxPhase > 0 || quickPhase > 0)) {
            fadeAlpha -= 0.05f;
            if (fadeAlpha <= 0) fadeAlpha = 0;
            menuAlpha -= 0.05f;
            if (menuAlpha <= 0) menuAlpha = 0;
            auxPhase -= 0.05f;
            if (auxPhase <= 0) auxPhase = 0;
            quickPhase -= 0.05f;
            if (quickPhase <= 0) quickPhase = 0;
            s.spinSpeed += 0.1f;
            if (s.spinSpeed > 1.0f) s.spinSpeed = 1.0f;
        }
    }

    /**
     * Copies the first quadCount/8 quads (32 floats and 4 char indices each) from the scene's
     * extra arrays into the direct buffers in the current slot, then uploads them to the line VBO
     * and IBO. For example, quadCount 80 gives 10 quads: 320 floats (1280 bytes) and 40 indices
     * (80 bytes).
     */
    public void uploadButtonBuffers(GL10 gl, GameRenderer renderer) {
        if (quadCount <= 0) return;
        final GlScene s = gameScene;
        float[] vertices = s.extraVertexData;
        char[] indices = s.extraIndexData;
        CharBuffer[] indexBufferArray = GlScene.textIndexBuffers;
        FloatBuffer[] vertexBufferArray = GlScene.labelBuffers;
        int vbo = s.lineVertexBuffer;
        int ibo = s.lineIndexBuffer;

        quadCount /= 4 * 2;

        // Vertex buffer: 32 floats per quad, 4 bytes per float
        glBindBuffer(GL_ARRAY_BUFFER, vbo);

        // The buffer is reallocated only when its byte capacity is below the bytes needed. It is
        // allocated at twice that size (64 floats per quad), so smaller or equal later uploads
        // reuse it.
        if (vertexBufferArray[bufferSlot] == null || vertexBufferArray[bufferSlot].capacity() * 4 < quadCount * 32 * 4) {
            if (vertexBufferArray[bufferSlot] != null) vertexBufferArray[bufferSlot].clear();
            vertexBufferArray[bufferSlot] = ByteBuffer.allocateDirect(quadCount * 64 * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            Log.e("MEM", "7alloc " + quadCount * 32 * 4);
        } else {
            // clear() resets position to 0, so the put below starts at the front. The position(0)
            // after the put lets glBufferData read from the start.
            vertexBufferArray[bufferSlot].clear();
        }

        vertexBufferArray[bufferSlot].put(vertices, 0, quadCount * 32).position(0);
        glBufferData(GL_ARRAY_BUFFER, quadCount * 32 * 4, vertexBufferArray[bufferSlot], GL_STATIC_DRAW);
        logGlErrors(gl, "VERTEX_SIZE10");
        // Index buffer: 4 indices per quad, 2 bytes per index
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo);

        // The test requires at least 64 bytes per quad and the allocation gives 128 bytes (64
        // chars) per quad. Only 4 chars per quad are put and uploaded.
        if (indexBufferArray[bufferSlot] == null || indexBufferArray[bufferSlot].capacity() * 2 < quadCount * 4 * 16) {
            if (indexBufferArray[bufferSlot] != null) indexBufferArray[bufferSlot].clear();
            indexBufferArray[bufferSlot] = ByteBuffer.allocateDirect(quadCount * 4 * 32)
                    .order(ByteOrder.nativeOrder()).asCharBuffer();
            Log.e("MEM", "8alloc " + quadCount * 4 * 16);
        } else {
            indexBufferArray[bufferSlot].clear();
        }
        indexBufferArray[bufferSlot].put(indices, 0, quadCount * 4).position(0);
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, quadCount * 4 * 2, indexBufferArray[bufferSlot], GL_DYNAMIC_DRAW);
    }

    /**
     * Appends every visible menu item to scene.vertexData through putText, putTextLayout and
     * putSprite. Each call takes the current float offset and returns the new one, so vertexCount
     * runs as an offset until it is turned into a quad count at the end. The alpha and highlight
     * passed per item come from the phase fields, so closed panels add nothing.
     */
    public void uploadMenuMesh(GL10 gl, GameRenderer renderer) {
        final GlScene scene = gameScene;
        float[] vertexBuf = scene.vertexData;
        FloatBuffer[] bufferSlots = GlScene.shadowBuffers;
        int vbo = scene.textVertexBuffer;
        long frameTime = scene.frameNumber;
        float spinSpeed = scene.spinSpeed;
        float alpha;
        vertexCount = 0;

        if (screenMode == 0 && !GameSettings.musicDefault) {
            // The MENU button takes the largest of spinSpeed and all panel phases. Values of 0.25
            // or less hide it, so at the idle spinSpeed of 0.195 with no panel open it gets alpha
            // 0, and at spinSpeed 1 it is fully shown.
            alpha = max(max(spinSpeed, auxPhase), quickPhase);
            alpha = max(settingsPhase, alpha);
            alpha = max(ballColorsPhase, alpha);
            alpha = max(gameCenterPhase, alpha);
            alpha = max(highscorePhase, alpha);
            if (GameSettings.musicDefault) {
                alpha = (spinSpeed == 1f) ? 1f : 0f;
            }
            if (alpha <= 0.25f) alpha = 0f;
            vertexCount = gameScene.putText(vertexBuf, vertexCount, menuButton, alpha, alpha, frameTime);
        }
        if (!gameScene.ready) {
            // The score stack fades inversely to the main menu, capped by spinSpeed. For example,
            // spinSpeed 1 and menuAlpha 0.3 give 0.7, and a fully shown menu gives 0.
            alpha = min(spinSpeed, 1.0f - menuAlpha);

            vertexCount = gameScene.putText(vertexBuf, vertexCount, scoreLabel, alpha, alpha, frameTime);
            vertexCount = gameScene.putText(vertexBuf, vertexCount, scoreValue, alpha, alpha, frameTime);
            vertexCount = gameScene.putText(vertexBuf, vertexCount, highscoreLabel, alpha, alpha, frameTime);
            vertexCount = gameScene.putText(vertexBuf, vertexCount, highscoreValue, alpha, alpha, frameTime);
            vertexCount = gameScene.putText(vertexBuf, vertexCount, globalHighscoreLabel, alpha, alpha, frameTime);
            vertexCount = gameScene.putText(vertexBuf, vertexCount, globalHighscoreValue, alpha, alpha, frameTime);
        }
        // Only line1Label is tested. line2Label and line3Label are drawn on the assumption that
        // they are still present too.
        if (line1Label != null) {
            float sizeBonus = spinSpeed;
            vertexCount = gameScene.putText(vertexBuf, vertexCount, line1Label, spinSpeed, sizeBonus, frameTime);
            vertexCount = gameScene.putText(vertexBuf, vertexCount, line2Label, spinSpeed, sizeBonus, frameTime);
            vertexCount = gameScene.putText(vertexBuf, vertexCount, line3Label, spinSpeed, sizeBonus, frameTime);
        }
        if (menuAlpha > 0) {
            vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, playButton, menuAlpha, menuAlpha, (focusedItem == playButton), frameTime);
            // Each caption is highlighted together with its PLAY button, not on its own.
            vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, classicLabel, menuAlpha, menuAlpha, (focusedItem == playButton), frameTime);
            float textSize = menuAlpha;
            if (playButtonTwo != null) {
                vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, playButtonTwo, textSize, textSize, (focusedItem == playButtonTwo), frameTime);
                vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, precisionLabel, menuAlpha, menuAlpha, (focusedItem == playButtonTwo), frameTime);
            }
            textSize = menuAlpha;
            if (playButtonThree != null) {
                vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, playButtonThree, textSize, textSize, (focusedItem == playButtonThree), frameTime);
                vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, wipeoutLabel, menuAlpha, menuAlpha, (focusedItem == playButtonThree), frameTime);
            }
            if (optionalItem != null) {
                vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, optionalItem, menuAlpha, menuAlpha, (focusedItem == optionalItem), frameTime);
            }
            for (Sprite icon : new Sprite[] {soundIcon, soundLabel, orbsIcon, orbsLabel, rankingIcon, rankingLabel, zeroIcon, zeroLabel})
                vertexCount = gameScene.putText(vertexBuf, vertexCount, icon, menuAlpha, menuAlpha, frameTime);
        }

        // Sound options panel (alpha = settingsPhase)
        if (settingsPhase > 0) {
            float flashEnabled = settingsPhase;
            final Sprite controlSfx = sfxToggle;
            final Sprite controlSoundBar = sfxVolume;
            final Sprite controlMusic = musicToggle;
            final Sprite controlMusicBar = musicVolume;
            vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, controlSfx, settingsPhase, flashEnabled, activeSliderItem == controlSfx, frameTime);
            vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, controlSoundBar, settingsPhase, flashEnabled, activeSliderItem == controlSoundBar, frameTime);
            vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, controlMusic, settingsPhase, flashEnabled, activeSliderItem == controlMusic, frameTime);
            vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, controlMusicBar, settingsPhase, flashEnabled, activeSliderItem == controlMusicBar, frameTime);
            vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, doneOptionsButton, settingsPhase, flashEnabled, activeSliderItem == doneOptionsButton, frameTime);

            // Each of the five controls gets two bars, one 1.5 radii above its centre and one 1.5
            // radii below. The final two calls draw both bars for DONE.
            final float shaR = 1.8f, shaG = 0.02f;
            vertexCount = gameScene.putSprite(vertexBuf, vertexCount, controlSfx,
                    controlSfx.centerX, controlSfx.centerY + controlSfx.radius * 1.5f,
                    shaR, shaG, settingsPhase);
            vertexCount = gameScene.putSprite(vertexBuf, vertexCount, controlSoundBar,
                    controlSoundBar.centerX, controlSoundBar.centerY - controlSoundBar.radius * 1.5f,
                    shaR, shaG, settingsPhase);
            vertexCount = gameScene.putSprite(vertexBuf, vertexCount, controlMusic,
                    controlMusic.centerX, controlMusic.centerY + controlMusic.radius * 1.5f,
                    shaR, shaG, settingsPhase);
            vertexCount = gameScene.putSprite(vertexBuf, vertexCount, controlMusicBar,
                    controlMusicBar.centerX, controlMusicBar.centerY - controlMusicBar.radius * 1.5f,
                    shaR, shaG, settingsPhase);
            vertexCount = gameScene.putSprite(vertexBuf, vertexCount, doneOptionsButton,
                    doneOptionsButton.centerX, doneOptionsButton.centerY + doneOptionsButton.radius * 1.5f,
                    shaR, shaG, settingsPhase);
            vertexCount = gameScene.putSprite(vertexBuf, vertexCount, doneOptionsButton,
                    doneOptionsButton.centerX, doneOptionsButton.centerY - doneOptionsButton.radius * 1.5f,
                    shaR, shaG, settingsPhase);
        }

        // Ball colors picker panel (alpha = ballColorsPhase)
        if (ballColorsPhase > 0) {
            float p = ballColorsPhase;
            vertexCount = gameScene.putText(vertexBuf, vertexCount, orbColorsButton, p, p, frameTime);
            vertexCount = gameScene.putText(vertexBuf, vertexCount, colorsTitle, p, p, frameTime);
            // Draws the 15 colour buttons, indexes 1..15. The selected ones already have their
            // radius doubled by toggleBallColor or handleTouch.
            for (int bi = 1; bi < 16; bi++) {
                final Sprite orbColor = orbColorButtons[bi];
                vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, orbColor, ballColorsPhase, ballColorsPhase, activeBallColorItem == orbColor, frameTime);
            }
            vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, guideToggle, ballColorsPhase, ballColorsPhase, activeBallColorItem == guideToggle, frameTime);
            // Count the selected colors (orbSelection[1..15]).
            int enabled = 0;
            for (int bi = 1; bi < 16; bi++)
                if (gameScene.orbSelection[bi] != 0) enabled++;
            // OK is drawn only when exactly seven colours are chosen, the same count
            // confirmBallColors requires.
            if (enabled == 7) {
                vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, okButton, ballColorsPhase, ballColorsPhase, activeBallColorItem == okButton, frameTime);
            }
            vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, cancelButton, ballColorsPhase, ballColorsPhase, activeBallColorItem == cancelButton, frameTime);

            if (enabled == 7) {
                // These bars use a fixed X of ±0.5, which matches where buildMenuItems puts OK and
                // CANCEL.
                vertexCount = gameScene.putSprite(vertexBuf, vertexCount, okButton,
                        0.5f, okButton.centerY + okButton.radius * 1.5f,
                        0.8f, 0.02f, ballColorsPhase);
                vertexCount = gameScene.putSprite(vertexBuf, vertexCount, okButton,
                        0.5f, okButton.centerY - okButton.radius * 1.5f,
                        0.8f, 0.02f, ballColorsPhase);
            }
            vertexCount = gameScene.putSprite(vertexBuf, vertexCount, cancelButton,
                    -0.5f, cancelButton.centerY + cancelButton.radius * 1.5f,
                    0.8f, 0.02f, ballColorsPhase);
            vertexCount = gameScene.putSprite(vertexBuf, vertexCount, cancelButton,
                    -0.5f, cancelButton.centerY - cancelButton.radius * 1.5f,
                    0.8f, 0.02f, ballColorsPhase);
        }

        // Game Center panel (alpha = gameCenterPhase)
        if (gameCenterPhase > 0) {
            float q = gameCenterPhase;
            // Only the toggle, leaderboards and achievements buttons are null-checked. doneButton
            // is drawn unconditionally.
            if (gameCenterToggle != null) {
                final Sprite toggle = gameCenterToggle;
                vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, toggle, q, q, activeCenterItem == toggle, frameTime);
                vertexCount = gameScene.putSprite(vertexBuf, vertexCount, toggle,
                        toggle.centerX, toggle.centerY + toggle.radius * 1.5f, 1.8f, 0.02f, gameCenterPhase);
                vertexCount = gameScene.putSprite(vertexBuf, vertexCount, toggle,
                        toggle.centerX, toggle.centerY - toggle.radius * 1.5f, 1.8f, 0.02f, gameCenterPhase);
            }
            if (leaderboardsButton != null) {
                final Sprite leaders = leaderboardsButton;
                vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, leaders, gameCenterPhase, gameCenterPhase, activeCenterItem == leaders, frameTime);
                vertexCount = gameScene.putSprite(vertexBuf, vertexCount, leaders,
                        leaders.centerX, leaders.centerY + leaders.radius * 1.5f, 1.8f, 0.02f, gameCenterPhase);
                vertexCount = gameScene.putSprite(vertexBuf, vertexCount, leaders,
                        leaders.centerX, leaders.centerY - leaders.radius * 1.5f, 1.8f, 0.02f, gameCenterPhase);
            }
            if (achievementsButton != null) {
                final Sprite achieve = achievementsButton;
                vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, achieve, gameCenterPhase, gameCenterPhase, activeCenterItem == achieve, frameTime);
                vertexCount = gameScene.putSprite(vertexBuf, vertexCount, achieve,
                        achieve.centerX, achieve.centerY + achieve.radius * 1.5f, 1.8f, 0.02f, gameCenterPhase);
                vertexCount = gameScene.putSprite(vertexBuf, vertexCount, achieve,
                        achieve.centerX, achieve.centerY - achieve.radius * 1.5f, 1.8f, 0.02f, gameCenterPhase);
            }
            final Sprite done = doneButton;
            vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, done, gameCenterPhase, gameCenterPhase, activeCenterItem == done, frameTime);
            vertexCount = gameScene.putSprite(vertexBuf, vertexCount, done,
                    done.centerX, done.centerY + done.radius * 1.5f, 1.8f, 0.02f, gameCenterPhase);
            vertexCount = gameScene.putSprite(vertexBuf, vertexCount, done,
                    done.centerX, done.centerY - done.radius * 1.5f, 1.8f, 0.02f, gameCenterPhase);
        }

        // Highscore panel (alpha = highscorePhase)
        if (highscorePhase > 0) {
            float r = highscorePhase;
            final Sprite resetButton = resetHighscoresButton;
            final Sprite doneButton = doneHighscoresButton;
            vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, resetButton, r, r, activeHighscoreItem == resetButton, frameTime);
            vertexCount = gameScene.putTextLayout(vertexBuf, vertexCount, doneButton, highscorePhase, highscorePhase, activeHighscoreItem == doneButton, frameTime);
            vertexCount = gameScene.putSprite(vertexBuf, vertexCount, resetButton,
                    resetButton.centerX, resetButton.centerY + resetButton.radius * 1.5f,
                    1.8f, 0.02f, highscorePhase);
            vertexCount = gameScene.putSprite(vertexBuf, vertexCount, resetButton,
                    resetButton.centerX, resetButton.centerY - resetButton.radius * 1.5f,
                    1.8f, 0.02f, highscorePhase);
            vertexCount = gameScene.putSprite(vertexBuf, vertexCount, doneButton,
                    doneButton.centerX, doneButton.centerY + doneButton.radius * 1.5f,
                    1.8f, 0.02f, highscorePhase);
            vertexCount = gameScene.putSprite(vertexBuf, vertexCount, doneButton,
                    doneButton.centerX, doneButton.centerY - doneButton.radius * 1.5f,
                    1.8f, 0.02f, highscorePhase);
        }

        // Draw every sprite in the scene's list.
        int spriteCount = gameScene.sprites.size();
        for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
            final Sprite menuSprite = (Sprite) gameScene.sprites.get(spriteIndex);
            vertexCount = gameScene.putText(vertexBuf, vertexCount, menuSprite, spinSpeed, spinSpeed, frameTime);
        }

        // 36 floats per quad.
        vertexCount /= 9 * 4;
        glBindBuffer(GL_ARRAY_BUFFER, vbo);

        FloatBuffer floatBuffer = bufferSlots[bufferSlot];
        // Unlike the button buffers, this allocation is exact at 144 bytes per quad. Any larger
        // mesh later reallocates it.
        if (floatBuffer == null || floatBuffer.capacity() * 4 < vertexCount * 9 * 4 * 4) {
            if (floatBuffer != null) floatBuffer.clear();
            bufferSlots[bufferSlot] = ByteBuffer.allocateDirect(vertexCount * 9 * 4 * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            Log.e("MEM", "4alloc " + vertexCount * (9 * 4 * 4));
        } else {
            floatBuffer.clear();
        }

        bufferSlots[bufferSlot].put(vertexBuf, 0, vertexCount * (9 * 4)).position(0);
        glBufferData(GL_ARRAY_BUFFER, vertexCount * 9 * 4 * 4, bufferSlots[bufferSlot], GL_STATIC_DRAW);
    }

    /**
     * Uploads a shared index buffer and then the title-letter quads. The index count is the
     * largest of overlayCount (left by the previous call), vertexCount (left by uploadMenuMesh)
     * and the scene's tileCount. The title letters are then written from offset 0 into the same
     * vertexData that uploadMenuMesh used, so the menu mesh must already be in its GL buffer.
     */
    public void uploadTitleMesh(GL10 gl, GameRenderer renderer) {
        long time = gameScene.frameNumber;
        float[] vertices = gameScene.vertexData;
        char[] indices = gameScene.indexData;
        CharBuffer[] indexBufferArray = GlScene.indexBuffers;
        FloatBuffer[] vertexBufferArray = GlScene.glowBuffers;
        int vbo = gameScene.backgroundVertexBuffer;
        int ibo = gameScene.tileIndexBuffer;

        // Index buffer update (reuse backing buffer, 6 indices per quad, 2 bytes per index)
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo);
        // The test asks for n * 24 bytes and the allocation gives n * 48 bytes. Math.max(0, ...)
        // keeps allocateDirect from receiving a negative size.
        if (indexBufferArray[bufferSlot] == null || indexBufferArray[bufferSlot].capacity() * 2 < max(overlayCount, max(vertexCount, gameScene.tileCount)) * 6 * 4) {
            if (indexBufferArray[bufferSlot] != null) indexBufferArray[bufferSlot].clear();
            indexBufferArray[bufferSlot] = ByteBuffer.allocateDirect(Math.max(0, max(overlayCount, max(vertexCount, gameScene.tileCount))) * (6 * 8))
                    .order(ByteOrder.nativeOrder()).asCharBuffer();
            Log.e("MEM", "5alloc " + max(overlayCount, max(vertexCount, gameScene.tileCount)));
        } else {
            indexBufferArray[bufferSlot].clear();
        }
        // Puts n * 12 chars and uploads n * 24 bytes. For example, n = 20 puts 240 indices,
        // uploads 480 bytes and allocates 960 bytes.
        indexBufferArray[bufferSlot].put(indices, 0, max(overlayCount, max(vertexCount, gameScene.tileCount)) * (6 * 2)).position(0);
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, max(overlayCount, max(vertexCount, gameScene.tileCount)) * 6 * 2 * 2, indexBufferArray[bufferSlot], GL_DYNAMIC_DRAW);
        logGlErrors(gl, "621");
        // The count is reset before it is rebuilt. While the menu is hidden it stays 0, so the
        // next index sizing depends only on the other two counts.
        overlayCount = 0;

        if (menuAlpha > 0) {
            // Title letters.
            overlayCount = gameScene.putTextLayout(vertices, 0, firstMenuItem, menuAlpha, menuAlpha, (focusedItem == firstMenuItem), time);
            overlayCount = gameScene.putTextLayout(vertices, overlayCount, secondMenuItem, menuAlpha, menuAlpha, (focusedItem == secondMenuItem), time);
            overlayCount = gameScene.putTextLayout(vertices, overlayCount, thirdMenuItem, menuAlpha, menuAlpha, (focusedItem == thirdMenuItem), time);
            overlayCount = gameScene.putTextLayout(vertices, overlayCount, fourthMenuItem, menuAlpha, menuAlpha, (focusedItem == fourthMenuItem), time);

            // 36 floats per quad.
            overlayCount /= 9 * 4;

            glBindBuffer(GL_ARRAY_BUFFER, vbo);
            logGlErrors(gl, "621");
            // The same grow-only reuse as the menu mesh, at 144 bytes per quad for the title
            // letters.
            if (vertexBufferArray[bufferSlot] == null || vertexBufferArray[bufferSlot].capacity() * 4 < overlayCount * 9 * 4 * 4) {
                if (vertexBufferArray[bufferSlot] != null) vertexBufferArray[bufferSlot].clear();
                vertexBufferArray[bufferSlot] = ByteBuffer.allocateDirect(overlayCount * 9 * 4 * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                logGlErrors(gl, "621");
                Log.e("MEM", "621 alloc " + overlayCount * 9 * 4 * 4);
            } else {
                vertexBufferArray[bufferSlot].clear();
            }
            vertexBufferArray[bufferSlot].put(vertices, 0, overlayCount * (9 * 4)).position(0);
            glBufferData(GL_ARRAY_BUFFER, overlayCount * 9 * 4 * 4, vertexBufferArray[bufferSlot], GL_STATIC_DRAW);
            logGlErrors(gl, "621");
        }
    }

    /**
     * Empty first and second lines with a non-empty third line only stash the third line and show
     * nothing. A later call with an empty third line takes the stash. For example, ("", "", "X")
     * followed by ("A", "B", "") shows A, B and X. Null arguments throw on length(). Each call
     * replaces all three sprites. updateButtons drops each one when its advance() returns false.
     */
    void setTitleLines(String lines1, String lines2, String lines3) {
        if ((lines1.length() == 0) && (lines2.length() == 0)
                && (lines3.length() != 0)) {
            pendingTitleText = lines3;
            return;
        } else if (lines3.length() == 0
                && pendingTitleText.length() != 0) {
            lines3 = pendingTitleText;
            pendingTitleText = "";
        }
        line1Label = new Sprite();
        line1Label.frames = 1;
        line1Label.label = lines1;
        line1Label.centerX = 0f;
        line1Label.centerY = -0.5f;
        // The first line is larger, radius 0.075 against 0.035 for the two lines below. The lines
        // sit 0.1 apart, starting at Y -0.5.
        line1Label.radius = 3f * 25f / 1000f;
        line1Label.wallBounceX = 0.5f;
        line1Label.wallBounceY = 0.5f;
        line1Label.friction = 0.9f;
        line1Label.airDrag = 0.75f;
        line1Label.spin = 0.75f;
        line1Label.maxSpeed = 1f;

        line2Label = new Sprite();
        line2Label.frames = 1;
        line2Label.label = lines2;
        line2Label.centerX = 0f;
        line2Label.centerY = -0.6f;
        line2Label.radius = 7f * 5f / 1000f;
        line2Label.wallBounceX = 0.5f;
        line2Label.wallBounceY = 0.5f;
        line2Label.friction = 0.9f;
        line2Label.airDrag = 0.75f;
        line2Label.spin = 0.75f;
        line2Label.maxSpeed = 1f;
        line3Label = new Sprite();
        line3Label.frames = 1;
        line3Label.label = lines3;
        line3Label.centerX = 0f;
        line3Label.centerY = -0.7f;
        line3Label.radius = 7f * 5f / 1000f;
        line3Label.wallBounceX = 0.5f;
        line3Label.wallBounceY = 0.5f;
        line3Label.friction = 0.9f;
        line3Label.airDrag = 0.75f;
        line3Label.spin = 0.75f;
        line3Label.maxSpeed = 1f;
    }

    /**
     * Steps each sprite's animation once per frame. The three message lines are set to null as
     * soon as advance() returns false, and uploadMenuMesh then stops drawing them. Panel sprites
     * advance only while their phase is above 0. The main-menu and icon sprites are used without
     * null checks, so buildMainMenu must have run first.
     */
    public void updateButtons(GL10 gl, GameRenderer renderer, Rect rect) {
        if (line1Label != null) {
            if (!(line1Label.advance())) {
                line1Label = null;
            }
        }
        if (line2Label != null) {
            if (!(line2Label.advance())) {
                line2Label = null;
            }
        }
        if (line3Label != null) {
            if (!(line3Label.advance())) {
                line3Label = null;
            }
        }
        firstMenuItem.advance();
        secondMenuItem.advance();
        thirdMenuItem.advance();
        fourthMenuItem.advance();
        playButton.advance(); classicLabel.advance();
        if (playButtonTwo != null) {
            playButtonTwo.advance(); precisionLabel.advance();
        }
        if (playButtonThree != null) {
            playButtonThree.advance(); wipeoutLabel.advance();
        }
        if (optionalItem != null) {
            optionalItem.advance();
        }
        soundIcon.advance(); soundLabel.advance(); orbsIcon.advance();
        orbsLabel.advance(); rankingIcon.advance(); rankingLabel.advance();
        zeroIcon.advance(); zeroLabel.advance();
        if (settingsPhase > 0) {
            sfxToggle.advance(); sfxVolume.advance();
            musicToggle.advance(); musicVolume.advance();
            doneOptionsButton.advance();
        }
        if (ballColorsPhase > 0) {
            orbColorsButton.advance(); colorsTitle.advance();
            for (int bi = 1; bi < 16; bi++) orbColorButtons[bi].advance();
            okButton.advance(); cancelButton.advance();
            guideToggle.advance();
        }
        if (gameCenterPhase > 0) {
            if (gameCenterToggle != null) gameCenterToggle.advance();
            if (leaderboardsButton != null) leaderboardsButton.advance();
            if (achievementsButton != null) achievementsButton.advance();
            doneButton.advance();
        }
        if (highscorePhase > 0) {
            resetHighscoresButton.advance(); doneHighscoresButton.advance();
        }
    }

    /**
     * glGetError returns one pending error per call, so it is called in a loop until GL_NO_ERROR,
     * logging every error with the given label.
     */
    void logGlErrors(GL10 gl, String label) {
        int err;
        while ((err = gl.glGetError()) != GL_NO_ERROR) {
            Log.e("GLE", label + ": glError " + err);
        }
    }

    // Build a 30-character I/i "bar" representing 0..1. The first N
    // characters are uppercase I (filled), the rest are lowercase i (empty).
    String buildBarString(float f) {
        final int length = 30;
        final char fullChar = 'I';
        final char emptyChar = 'i';
        StringBuffer sb = new StringBuffer();
        // Character i is filled while i/30 < f. For example, f = 0.5 gives 15 'I' followed by 15
        // 'i', f = 0 gives all 'i', and f = 1 gives all 'I'.
        for (int i = 0; i < length; i++) {
            if ((float) i / length < f) sb.append(fullChar); else sb.append(emptyChar);
        }
        return sb.toString();
    }

    // Panel open/close + settings changes

    /** Toggle music on/off and persist. */
    void toggleMusic() {
        GameSettings gs = GameSettings.instance;
        // Any non-zero value becomes 0 and 0 becomes 1, so after this method musicOn is 0 or 1 and
        // the label set here is BLUE or OFF. buildMenuItems can show RED when the saved value is
        // 2.
        gs.musicOn = (gs.musicOn != 0) ? 0 : 1;
        gs.save(gameScene);
        if (gs.musicOn == 1)
            musicToggle.label = "MUSIC: BLUE";
        else if (gs.musicOn == 2)
            musicToggle.label = "MUSIC: RED";
        else
            musicToggle.label = "MUSIC: OFF";
    }

    /** Set music volume (0..100) with optional save. */
    void setMusicVolume(float value, boolean saveNow) {
        // The value is clamped to 0..100 and then truncated by the int cast, so 18.75 is stored as
        // 18. The bar label is rebuilt from the stored integer.
        if (value < 0) value = 0;
        if (value > 100) value = 100;
        GameSettings gs = GameSettings.instance;
        gs.musicVolume = (int) value;
        musicVolume.label = buildBarString(gs.musicVolume / 100f);
        if (saveNow) gs.save(gameScene);
        gameScene.refresh();
    }

    /** Close the ball-color picker without saving the selection. */
    void cancelBallColors() {
        // The edits in orbSelection are left in place. They are overwritten from itemCounts the
        // next time the ORBS icon opens the picker.
        ballColorsPhase = 0;
        menuAlpha = 0.1f;
    }

    /** Toggle whether the numbered orb is in the player's active 7-set; enforces max of 7. */
    void toggleBallColor(int idx) {
        boolean isEnabled = false;
        int modIndex = 0;
        for (int i = 0; i < 16; i++)
            if (gameScene.orbSelection[i] == idx) { gameScene.orbSelection[i] = 0; orbColorButtons[idx].radius = 0.05f; isEnabled = true; }
        if (!isEnabled) {
            for (int i = 1; i < 16; i++) if (gameScene.orbSelection[i] != 0) modIndex++;
            if (modIndex >= 7) return;
            for (int i = 1; i < 16; i++) {
                if (gameScene.orbSelection[i] == 0) { gameScene.orbSelection[i] = idx; orbColorButtons[idx].radius = 0.1f; break; }
            }
        }
    }

    void toggleGuide() {
        GameSettings gs = GameSettings.getInstance();
        // Flips between 0 and 1 and saves at once, unlike volume drags.
        gs.guideShown = (gs.guideShown != 0) ? 0 : 1;
        gs.save(gameScene);
        if (gs.guideShown != 0) guideToggle.label = "GUIDE: ON";
        else guideToggle.label = "GUIDE: OFF";
    }

    /** Confirm the current color set, writing it back to GameSettings. */
    void confirmBallColors() {
        int usedCount = 0;
        // Counts slots 0..15, while the picker's own counts use 1..15. With slot 0 empty both give
        // the same number.
        for (int i = 0; i < 16; i++) if (gameScene.orbSelection[i] != 0) usedCount++;
        if (usedCount == 7) {
            final GameSettings gs = GameSettings.getInstance();
            // Copies 20 entries, so orbSelection and itemCounts must both hold at least 20. The panel
            // closes only when exactly seven colors are chosen.
            for (int i = 0; i < 20; i++) gs.itemCounts[i] = gameScene.orbSelection[i];
            ballColorsPhase = 0;
            menuAlpha = 0.1f;
        }
    }

    void requestGameStart() {
        // Sets gameScene.visible only in screen mode 0 while the board plays itself.
        if (screenMode == 0 && gameScene.demoStartFrame > 0) gameScene.visible = true;
    }

    /** Open the highscores panel. */
    void openHighscores() {
        // When either default flag is set, DONE starts out highlighted.
        if (GameSettings.musicDefault || GameSettings.sfxDefault) {
            activeHighscoreItem = doneHighscoresButton;
        }
        // A small non-zero phase and a menuAlpha just below 1 are what let animateMenu start
        // growing this panel.
        highscorePhase = 0.01f;
        menuAlpha = 0.99f;
    }

    /** Set the three modes' highscores and their global highscores to 0, show and persist. */
    void resetHighscores() {
        GameSettings gs = GameSettings.instance;
        // Indexes 1..3 are the gameMode values set by the three PLAY buttons, and index 0 is left
        // as is.
        for (int i = 1; i < 4; i++) {
            gs.scores[i] = 0;
            gs.lastScores[i] = 0;
        }
        // The labels are updated directly, so the cleared values show without rebuilding the menu.
        gameScene.highscore = 0;
        highscoreValue.label = "0";
        globalHighscoreValue.label = "0";
        gs.save(gameScene);
    }

    void closeHighscores() {
        // 0.1 lets animateMenu's fade-in branch bring the main menu back.
        highscorePhase = 0;
        menuAlpha = 0.1f;
    }

    /** Toggle SFX on/off and persist. */
    void toggleSfx() {
        GameSettings gs = GameSettings.instance;
        // Any non-zero value counts as on.
        gs.sfxOn = (gs.sfxOn != 0) ? 0 : 1;
        gs.save(gameScene);
        if (gs.sfxOn != 0) sfxToggle.label = "SFX: ON"; else sfxToggle.label = "SFX: OFF";
    }

    /** Set SFX volume (0..100) with optional save. */
    void setSfxVolume(float value, boolean saveNow) {
        // Same clamp and int truncation as setMusicVolume.
        if (value < 0) value = 0;
        if (value > 100) value = 100;
        GameSettings gs = GameSettings.instance;
        gs.sfxVolume = (int) value;
        sfxVolume.label = buildBarString(gs.sfxVolume / 100f);
        if (saveNow) gs.save(gameScene);
        // Remember the new volume and schedule a frame five frames ahead.
        if (gameScene.previewSoundFrame == 0L) {
            // A preview is scheduled only when none is pending (previewSoundFrame 0) and the volume
            // moved by more than 1 from the last previewed value. So a drag queues at most one
            // preview at a time.
            if (Math.abs(gameScene.previewedVolume - gs.sfxVolume) > 1) {
                gameScene.previewedVolume = gs.sfxVolume;
                gameScene.previewSoundFrame = gameScene.frameNumber + 5L;
            }
        }
    }

    void closeSettings() {
        // Drags write volumes with saveNow false, so DONE saves them as the swipe close does.
        GameSettings.instance.save(gameScene);
        settingsPhase = 0;
        menuAlpha = 0.1f;
    }

    /**
     * The leaderboards and achievements buttons route to these two hooks.
     */
    void openLeaderboards() {
    }

    void onAchievements() {
    }

    void closeGameCenter() {
        // Same closing pattern as the other panels: phase 0 and menuAlpha 0.1 so the main menu
        // fades back in.
        gameCenterPhase = 0;
        menuAlpha = 0.1f;
    }

    // Initialization

    /**
     * Populate every button Sprite with its label / position / radius.
     * Also sets persisted toggle labels (SFX / MUSIC / GUIDE) from their saved state.
     */
    void buildMenuItems() {
        final GameSettings gs = GameSettings.getInstance();

        legacyLabelOne = null;
        legacyLabelTwo = null;
        legacyLabelThree = null;
        legacyLabelFour = null;
        legacyLabelFive = null;
        legacyLabelSix = null;
        legacyLabelSeven = null;
        legacyLabelEight = null;

        // Mode titles, each with a subtitle.
        endurance3Label = new Sprite();
        endurance3Label.label = "ENDURANCE 3";
        endurance3Label.points = 0;
        endurance3Label.centerX = 0f;
        endurance3Label.centerY = 0.6f;
        endurance3Label.radius = 0.05f;
        endurance3Description = new Sprite();
        endurance3Description.label = "Most points with 3 sets of balls".toUpperCase();
        endurance3Description.points = 0;
        endurance3Description.centerX = 0f;
        endurance3Description.centerY = 0.52500004f;
        endurance3Description.radius = 0.0275f;

        endurance5Label = new Sprite();
        endurance5Label.label = "ENDURANCE 5";
        endurance5Label.points = 0;
        endurance5Label.centerX = 0f;
        // Each mode title is placed 0.4 below the previous one and shifted down by
        // screenHalfHeight, with its subtitle 0.075 below it. For example, with screenHalfHeight
        // 1.6, ENDURANCE 5 sits at Y -1.4.
        endurance5Label.centerY = 0.20000002f - screenHalfHeight;
        endurance5Label.radius = 0.05f;
        endurance5Description = new Sprite();
        endurance5Description.label = "Most points with 5 sets of balls".toUpperCase();
        endurance5Description.points = 0;
        endurance5Description.centerX = 0f;
        endurance5Description.centerY = 0.12500001f - screenHalfHeight;
        endurance5Description.radius = 0.0275f;

        quick3Label = new Sprite();
        quick3Label.label = "QUICK 3";
        quick3Label.points = 0;
        quick3Label.centerX = 0f;
        quick3Label.centerY = -0.19999999f - screenHalfHeight;
        quick3Label.radius = 0.05f;
        quick3Description = new Sprite();
        quick3Description.label = "Most points in 3 minutes".toUpperCase();
        quick3Description.points = 0;
        quick3Description.centerX = 0f;
        quick3Description.centerY = -0.27499998f - screenHalfHeight;
        quick3Description.radius = 0.0275f;

        quick5Label = new Sprite();
        quick5Label.label = "QUICK 5";
        quick5Label.points = 0;
        quick5Label.centerX = 0f;
        quick5Label.centerY = -0.6f - screenHalfHeight;
        quick5Label.radius = 0.05f;
        quick5Description = new Sprite();
        quick5Description.label = "Most points in 5 minutes".toUpperCase();
        quick5Description.points = 0;
        quick5Description.centerX = 0f;
        quick5Description.centerY = -0.675f - screenHalfHeight;
        quick5Description.radius = 0.0275f;

        // Despite its name, this is the base Y of the PLAY row. For example, with musicDefault
        // off, PLAY's Y is 0.39 - 0.3 - 0.25 - 0.375 = -0.535. With musicDefault on (menuTopOffset
        // -0.2) it is -0.01 + 0.2 - 0.25 - 0.375 = -0.435.
        float columnWidth;
        if (GameSettings.musicDefault) {
            columnWidth = -0.01000002f;
        } else {
            columnWidth = 0.39f;
        }

        // Horizontal positions of the play buttons depend on which modes are available.
        GameRenderer renderer = GameRenderer.instance;
        float playX;
        float playXTwo;
        float playXThree = -0.675f;
        // With both previews, the X positions are 0.675, 0.0 and -0.675. With only the middle
        // preview they are 0.45 and -0.45. With only the right preview, PLAY is at 0.675 and the
        // third button at -0.675. With neither preview, PLAY is centred.
        if (renderer.previewMiddle != null) {
            playX = 0.45f;
            playXTwo = -0.45f;
        } else {
            playX = 0f;
            playXTwo = 0f;
        }
        if (renderer.previewRight != null) {
            playX = 0.675f;
            playXTwo = 0.0f;
        } else {
            playXThree = 0.0f;
        }
        // PLAY
        playButton = new Sprite();
        playButton.label = "PLAY";
        playButton.points = 0;
        playButton.centerX = playX;
        playButton.centerY = columnWidth - menuTopOffset - rowSpacing * 5f - 0.375f;
        playButton.radius = 0.115f;
        playButton.wallBounceX = 1f;
        playButton.wallBounceY = 1f;
        playButton.friction = 0.3f;

        classicLabel = new Sprite();
        classicLabel.label = "CLASSIC";
        classicLabel.points = 0;
        classicLabel.centerX = playX;
        // Each caption sits one PLAY radius (0.115) below its button's centre.
        classicLabel.centerY = columnWidth - menuTopOffset - rowSpacing * 5f - 0.375f - playButton.radius;
        classicLabel.radius = 0.045f;
        classicLabel.wallBounceX = 1f;
        classicLabel.wallBounceY = 1f;
        classicLabel.friction = 0.3f;

        if (GameRenderer.instance.previewMiddle != null) {
            playButtonTwo = new Sprite();
            playButtonTwo.label = "PLAY";
            playButtonTwo.points = 0;
            playButtonTwo.centerX = playXTwo;
            playButtonTwo.centerY = columnWidth - menuTopOffset - rowSpacing * 5f - 0.375f;
            playButtonTwo.radius = 0.115f;
            playButtonTwo.wallBounceX = 1f;
            playButtonTwo.wallBounceY = 1f;
            playButtonTwo.friction = 0.3f;

            precisionLabel = new Sprite();
            precisionLabel.label = "PRECISION";
            // In scene state 11 the second mode's caption reads SUDOKU instead.
            if (gameScene.sceneState == 11) precisionLabel.label = "SUDOKU";
            precisionLabel.points = 0;
            precisionLabel.centerX = playXTwo;
            precisionLabel.centerY = columnWidth - menuTopOffset - rowSpacing * 5f - 0.375f - playButton.radius;
            precisionLabel.radius = 0.045f;
            precisionLabel.wallBounceX = 1f;
            precisionLabel.wallBounceY = 1f;
            precisionLabel.friction = 0.3f;
        }

        if (GameRenderer.instance.previewRight != null) {
            playButtonThree = new Sprite();
            playButtonThree.label = "PLAY";
            playButtonThree.points = 0;
            playButtonThree.centerX = playXThree;
            playButtonThree.centerY = columnWidth - menuTopOffset - rowSpacing * 5f - 0.375f;
            playButtonThree.radius = 0.115f;
            playButtonThree.wallBounceX = 1f;
            playButtonThree.wallBounceY = 1f;
            playButtonThree.friction = 0.3f;

            wipeoutLabel = new Sprite();
            wipeoutLabel.label = "WIPEOUT";
            wipeoutLabel.points = 0;
            wipeoutLabel.centerX = playXThree;
            wipeoutLabel.centerY = columnWidth - menuTopOffset - rowSpacing * 5f - 0.375f - playButtonThree.radius;
            wipeoutLabel.radius = 0.045f;
            wipeoutLabel.wallBounceX = 1f;
            wipeoutLabel.wallBounceY = 1f;
            wipeoutLabel.friction = 0.3f;
        }

        // Bottom row of icons with captions.
        soundIcon = new Sprite(); soundIcon.label = "l"; soundIcon.points = 0; soundIcon.centerX = GameSettings.musicDefault ? 1.2f : 0.75f; soundIcon.centerY = -screenHalfHeight + (0.05f) + topOffset; soundIcon.radius = 0.05f;
        soundLabel = new Sprite(); soundLabel.label = "SOUND"; soundLabel.points = 0; soundLabel.centerX = GameSettings.musicDefault ? 1.2f : 0.75f; soundLabel.centerY = -screenHalfHeight + (0.05f) + topOffset; soundLabel.radius = 0.025f;

        orbsIcon = new Sprite(); orbsIcon.label = "m"; orbsIcon.points = 0; orbsIcon.centerX = GameSettings.musicDefault ? 0.4f : 0.25f; orbsIcon.centerY = -screenHalfHeight + (0.05f) + topOffset; orbsIcon.radius = 0.05f;
        orbsLabel = new Sprite(); orbsLabel.label = "ORBS"; orbsLabel.points = 0; orbsLabel.centerX = !GameSettings.musicDefault ? 0.25f : 0.4f; orbsLabel.centerY = -screenHalfHeight + (0.05f) + topOffset; orbsLabel.radius = 0.025f;

        rankingIcon = new Sprite(); rankingIcon.label = "o"; rankingIcon.points = 0; rankingIcon.centerX = GameSettings.musicDefault ? -0.4f : -0.25f; rankingIcon.centerY = -screenHalfHeight + (0.05f) + topOffset; rankingIcon.radius = 0.055000003f;
        rankingLabel = new Sprite(); rankingLabel.label = "RANKING"; rankingLabel.points = 0; rankingLabel.centerX = GameSettings.musicDefault ? -0.4f : -0.25f; rankingLabel.centerY = -screenHalfHeight + (0.05f) + topOffset; rankingLabel.radius = 0.025f;

        zeroIcon = new Sprite(); zeroIcon.label = "0"; zeroIcon.points = 0; zeroIcon.centerX = GameSettings.musicDefault ? -1.2f : -0.75f; zeroIcon.centerY = -screenHalfHeight + (0.05f) + topOffset; zeroIcon.radius = 0.05f;
        zeroLabel = new Sprite(); zeroLabel.label = "ZERO"; zeroLabel.points = 0; zeroLabel.centerX = GameSettings.musicDefault ? -1.2f : -0.75f; zeroLabel.centerY = -screenHalfHeight + (0.05f) + topOffset; zeroLabel.radius = 0.025f;

        // --- Settings panel sprites ---
        sfxToggle = new Sprite();
        // The toggle labels start from the saved settings, so the panel shows the current state
        // before any tap.
        if (gs.sfxOn != 0)
            sfxToggle.label = "SFX: ON";
        else
            sfxToggle.label = "SFX: OFF";
        sfxToggle.points = 0;
        sfxToggle.centerX = 0f;
        sfxToggle.centerY = 0.6f;
        sfxToggle.radius = 0.05f;
        sfxToggle.launched = true;

        sfxVolume = new Sprite();
        // The bars are built from the saved 0..100 volumes, using the same buildBarString that the
        // setters use.
        sfxVolume.label = buildBarString(gs.sfxVolume / 100f);
        sfxVolume.points = 0;
        sfxVolume.centerX = 0f;
        sfxVolume.centerY = 0.35000002f;
        sfxVolume.radius = 0.05f;

        musicToggle = new Sprite();
        if (gs.musicOn == 1)         musicToggle.label = "MUSIC: BLUE";
        else if (gs.musicOn == 2)    musicToggle.label = "MUSIC: RED";
        else                         musicToggle.label = "MUSIC: OFF";
        musicToggle.points = 0;
        musicToggle.centerX = 0f;
        musicToggle.centerY = -0.049999982f;
        musicToggle.radius = 0.05f;
        musicToggle.launched = true;

        musicVolume = new Sprite();
        musicVolume.label = buildBarString(gs.musicVolume / 100f);
        musicVolume.points = 0;
        musicVolume.centerX = 0f;
        musicVolume.centerY = -0.29999998f;
        musicVolume.radius = 0.05f;

        doneOptionsButton = new Sprite();
        doneOptionsButton.label = "DONE";
        doneOptionsButton.points = 0;
        doneOptionsButton.centerX = 0f;
        doneOptionsButton.centerY = -0.7f;
        doneOptionsButton.radius = 0.05f;

        // Ball colors picker title.
        orbColorsButton = new Sprite();
        orbColorsButton.label = "ORB COLORS";
        orbColorsButton.points = 0;
        orbColorsButton.centerX = 0f;
        orbColorsButton.centerY = 0.6f;
        orbColorsButton.radius = 0.05f;

        colorsTitle = new Sprite();
        colorsTitle.label = "SELECT THE SEVEN BEST COLORS FOR YOU";
        colorsTitle.points = 0;
        colorsTitle.centerX = 0f;
        colorsTitle.centerY = 0.52000004f;
        colorsTitle.radius = 0.025f;

        // Grid of colored orb buttons, four per row. Colors that are part of
        // the current selection (GlScene.orbSelection) are drawn at double radius.
        for (int ci = 1; ci < 16; ci++) {
            // ci % 4 picks the column and ci / 4 the row, 0.216 apart. Index 0 is skipped, so row
            // 0 holds only 1..3. For example, ci 5 is column 1, row 1: x 0.3, y 0.104.
            int column = ci % 4;
            float cx = column == 0 ? 0.9f : 0f;
            if (column == 1) cx = 0.3f;
            if (column == 2) cx = -0.3f;
            if (column == 3) cx = -0.9f;
            // Integer division ci / 4 gives the row index, and the float constant is the row step.
            float cy = 0f - 0.21621622f * (ci / 4);
            boolean isActive = false;
            // A colour starts large when any selection slot from 1 to 15 holds its index.
            for (int ci2 = 1; ci2 < 16; ci2++) {
                if (gameScene.orbSelection[ci2] == ci) {
                    isActive = true;
                    break;
                }
            }
            orbColorButtons[ci] = new Sprite();
            orbColorButtons[ci].label = "m";
            orbColorButtons[ci].points = 0;
            orbColorButtons[ci].centerX = cx;
            orbColorButtons[ci].centerY = 0.32000005f + cy;
            orbColorButtons[ci].radius = isActive ? 0.1f : 0.05f;
            orbColorButtons[ci].wallBounceX = 0.5f;
            orbColorButtons[ci].wallBounceY = 128f;
            orbColorButtons[ci].friction = 1f;
            orbColorButtons[ci].airDrag = 0.5f;
            orbColorButtons[ci].spin = 128f;
            orbColorButtons[ci].maxSpeed = 1f;
        }

        guideToggle = new Sprite();
        if (gs.guideShown != 0)
            guideToggle.label = "GUIDE: ON";
        else
            guideToggle.label = "GUIDE: OFF";
        guideToggle.points = 0;
        guideToggle.centerX = 0f;
        guideToggle.centerY = -0.58f;
        guideToggle.radius = 0.05f;
        guideToggle.launched = true;

        // OK / CANCEL row under the grid.
        okButton = new Sprite();
        okButton.label = "OK";
        okButton.points = 0;
        okButton.centerX = 0.5f;
        okButton.centerY = -0.88f;
        okButton.radius = 0.05f;

        cancelButton = new Sprite();
        cancelButton.label = "CANCEL";
        cancelButton.points = 0;
        cancelButton.centerX = -0.5f;
        cancelButton.centerY = -0.88f;
        cancelButton.radius = 0.05f;

        // Game Center panel DONE button.
        doneButton = new Sprite();
        doneButton.label = "DONE";
        doneButton.points = 0;
        doneButton.centerX = 0f;
        doneButton.centerY = 0.6f;
        doneButton.radius = 0.05f;

        // Highscore panel: RESET stacked above DONE.
        resetHighscoresButton = new Sprite();
        resetHighscoresButton.label = "RESET HIGHSCORES";
        resetHighscoresButton.points = 0;
        resetHighscoresButton.centerX = 0f;
        resetHighscoresButton.centerY = 0.6f;
        resetHighscoresButton.radius = 0.05f;

        doneHighscoresButton = new Sprite();
        doneHighscoresButton.label = "DONE";
        doneHighscoresButton.points = 0;
        doneHighscoresButton.centerX = 0f;
        doneHighscoresButton.centerY = 0.20000002f;
        doneHighscoresButton.radius = 0.05f;
    }

    /**
     * Creates the MENU button, the score stack and the four title letters, then calls
     * buildMenuItems for everything else. topOffset and menuTopOffset are set before that call
     * because buildMenuItems reads them.
     */
    void buildMainMenu() {
        if (screenMode == 0 && gameScene.topInset > 0f) {
            // The bottom inset is scaled by 2 / screenWidth; for example, 48 over 1080 gives about
            // 0.089. It lifts the score stack and the bottom icons, and it stays 0 outside mode 0
            // or without topInset.
            topOffset = Metrics.bottomInset * 2f / GameRenderer.screenWidth;
            Log.w("AH", "AH " + topOffset + " " + Metrics.bottomInset);
        } else {
            topOffset = 0f;
        }
        final GameSettings gs = GameSettings.getInstance();
        // The radius is 0.016125 when enabled is set and 0.031125 otherwise. The button is inset
        // two radii from the top-right corner, plus 0.1 more with musicDefault.
        menuButton = new Sprite(); menuButton.label = "MENU"; menuButton.points = -1; menuButton.radius = (GameSettings.enabled ? 0.0215f : 0.0415f) * 0.75f; menuButton.centerX = screenHalfWidth - (menuButton.radius * 2f) - (GameSettings.musicDefault ? 0.1f : 0f); menuButton.centerY = screenHalfHeight - (menuButton.radius * 2f) - (GameSettings.musicDefault ? 0.1f : 0f);
        scoreLabel = new Sprite(); scoreLabel.label = "SCORE"; scoreLabel.points = 1; scoreLabel.radius = (GameSettings.enabled ? (20f / 1000f) : (40f / 1000f)) * 0.75f; scoreLabel.centerX = -screenHalfWidth + (GameSettings.musicDefault ? 0.1f : (30f / 1000f));
        scoreValue = new Sprite(); scoreValue.collided = true; scoreValue.label = Long.toString(gameScene.currentScore); scoreValue.points = 1; scoreValue.radius = (GameSettings.enabled ? 75f / 2000f : 75f / 1000f) * 0.75f; scoreValue.centerX = -screenHalfWidth + (GameSettings.musicDefault ? 0.1f : (30f / 1000f));
        Log.w("AH", "AH0 " + topOffset + " sh " + screenHalfHeight);
        // This Y is replaced further down, when the score stack is laid out.
        scoreValue.centerY = -screenHalfHeight + scoreValue.radius + topOffset + ((GameSettings.musicDefault ? (0.1f) : (0f)));
        highscoreLabel = new Sprite(); highscoreLabel.label = "HIGHSCORE"; highscoreLabel.points = 1; highscoreLabel.radius = (GameSettings.enabled ? (20f / 1000f) : (40f / 1000f)) * 0.75f; highscoreLabel.centerX = -screenHalfWidth + (GameSettings.musicDefault ? 0.1f : (30f / 1000f));
        highscoreValue = new Sprite(); highscoreValue.collided = true; highscoreValue.label = Long.toString(gameScene.highscore); highscoreValue.points = 1; highscoreValue.radius = (GameSettings.enabled ? 75f / 2000f : 75f / 1000f) * 0.75f; highscoreValue.centerX = -screenHalfWidth + (GameSettings.musicDefault ? 0.1f : (30f / 1000f));
        globalHighscoreLabel = new Sprite(); globalHighscoreLabel.label = "GLOBAL HIGHSCORE"; globalHighscoreLabel.points = 1; globalHighscoreLabel.radius = (!GameSettings.enabled ? (40f / 1000f) : (20f / 1000f)) * 0.75f; globalHighscoreLabel.centerX = -screenHalfWidth + (GameSettings.musicDefault ? 0.1f : (30f / 1000f));
        // lastScores is indexed by gameMode, so gameMode must be a valid index before this runs.
        globalHighscoreValue = new Sprite(); globalHighscoreValue.collided = true; globalHighscoreValue.label = Long.toString(gs.lastScores[gameScene.gameMode]); globalHighscoreValue.points = 1; globalHighscoreValue.radius = (GameSettings.enabled ? 75f / 2000f : 75f / 1000f) * 0.75f; globalHighscoreValue.centerX = -screenHalfWidth + (GameSettings.musicDefault ? 0.1f : (30f / 1000f));
        // The global highscore is placed far below the visible area.
        float scoreoff = -1000f;
        // globalHighscoreLabel is also offset by -1000 here, so the global highscore pair is
        // placed off screen.
        globalHighscoreValue.centerY = -screenHalfHeight + scoreoff + globalHighscoreValue.radius + ((GameSettings.musicDefault ? (0.1f) : (0f)));
        globalHighscoreLabel.centerY = -screenHalfHeight + scoreoff + globalHighscoreLabel.radius * 2.5f + globalHighscoreValue.radius + ((GameSettings.musicDefault ? (0.1f) : (0f)));
        // The stack is built upward from the bottom: highscore value, highscore label, score
        // value, score label. For example, with enabled off (label radius 0.03, value radius
        // 0.05625), screenHalfHeight 1.6 and topOffset 0, the Y values are -1.51375, -1.43875,
        // -1.3525 and -1.2775.
        highscoreValue.centerY = -screenHalfHeight + highscoreLabel.radius + highscoreValue.radius + topOffset;
        highscoreLabel.centerY = -screenHalfHeight + highscoreLabel.radius * 2.5f + highscoreLabel.radius + highscoreValue.radius + topOffset;
        scoreValue.centerY = highscoreLabel.centerY + highscoreLabel.radius + scoreValue.radius;
        scoreLabel.centerY = highscoreLabel.centerY + highscoreLabel.radius + scoreLabel.radius * 2.5f + scoreValue.radius;

        // Title letters.
        float titleY = GameSettings.musicDefault ? 0.06999999f : 0.37f;
        // The title starts 0.5 above titleY, at 0.87, or 0.57 with musicDefault. Each following
        // letter is set lower and further left.
        float titleTop = titleY + 0.5f;
        (firstMenuItem = new Sprite()).label = firstMenuText(); firstMenuItem.points = -1; firstMenuItem.centerX = 0.42499998f; firstMenuItem.centerY = titleTop - 0.0f; firstMenuItem.radius = 0.15f; firstMenuItem.flying = true; firstMenuItem.wallBounceX = 1f; firstMenuItem.wallBounceY = 0.3f; firstMenuItem.friction = 0.3f;
        (secondMenuItem = new Sprite()).label = secondMenuText(); secondMenuItem.points = -1; secondMenuItem.centerX = 0.04999999f; secondMenuItem.centerY = titleTop - 0.1875f; secondMenuItem.radius = 0.15f; secondMenuItem.flying = true; secondMenuItem.wallBounceX = 0.3f; secondMenuItem.wallBounceY = 1f; secondMenuItem.friction = 0.3f;
        (thirdMenuItem = new Sprite()).label = thirdMenuText(); thirdMenuItem.points = -1; thirdMenuItem.centerX = -0.32500002f; thirdMenuItem.centerY = titleTop - 0.375f; thirdMenuItem.radius = 0.15f; thirdMenuItem.flying = true; thirdMenuItem.wallBounceX = 1f; thirdMenuItem.wallBounceY = 1f; thirdMenuItem.friction = 0.6f;
        (fourthMenuItem = new Sprite()).label = fourthMenuText(); fourthMenuItem.points = -1; fourthMenuItem.centerX = -0.5125f; fourthMenuItem.centerY = titleTop - 0.50625f; fourthMenuItem.radius = 0.04f; fourthMenuItem.flying = true; fourthMenuItem.wallBounceX = 0.8f; fourthMenuItem.wallBounceY = 0.8f; fourthMenuItem.friction = 1f;

        // Set here, after the title letters and before buildMenuItems, which reads it for the PLAY
        // row.
        if (GameSettings.musicDefault) menuTopOffset = -0.2f;
        buildMenuItems();
    }

    /** Main touch entry - routes a tap to the main menu or the active panel. */
    void handleTouch(float prevX, float prevY, float x, float y, float timeSinceTouch) {
        // Records the frame of the latest touch in the scene.
        gameScene.frameTime = gameScene.frameNumber;
        final GameSettings gs = GameSettings.instance;
        Sprite b;

        // PLAY buttons respond only while the menu is fully shown. A null playButton ends the
        // whole handler here. Each button stores mode 1, 2 or 3 in gameMode and loads that mode's
        // highscore and global highscore into the labels.
        if (menuAlpha == 1f) {
            if ((b = playButton) == null) return;
            if (b.hitsRectScaled(x, y, 2f, 8f, 1.5f)) {
                gameScene.gameMode = 1;
                gameScene.highscore = gs.scores[1];
                highscoreValue.label = Long.toString(gameScene.highscore);
                globalHighscoreValue.label = Long.toString(gs.lastScores[gameScene.gameMode]);
                requestGameStart();
                return;
            }
            if ((b = playButtonTwo) != null) {
                if (b.hitsRectScaled(x, y, 2f, 8f, 1.5f)) {
                    gameScene.gameMode = 2;
                    gameScene.highscore = gs.scores[2];
                    highscoreValue.label = Long.toString(gameScene.highscore);
                    globalHighscoreValue.label = Long.toString(gs.lastScores[gameScene.gameMode]);
                    requestGameStart();
                    return;
                }
            }
            if ((b = playButtonThree) != null) {
                if (b.hitsRectScaled(x, y, 2f, 8f, 1.5f)) {
                    gameScene.gameMode = 3;
                    gameScene.highscore = gs.scores[3];
                    highscoreValue.label = Long.toString(gameScene.highscore);
                    globalHighscoreValue.label = Long.toString(gs.lastScores[gameScene.gameMode]);
                    requestGameStart();
                    return;
                }
            }
            // The icon row opens its panel the way openHighscores does.
            if (soundIcon.hitsRect(x, y, 1f, 2.5f)) { settingsPhase = 0.01f; menuAlpha = 0.99f; return; }
            // System.arraycopy copies 20 entries, so both arrays must hold at least 20.
            if (orbsIcon.hitsRect(x, y, 1f, 2.5f)) {
                // The picker opens on the colours in use, marked at double radius.
                System.arraycopy(gs.itemCounts, 0, gameScene.orbSelection, 0, 20);
                for (int ci = 1; ci < 16; ci++) orbColorButtons[ci].radius = 0.05f;
                // Every nonzero saved entry is used as a button index and must lie within
                // orbColorButtons.
                for (int ci = 1; ci < 16; ci++) if (gs.itemCounts[ci] != 0) orbColorButtons[gs.itemCounts[ci]].radius = 0.1f;
                ballColorsPhase = 0.01f; menuAlpha = 0.99f; return;
            }
            if (rankingIcon.hitsRect(x, y, 1f, 2.5f)) { gameCenterPhase = 0.01f; menuAlpha = 0.99f; return; }
            if (zeroIcon.hitsRect(x, y, 1f, 2.5f)) { openHighscores(); return; }
        }

        // Sound options panel buttons.
        if (settingsPhase == 1f) {
            b = sfxToggle;
            if (b.hitsRect(x, y, 4f, 2.5f)) { toggleSfx(); return; }
            b = musicToggle;
            if (b.hitsRect(x, y, 4f, 2.5f)) { toggleMusic(); return; }
            b = doneOptionsButton;
            if (b.hitsRect(x, y, 2f, 2.5f)) { closeSettings(); }
        }

        // Ball colors picker panel buttons.
        if (ballColorsPhase == 1f) {
            b = okButton;
            if (b.hitsRect(x, y, 2f, 2.5f)) { confirmBallColors(); return; }
            b = cancelButton;
            if (b.hitsRect(x, y, 2f, 2.5f)) { cancelBallColors(); return; }
            b = guideToggle;
            if (b.hitsRect(x, y, 4f, 2.5f)) { toggleGuide(); return; }
            // The loop does not stop at the first match. When buttons overlap, the highest index
            // hit wins.
            int hitBall = -1;
            for (int bi = 1; bi < 16; bi++) {
                b = orbColorButtons[bi];
                if (b.hitsRect(x, y, 0.5f, 2.0f)) hitBall = bi;
            }
            if (hitBall >= 0) { toggleBallColor(hitBall); }
        }
        if (gameCenterPhase == 1f) {
            b = gameCenterToggle;
            if (b != null && b.hitsRect(x, y, 4f, 2.5f)) {
                // Only the value 1 counts as on here. Any other saved value turns Game Center on.
                if (gs.gameCenterOn == 1) {
                    gs.gameCenterOn = 0;
                    gs.save(gameScene);
                    gameCenterToggle.label = "GAME CENTER: OFF";
                } else {
                    gs.gameCenterOn = 1;
                    gs.save(gameScene);
                    gameCenterToggle.label = "GAME CENTER: ON";
                }
                return;
            }
            b = leaderboardsButton;
            if (b != null && b.hitsRect(x, y, 4f, 2.5f)) { openLeaderboards(); return; }
            b = achievementsButton;
            if (b != null && b.hitsRect(x, y, 4f, 2.5f)) { onAchievements(); return; }
            b = doneButton;
            if (b != null && b.hitsRect(x, y, 2f, 2.5f)) { closeGameCenter(); }
        }
        if (highscorePhase == 1f) {
            // RESET does not return, so DONE is still tested for the same tap.
            b = resetHighscoresButton;
            if (b != null && b.hitsRect(x, y, 2f, 2.5f)) { resetHighscores(); }
            b = doneHighscoresButton;
            if (b != null && b.hitsRect(x, y, 2f, 2.5f)) { closeHighscores(); }
        }

        // Sound options panel: a tap on a volume bar sets the volume.
        // Map the tap X to volume 0..100.
        if (settingsPhase == 1f) {
            b = sfxVolume;
            if (b != null && b.hitsRect(x, y, 4f, 2.5f)) {
                float f = (x + 1) / 2;
                // The same mapping as dragVolumeSliders, for example a tap at x = 0 gives 50. Taps
                // save at once (saveNow true), while drags do not.
                if (f < 0.1f) f = 0; else if (f > 0.9f) f = 100; else f = (f - 0.1f) / 8f * 10f * 100f;
                setSfxVolume(f, true);
                return;
            }
            b = musicVolume;
            if (b != null && b.hitsRect(x, y, 4f, 2.5f)) {
                float f = (x + 1) / 2f;
                if (f < 0.1f) f = 0; else if (f > 0.9f) f = 100; else f = (f - 0.1f) / 8f * 10f * 100f;
                setMusicVolume(f, true);
            }
        }
    }

    void onTouchIgnored(float prevX, float prevY, float x, float y, float timeSinceTouch) {
    }

    /**
     * buildMainMenu reads these four hooks, each once per build, to label the title sprites first
     * to fourth.
     */
    abstract String fourthMenuText();

    abstract String firstMenuText();

    abstract String secondMenuText();

    abstract String thirdMenuText();
}
