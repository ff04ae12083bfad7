package com.velredex.bubbleshooterredux;

import android.util.Log;

public class DefaultTitleStyle extends MenuScreen {

    @Override
    String getFirstItemLabel() {
        return "BUBBLE";
    }
    @Override
    String getSecondItemLabel() {
        return "SHOOTER";
    }
    @Override
    String getThirdItemLabel() {
        return "REDUX";
    }
    @Override
    String getLastItemLabel() {
        // Modes 1 to 4 map to named styles. Any other value is logged and labelled "SUPER STYLE".
        if (GameMode.sceneState==3)
            return "CLASSIC STYLE";
        else if (GameMode.sceneState==1)
            return "SPINNER STYLE";
        else if (GameMode.sceneState==2)
            return "ORBITAL STYLE";
        else if (GameMode.sceneState==4)
            return "MEGA STYLE";
        else Log.e("MODE","Unknown mode "+GameMode.sceneState+", loc 2");
        return "SUPER STYLE";
    }
}
