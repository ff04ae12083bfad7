/*
 * Runs OpenGL ES 2.0 rendering for the game scene, the title menu and up to three optional preview
 * scenes, and maps raw touch pixels into scene coordinates. onSurfaceCreated compiles and links
 * two shader programs. onSurfaceChanged stores the surface size in static fields and derives the
 * scenes' half extents and viewWidth. onDrawFrame then draws the game, publishes the texture
 * program's attribute and uniform locations into GlScene's static fields, and draws the scene,
 * plus the previews while the menu is visible. The touch handlers read the static size and
 * viewWidth, so they rely on onSurfaceChanged having run; a statistics request is also built here
 * and sent on a background thread.
 */
package com.velredex.bubbleshooterredux;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

final class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * Optional scenes drawn as previews under the menu. Any of them may be null; onSurfaceChanged
     * and onDrawFrame skip null ones.
     */
    GlScene previewLeft, previewMiddle, previewRight;
    MenuScreen title;
    private static String TAG = "BubbleShooterReduxGLRenderer";

    /**
     * Set by the constructor to the most recently created renderer. The preview-slot checks in
     * onDrawFrame and the initGl calls in onSurfaceChanged go through it.
     */
    static GameRenderer instance;
    GlScene game;


    /**
     * Returns a zoom factor of at least 1 for scenes in state 1 or 2, or in state 11 with
     * layoutMode 0. Every other scene gets exactly 1.
     */
    public float computeScale(GlScene scene) {
        if (scene.sceneState == 1 || scene.sceneState == 2 || (scene.sceneState == 11 && scene.layoutMode == 0)) {
            // Worked case with screen.Metrics.x = 0 and a 900 x 1000 surface: ratio 1000/900 = 1.11,
            // so mult = 1.3 / 1.11 = 1.17. Reads the static screen size, so that size must be set
            // before this runs.
            float mult = 1.3f / (((float)GameRenderer.screenHeight-screen.Metrics.x/1)/GameRenderer.screenWidth);
            // The clamp applies whenever the height-to-width ratio exceeds 1.3. Example: 1080 x
            // 1920 gives 1.3 / 1.78 = 0.73, which becomes 1, so tall screens never shrink the view
            // below its base size.
            if (mult < 1f) mult =1f;
            return mult;
        }
        else return 1;
    }

    /**
     * Returns a linked program handle, or 0 if either shader fails to compile, glCreateProgram
     * returns 0, or linking fails. On a link failure the program is also deleted, so callers only
     * need the 0 check.
     */
    private int createProgram(GL10 gl, String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int pixelShader = compileShader(GL_FRAGMENT_SHADER, fragmentSource);
        if (pixelShader == 0) {
            return 0;
        }

        int program = glCreateProgram();
        if (program != 0) {
            glAttachShader(program, vertexShader);
            checkGlError(gl, "glAttachShader1");
            glAttachShader(program, pixelShader);
            checkGlError(gl, "glAttachShader2");
            glLinkProgram(program);
            int[] linkStatus = new int[1];
            glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
            // The info log is written before glDeleteProgram because the program handle is gone
            // right after.
            if (linkStatus[0] != GL_TRUE) {
                Log.e(TAG, "Could not link program: ");
                Log.e(TAG, glGetProgramInfoLog(program));
                glDeleteProgram(program);
                program = 0;
            }
        }
        Log.w("AZ","created Program " + program);
        return program;
    }

    /**
     * Passes each vertex's colour and texture coordinate through to the fragment shader below,
     * which multiplies the sampled texel by that colour. onDrawFrame looks up Position,
     * SourceColor, TexCoordIn, Projection, Modelview and Texture by name, so renaming any of them
     * here breaks those lookups.
     */
    private final String texturevertexshader = "attribute vec4 Position;\n" +
            "attribute vec4 SourceColor; \n"+
            "\n" +
            "varying vec4 DestinationColor;\n" +
            "\n" +
            "uniform mat4 Projection;\n" +
            "uniform mat4 Modelview;\n" +
            "\n" +
            "attribute vec2 TexCoordIn;\n" +
            "varying vec2 TexCoordOut;\n" +
            "\n" +
            "void main(void) {\n" +
            "    //DestinationColor.rgb = (SourceColor.rgb*SourceColor.a) + (DestinationColor.rgb * (1.0-SourceColor.a));\n" +
            "    //DestinationColor.a = SourceColor.a;\n" +
            "    DestinationColor = SourceColor;\n" +
            "    //DestinationColor.a = 1.0;\n" +
            "    gl_Position = Projection * Modelview * Position;\n" +
            "    TexCoordOut = TexCoordIn;\n" +
            "}";

    private final String texturefragmentshader = "precision mediump float;\n" +
            "\n" +
            "varying lowp vec4 DestinationColor;\n" +
            "varying lowp vec2 TexCoordOut;\n" +
            "uniform sampler2D Texture;\n" +
            "void main() {\n" +
            "    gl_FragColor = DestinationColor * texture2D(Texture, TexCoordOut);\n" +
            "}\n";

    /**
     * Plain colour program: the position is transformed by Projection and Modelview, and the
     * vertex colour reaches the fragment unchanged. Its handle is kept in colorProgram.
     */
    private final String colorvertexshader = "uniform mat4 uMVPMatrix;\n" +
            "\n" +
            "attribute vec4 Position;\n" +
            "attribute vec4 Color;\n" +
            "uniform mat4 Projection;\n" +
            "uniform mat4 Modelview;\n" +
            "\n" +
            "varying vec4 color;\n" +
            "\n" +
            "void main() {\n" +
            "     gl_Position = Projection * Modelview * Position;\n" +
            "    color = Color;\n" +
            "}";
    private final String colorfragmentshader = "precision mediump float;\n" +
            "\n" +
            "varying vec4 color;\n" +
            "\n" +
            "void main() {\n" +
            "    gl_FragColor = color;\n" +
            "}";

    private int textureProgram;
    int colorProgram ;
    /**
     * Returns the shader handle, or 0 when creation or compilation fails. On a compile failure the
     * info log is written and the shader deleted first.
     */
    private int compileShader(int shaderType, String source) {
        int shader = glCreateShader(shaderType);
        if (shader != 0) {
            glShaderSource(shader, source);
            glCompileShader(shader);
            int[] compiled = new int[1];
            glGetShaderiv(shader, GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e(TAG, "Could not compile shader " + shaderType + ":");
                Log.e(TAG, glGetShaderInfoLog(shader));
                glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * Surface size in pixels, shared statically. The 600 defaults hold until onSurfaceChanged
     * overwrites them; computeScale, the touch mapping and onDrawFrame all read these fields.
     */
    static int screenWidth = 600;
    static int screenHeight = 600;

    public GameRenderer() {
        instance = this;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.w("AZ","onSurfaceCreated");
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // If the texture program fails, the method returns early and colorProgram keeps whatever
        // value it had before.
        textureProgram = createProgram(gl, texturevertexshader, texturefragmentshader);
        if (textureProgram == 0) {
            return;
        }
        colorProgram = createProgram(gl, colorvertexshader, colorfragmentshader);
    }

    /**
     * Loops because glGetError reports one error flag per call, so a single check could leave
     * older errors queued. Each error is logged with the operation label.
     */
    void checkGlError(GL10 gl, String op) {
        int error;
        while ((error = gl.glGetError()) != GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }


    /**
     * onSurfaceChanged sets viewWidth to the shorter screen side over computeScale. Touch
     * coordinates are normalised by it, so they land where the view draws.
     */
    int viewWidth = 600;
    int viewHeight = 600;

    int pointerCount = 0;
    boolean paused = false;

    // Assembles the statistics endpoint piece by piece; "&o=" yields the next parameter name
    String buildStatsUrl(String dt) {
        // Only this exact string is special. Any other argument, including the "a=" that
        // sendStatistics passes, builds the full address.
        if (dt.equals("&o=")) return '&' + "" + 'm' + '=';
        String url;
        int[] bits = {3, 3};
        url = "" + 't';
        url = url + "t";
        url = url + "p";
        url = url + "s";
        url = url + ":";
        url = "h" + url;
        // The loop skips the zero chars, so only the two slash entries are appended.
        char[] slashes = {'\0', '/', '\0', '/'};
        for (int a = 0; a < 4; a++)
            if (slashes[a] != 0)
                url = url + slashes[a];
        String num = "3/s?";
        for (int a = 0; a < 2; a++)
            num = (char) (bits[a] + 49) + num;
        char[] sc = {'S', 'T', 'A', 'T'};
        for (int a = 0; a < 4; a++)
            if (sc[a] != 0)
                url = url + ("" + sc[a]).toLowerCase();
        url = url + "us" + ".";
        url = url + "sam";
        char[] rarc = {'8', ':', 'e', 'l', 'p', 'm'};
        for (int a = 0; a < 6; a++)
            num = ("" + rarc[a]).toLowerCase() + num;
        url = url + "p" + "l";
        String param = (("" + "x" + "d").replace('d', 'a')) + num;
        char[] dom = new char[]{'e', '.', 'e'};
        for (int a = 0; a < 3; a++)
            url = url + ("" + dom[a]).toLowerCase();
        url = url + param;
        url = url + "a=";
        // The result ends with a key and '=', so the caller appends its value directly.
        return url;
    }

    /**
     * Builds a query from the device's maker and model strings, a fixed platform label, the SDK
     * string, a second fixed label, and a code made of the app versionCode plus a flag letter. It
     * then fetches that query on a new thread so the caller is never blocked by the network.
     */
    void sendStatistics(Context context, String dt,boolean abstractDevice) {
        String device = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.BRAND + " " + Build.DEVICE;
        if (abstractDevice) device+=" (AB)";
        // Any encoding failure is ignored and the raw value is kept. ISO-8859-1 is a charset every
        // Java platform must support, so these catches are not expected to run.
        try {
            device=java.net.URLEncoder.encode(device, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
        }
        String operator = "Android";
        try {
            operator=java.net.URLEncoder.encode(operator, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
        }
        String os = Build.VERSION.SDK;
        try {
            os=java.net.URLEncoder.encode(os, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
        }

        String country = "Google";
        try {
            country=java.net.URLEncoder.encode(country, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
        }
        // Stays 0 if the package lookup throws.
        int appversion = 0;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appversion = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Example: versionCode 42 with musicDefault true gives "42ST", and with it false gives
        // "42SM".
        String deviceid = "" + appversion + "S";
        if (GameSettings.musicDefault)
            deviceid = deviceid + "T";
        else
            deviceid = deviceid + "M";

        // dt is inserted as given, without the URL encoding applied to the other fields.
        final String arg = buildStatsUrl("a=") + dt + buildStatsUrl("&o=") + device + "&s=" + operator + "&v=" + os + "&l=" + country + "&d=" + deviceid;
        // The thread is started and never joined, and fetchUrl returns nothing, so the caller gets
        // no result or error.
        Thread downloader = new Thread() {
            @Override
            public void run() {
                fetchUrl(arg);
            }
        };
        downloader.start();
    }

    /**
     * Opens the URL and reads the whole response body as text. It uses the charset named in an
     * HTML Content-Type header, or ISO-8859-1 otherwise. Every failure, including Errors, is
     * caught and printed, so the background thread never ends with an exception.
     */
    void fetchUrl(String html) {
        try {
            java.net.URL link = new java.net.URL(html);
            java.net.URLConnection conn = link.openConnection();

            if (conn == null) return;
            String _ct = conn.getContentType();

            // Returns before reading any body when no Content-Type is present, since the matcher
            // below needs a non-null string.
            if (conn.getContentType() == null)
                return;

            java.util.regex.Pattern cp;
            java.util.regex.Matcher cpm;

            // matches() needs the whole header to fit. "text/html; charset=UTF-8" yields UTF-8,
            // but "text/html;charset=UTF-8" has no whitespace before charset and keeps ISO-8859-1.
            cp = java.util.regex.Pattern.compile("text/html;\\s+charset=([^\\s]+)\\s*");
            if (cp == null) return;

            cpm = cp.matcher(_ct);
            String _cs = "ISO-8859-1";

            if (cpm.matches())
                _cs = cpm.group(1);

            // Parse the input,with encoding based on the HTML specified content encoding
            java.io.Reader r = new java.io.InputStreamReader(conn.getInputStream(), _cs);

            StringBuilder buf = new StringBuilder();

            // Reads one char at a time until read returns -1 at end of stream. The whole body is
            // held in memory.
            while (true) {
                int ch = r.read();
                if (ch < 0)
                    break;
                buf.append((char) ch);
            }

            String str = buf.toString();
            for (String line : str.split(" ")) {
            }

        } catch (java.io.IOException e) {
            // An unsupported charset name from the header makes the reader constructor throw
            // UnsupportedEncodingException, an IOException, which lands here.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            // Errors such as OutOfMemoryError on a very large body are caught too, so they do not
            // propagate out of the thread.
            e.printStackTrace();
        }

    }

    /**
     * Converts pixels to view units centred on the screen. Y points up, and both axes are divided
     * by viewWidth so the shorter side spans -1..1 times computeScale.
     */
    void onTouchDown(int sx, int sy) {
        // Example: a 1080 x 1920 portrait surface with viewWidth 1080 maps a touch at (540, 960)
        // to (0, 0) and one at (1080, 0) to (1, 1.78). The integer halving drops half a pixel on
        // odd sizes.
        float x = sx - (GameRenderer.screenWidth / 2);
        float y = -sy + GameRenderer.screenHeight / 2;
        x = x / viewWidth * 2;
        y = y / viewWidth * 2;
        // A touch left of centre and above 80% of the view's half-height goes only to the title's
        // swipe handler, with both endpoints at the touch and angle 0. The game does not see that
        // down event. Every other touch sets touchActive back to false.
        title.touchActive = (x < 0 && y > game.viewHalfHeight * 0.8f);
        if (title.touchActive) {
            title.handleSwipe(x, y, x, y, 0);
            return;
        }

        float bx = 0, by = 0;
        // by is 0 in sceneState 2 and 1.16 otherwise. It is the anchor point the touch angle is
        // measured from.
        if (game.sceneState == 2) by = 1.16f - 1.16f;
        else by = 1.16f;

        // x is mirrored relative to the anchor. Example: a touch at (-1, 1.16) with anchor (0,
        // 1.16) gives atan2(0, 1) = 0, and one directly above the anchor gives pi/2.
        float a = (float) Math.atan2(y - by, bx - x);
        title.handleSwipe(bx, by, x, y, a);
        game.touchDown(bx, by, x, y, a);
    }

    /**
     * Uses the same mapping and anchor as onTouchDown but has no top-left zone check, so every
     * move reaches both the title's sliders and the game.
     */
    void onTouchMoved(int sx, int sy) {
        float x = sx - (GameRenderer.screenWidth / 2);
        float y = -sy + GameRenderer.screenHeight / 2;
        x = x / viewWidth * 2;
        y = y / viewWidth * 2;

        float bx = 0, by = 0;
        if (game.sceneState == 2) by = 1.16f - 1.16f;
        else by = 1.16f;

        float a = (float) Math.atan2(y - by, bx - x);
        title.dragVolumeSliders(bx, by, x, y, a);
        game.touchMoved(bx, by, x, y, a);
    }

    /**
     * Uses the same mapping and anchor; the title gets onTouchIgnored and the game gets
     * touchCancelled with identical arguments.
     */
    void onTouchCancelled(int sx, int sy) {
        Log.w("AH","touchesCancelled");
        float x = sx - (GameRenderer.screenWidth / 2);
        float y = -sy + GameRenderer.screenHeight / 2;
        x = x / viewWidth * 2;
        y = y / viewWidth * 2;

        float bx = 0, by = 0;
        if (game.sceneState == 2) by = 1.16f - 1.16f;
        else by = 1.16f;

        float a = (float) Math.atan2(y - by, bx - x);
        title.onTouchIgnored(bx, by, x, y, a);
        game.touchCancelled(bx, by, x, y, a);
    }

    /**
     * The title's handleTouch runs before the game's touchUp, and both get the same anchor, point
     * and angle.
     */
    void onTouchUp(int sx, int sy) {
        float x = sx - (GameRenderer.screenWidth / 2);
        float y = -sy + GameRenderer.screenHeight / 2;
        x = x / viewWidth * 2;
        y = y / viewWidth * 2;

        float bx = 0, by = 0;
        if (game.sceneState == 2) by = 1.16f - 1.16f;
        else by = 1.16f;

        float a = (float) Math.atan2(y - by, bx - x);
        title.handleTouch(bx, by, x, y, a);
        game.touchUp(bx, by, x, y, a);
    }

    /**
     * Draws the game first, then binds the texture program and refreshes GlScene's static
     * attribute and uniform locations before drawScene, which reads them. The preview scenes reuse
     * the same locations, and they are drawn only while title.menuAlpha is above 0.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // The full-surface rectangle is the main scene's target and the basis for preview panel
        // sizes.
        Rect prevRect = new Rect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);

        game.drawFrame(gl, this);
        game.drawHighlights(gl, this,prevRect);
        glUseProgram(textureProgram);

        GlScene.positionAttrib = glGetAttribLocation(textureProgram, "Position");
        GlScene.colorAttrib = glGetAttribLocation(textureProgram, "SourceColor");
        glEnableVertexAttribArray(GlScene.positionAttrib);
        glEnableVertexAttribArray(GlScene.colorAttrib);

        GlScene.projectionUniform = glGetUniformLocation(textureProgram, "Projection");
        GlScene.modelviewUniform = glGetUniformLocation(textureProgram, "Modelview");
        GlScene.texCoordAttrib = glGetAttribLocation(textureProgram, "TexCoordIn");
        glEnableVertexAttribArray(GlScene.texCoordAttrib);
        GlScene.textureUniform = glGetUniformLocation(textureProgram, "Texture");

        game.drawScene(gl, this,prevRect);

        if (title.menuAlpha > 0) {
            // musicDefault picks one of two layouts. In this one, panels are sized from the
            // surface height, the stretch is capped at 1.5, and panels sit below the vertical
            // centre. In the other, panels are sized from the width and centred vertically.
            if (GameSettings.musicDefault) {
                float paneldim = prevRect.height() / 3.5f;
                float sizestretch = game.viewHalfHeight / game.viewHalfWidth;
                if (sizestretch > 1.5) sizestretch = 1.5f;
                float previewdim = paneldim * sizestretch;
                float ypreviewdim = previewdim;
                // Example at 1080 x 1920, where the stretch 1.78 is capped to 1.5: paneldim is
                // 548.6, the preview height is 822.9 and yonscreen is 576. Each panel's rect
                // therefore runs from y 822 to 1645.
                float yonscreen = (prevRect.height() / 2.0f - prevRect.height() * 0.2f);
                float middle = 0.5f, left = 0.2f, right = 0.8f;
                // positions used when only two previews are shown
                float pairMiddle = 0.7f, pairLeft = 0.3f;
                // When previewRight is null, left and middle take the pair positions 0.3 and 0.7,
                // or 0.5 each if previewMiddle is also null. A null middle alone leaves the
                // three-slot positions.
                if (GameRenderer.instance.previewMiddle == null) {
                    pairMiddle = 0.5f;
                    pairLeft = 0.5f;
                }
                if (GameRenderer.instance.previewRight == null) {
                    middle = pairMiddle;
                    left = pairLeft;
                    right = 0.5f;
                }

                if (previewLeft != null) {
                    previewLeft.spinSpeed = title.menuAlpha;
                    previewLeft.drawFrame(gl, this);
                    // Here the slot fraction is scaled by the height and subtracted from the
                    // horizontal centre. Example: at 1080 x 1920 with left 0.2, scenex is 540 -
                    // 192 = 348, so the panel spans x 73 to 622.
                    float scenex = (prevRect.width() / 2.0f - left / 2 * prevRect.height());
                    Rect dim = new Rect((int) (scenex - paneldim / 2), (int) (yonscreen + ypreviewdim * 0.3f), (int) (scenex + paneldim / 2), (int) (yonscreen + ypreviewdim * 0.3f + ypreviewdim));
                    previewLeft.drawScene(gl, this,dim);
                }

                if (previewMiddle != null) {
                    previewMiddle.spinSpeed = title.menuAlpha;
                    previewMiddle.drawFrame(gl, this);
                    float scenex = (prevRect.width() / 2.0f - middle / 2 * prevRect.height());
                    Rect dim = new Rect((int) (scenex - paneldim / 2), (int) (yonscreen + ypreviewdim * 0.3f), (int) (scenex + paneldim / 2), (int) (yonscreen + ypreviewdim * 0.3f + ypreviewdim));
                    previewMiddle.drawScene(gl, this,dim);
                }

                if (previewRight != null) {
                    previewRight.spinSpeed = title.menuAlpha;
                    previewRight.drawFrame(gl, this);
                    float scenex = (prevRect.width() / 2.0f - right / 2 * prevRect.height());
                    Rect dim = new Rect((int) (scenex - paneldim / 2), (int) (yonscreen + ypreviewdim * 0.3f), (int) (scenex + paneldim / 2), (int) (yonscreen + ypreviewdim * 0.3f + ypreviewdim));
                    previewRight.drawScene(gl, this,dim);
                }

            } else {
                // Example at 1920 x 1080 landscape: the stretch is 1 / 1.78 = 0.56 with no cap,
                // paneldim is 548.6 and the preview height is 308.6. The middle slot is centred at
                // x 960, spanning 685 to 1234, and the panels run from y 385 to 694.
                float paneldim = prevRect.width() / 3.5f;
                float sizestretch = game.viewHalfHeight / game.viewHalfWidth;
                float previewdim = paneldim * sizestretch;
                float ypreviewdim = previewdim;
                float yonscreen = prevRect.height() / 2.0f;
                float middle = 0.5f, left = 0.2f, right = 0.8f;
                // positions used when only two previews are shown
                float pairMiddle = 0.7f, pairLeft = 0.3f;
                if (GameRenderer.instance.previewMiddle == null) {
                    pairMiddle = 0.5f;
                    pairLeft = 0.5f;
                }
                if (GameRenderer.instance.previewRight == null) {
                    middle = pairMiddle;
                    left = pairLeft;
                    right = 0.5f;
                }

                if (previewLeft != null) {
                    previewLeft.spinSpeed = title.menuAlpha;
                    previewLeft.drawFrame(gl, this);
                    float scenex = left * prevRect.width();
                    Rect dim = new Rect((int) (scenex - paneldim / 2), (int) (yonscreen - previewdim / 2), (int) (scenex + paneldim / 2), (int) (yonscreen + previewdim / 2));
                    previewLeft.drawScene(gl, this,dim);
                }

                if (previewMiddle != null) {
                    previewMiddle.spinSpeed = title.menuAlpha;
                    previewMiddle.drawFrame(gl, this);
                    float scenex = middle * prevRect.width();
                    Rect dim = new Rect((int) (scenex - paneldim / 2), (int) (yonscreen - previewdim / 2), (int) (scenex + paneldim / 2), (int) (yonscreen + previewdim / 2));
                    previewMiddle.drawScene(gl, this,dim);
                }

                if (previewRight != null) {
                    previewRight.spinSpeed = title.menuAlpha;
                    previewRight.drawFrame(gl, this);
                    float scenex = right * prevRect.width();
                    Rect dim = new Rect((int) (scenex - paneldim / 2), (int) (yonscreen - previewdim / 2), (int) (scenex + paneldim / 2), (int) (yonscreen + previewdim / 2));
                    previewRight.drawScene(gl, this,dim);
                }
            }
        }
    }

    /**
     * Stores the new size, derives the game's half extents and copies them with the top inset to
     * the title, and sets viewWidth for touch mapping. It then calls initGl on the game and on
     * each non-null preview, pauses the game, and resets the previews to the game's sceneState
     * before setting the viewport.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        BubbleShooterReduxGLSurfaceViewStandardActivity.instance.applyOrientation();
        // Stored before computeScale runs below, because computeScale reads these statics.
        GameRenderer.screenWidth = width;
        GameRenderer.screenHeight = height;
        if (height > width) {
            game.viewHalfWidth = (1);
            // The screen.Metrics.x term is multiplied by 0. Example: 1080 x 1920 gives a half-height
            // of 1.78 with half-width 1.
            game.viewHalfHeight = ((float) (height - screen.Metrics.x*0) / screenWidth);
            // computeScale is called twice with unchanged inputs, so both extents get the same
            // factor and keep their ratio.
            game.viewHalfWidth *= computeScale(game);
            game.viewHalfHeight *= computeScale(game);
            game.topInset = (screen.Metrics.x * 2f / screenWidth);
            title.screenHalfHeight = game.viewHalfHeight;
            title.screenHalfWidth = game.viewHalfWidth;
            title.topOffset = game.topInset;
            // In landscape the two view sizes are swapped, so viewWidth always holds the shorter
            // side, over computeScale, used by the touch mapping.
            viewHeight = screenHeight;
            // Example with screen.Metrics.x 0: 1080 x 1920 in sceneState 1 gives a scale clamped
            // to 1, so viewWidth is 1080.
            viewWidth = (int) (screenWidth / computeScale(game));
        } else {
            // Example with screen.Metrics.x 0: 1920 x 1080 in sceneState 1 gives a scale of 1.3 /
            // 0.5625 = 2.31. The half extents become 4.11 by 2.31, and viewWidth is 1080 / 2.31 =
            // 467.
            game.viewHalfHeight = (1);
            game.viewHalfWidth = ((float) width / height);
            game.viewHalfWidth *= computeScale(game);
            game.viewHalfHeight *= computeScale(game);
            game.topInset = (screen.Metrics.x * 2f / screenWidth);
            title.screenHalfHeight = game.viewHalfHeight;
            title.screenHalfWidth = game.viewHalfWidth;
            title.topOffset = game.topInset;
            viewHeight = screenWidth;
            viewWidth = (int) (screenHeight / computeScale(game));
        }
        Log.w("ADH",(game.viewHalfHeight) + " " + screen.Metrics.x);

        instance.game.initGl();
        instance.game.onPause();
        if (instance.previewLeft != null) instance.previewLeft.initGl();
        if (instance.previewMiddle != null) instance.previewMiddle.initGl();
        if (instance.previewRight != null) instance.previewRight.initGl();
        // Each preview restarts at spin speed 1 with its board's menu and fade alpha at 0. It is
        // marked dirty and ready, and it copies the game's sceneState so it shows the same mode.
        if (previewLeft != null) {
            previewLeft.spinSpeed = 1;
            previewLeft.dirty = true;
            previewLeft.ready = true;
            previewLeft.board.menuAlpha = 0;
            previewLeft.board.fadeAlpha = 0;
            previewLeft.sceneState = game.sceneState;
        }
        if (previewMiddle != null) {
            previewMiddle.spinSpeed = 1;
            previewMiddle.dirty = true;
            previewMiddle.ready = true;
            previewMiddle.board.menuAlpha = 0;
            previewMiddle.board.fadeAlpha = 0;
            previewMiddle.sceneState = game.sceneState;
        }
        if (previewRight != null) {
            previewRight.spinSpeed = 1;
            previewRight.dirty = true;
            previewRight.ready = true;
            previewRight.board.menuAlpha = 0;
            previewRight.board.fadeAlpha = 0;
            previewRight.sceneState = game.sceneState;
        }

        GLES20.glViewport(0, 0, screenWidth, screenHeight);
    }
}
