/*
 * Supplies the menu title's four lines: three fixed words, then a style label picked from the
 * current game scene's sceneState, with a fallback label for unknown states.
 */
package com.velredex.bubbleshooterredux;

import android.util.Log;

public class DefaultTitleStyle extends MenuScreen {

    @Override
    String firstMenuText() {
        return "BUBBLE";
    }
    @Override
    String secondMenuText() {
        return "SHOOTER";
    }
    @Override
    String thirdMenuText() {
        return "REDUX";
    }
    @Override
    String fourthMenuText() {
        // States 1 to 4 each return a label. Any other value logs an error and falls through to
        // the final return, so the menu still gets a label rather than null.
        if (gameScene.sceneState==3)
            return "CLASSIC STYLE";
        else if (gameScene.sceneState==1)
            return "SPINNER STYLE";
        else if (gameScene.sceneState==2)
            return "ORBITAL STYLE";
        else if (gameScene.sceneState==4)
            return "MEGA STYLE";
        else Log.e("MODE","Unknown mode "+gameScene.sceneState+", loc 2");
        return "SUPER STYLE";
    }
}
