/*
 * A LinearLayout made from a Context alone; setup, refresh and refreshTask's run have empty
 * bodies.
 */
package com.velredex.bubbleshooterredux.smartbannerJava;

import android.content.Context;
import android.widget.LinearLayout;

public class SmartBannerView extends LinearLayout {

	public SmartBannerView(Context context) {
		super(context);
	}

	public void setup(){

	}

	public Runnable refreshTask = new Runnable() {
		  public void run() {

		  }
	};

	public void refresh(){

	}

}
