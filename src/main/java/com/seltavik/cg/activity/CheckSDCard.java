package com.seltavik.cg.activity;

import android.app.Activity;

/** The app's launcher activity; the push notifications open it. */
public class CheckSDCard extends Activity {
}
