/*
 * Supplies the slide animations for moving between screens and tracks view changes inside the
 * overlay. Each in-animation gets a listener that hides the loading overlay through
 * xkViewManager.ShowLoading(false) once it ends; the out-animations get none. ViewChangeAnimation
 * removes the previously shown view from its container when a show animation ends. It also keeps
 * one static finished flag that xkViewManager checks so it can drop new panels while a change is
 * still running.
 */
package com.zenrarex.xkguard.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkMan;

public class xkAniLoadingEnd {
    public static Animation GetPrevOutAnimation(){
        return AnimationUtils.loadAnimation(xkMan.GetContext(), R.anim.anim_right_out);
    }

    public static Animation GetPrevInAnimation(){
        Animation animation = AnimationUtils.loadAnimation(xkMan.GetContext(), R.anim.anim_right_in);
        // A fresh listener per call, so each returned animation hides the loading overlay on its
        // own end.
        animation.setAnimationListener(new LoadingAnimationListener());
        return animation;
    }

    public static Animation GetNextOutAnimation(){
        return AnimationUtils.loadAnimation(xkMan.GetContext(), R.anim.anim_left_out);
    }

    public static Animation GetNextInAnimation(){
        Animation animation = AnimationUtils.loadAnimation(xkMan.GetContext(), R.anim.anim_left_in);
        animation.setAnimationListener(new LoadingAnimationListener());
        return animation;
    }

    /**
     * Only onAnimationEnd acts; start and repeat are ignored.
     */
    public static class LoadingAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            xkViewManager.ShowLoading(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public static class ViewChangeAnimation implements Animation.AnimationListener {
        /**
         * Static, so every instance shares it and it reflects only the change started last.
         * Building a listener sets it false, and the next onAnimationEnd from any instance sets it
         * true.
         */
        private static boolean animationFinished = true;
        private RelativeLayout container = null;
        private View view = null;

        public ViewChangeAnimation(RelativeLayout container, View view) {
            // The flag drops to false when the listener is built, not when the animation starts.
            // If the animation never ends, the flag stays false until SetAnimationFinish(true) is
            // called, which xkViewManager.Finish does.
            ViewChangeAnimation.animationFinished = false;
            this.container = container;
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) {
            // view is null when the container was empty before the new panel was added, so nothing
            // is removed for the first panel.
            if ( ( container != null ) && ( view != null ) )
            {
                container.removeView(view);
            }
            animationFinished = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        public static boolean isAnimationFinish() { return animationFinished; }
        /**
         * Lets xkViewManager.Finish reset the flag after removing the window, so an interrupted
         * animation cannot block later panels.
         */
        public static void SetAnimationFinish(boolean isFinish) { animationFinished = isFinish; }
    }
}
