/*
 * Loads an animation resource by its id through AnimationUtils, as one static helper with no
 * state.
 */
package com.brametra.mobile.ui.toolkit.SweetAlert;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * 载入SweetAlertDialog用到的动画资源（res/anim）。
 */
public class AnimationLoader {

    public static Animation loadAnimation(Context context, int id) {
        return AnimationUtils.loadAnimation(context, id);
    }
}
