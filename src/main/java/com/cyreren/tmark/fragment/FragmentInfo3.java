/*
 * Plays the intro screen's animations. It starts the logo's frame animation, shows the installed
 * version name, and schedules every later view change on one main-thread Handler, timed from
 * creation. The next button slides in first at 230 ms. Four arrows then slide toward their places
 * one after another, are hidden, and slide in together at 3950 ms. The subheading fades in last at
 * 4600 ms. The two private helpers build the arrow and button animations.
 */
package com.cyreren.tmark.fragment;

import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreren.tmark.R;

public class FragmentInfo3 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This Handler is created on the main thread during onCreateView, so each posted Runnable
        // runs there and may touch the views; every delay below counts from this point.
        Handler handler = new Handler();
        View rootView = inflater.inflate(R.layout.fragment_info_3, container, false);
        final ImageView logo = (ImageView) rootView.findViewById(R.id.logo);
        final ImageView arrow_up = (ImageView) rootView.findViewById(R.id.arrow_up);
        final ImageView arrow_down = (ImageView) rootView.findViewById(R.id.arrow_down);
        final ImageView arrow_left = (ImageView) rootView.findViewById(R.id.arrow_left);
        final ImageView arrow_right = (ImageView) rootView.findViewById(R.id.arrow_right);
        // The AnimationDrawable cast below only works if this drawable is an animation list, since
        // getBackground returns what is set here.
        logo.setBackgroundResource(R.drawable.logo_animation);

        try {
            // getPackageInfo declares a checked exception for an unknown package; any failure is
            // only logged and the version text is left as it is.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            TextView version_no = (TextView) rootView.findViewById(R.id.version_no);
            version_no.setText(version);
        } catch (Exception e) {
            Log.e("PSP", e.getMessage(), e);
        }


        AnimationDrawable frameAnimation = (AnimationDrawable) logo.getBackground();


        frameAnimation.start();

        final Button btn_next = (Button) rootView.findViewById(R.id.btn_next);
        final TextView txt_subheading = (TextView) rootView.findViewById(R.id.txt_subheading);


        // Each arrow starts 450 ms after the previous one, in the order up, right, down, left. Up
        // comes from 200 px below, right from 100 px to the left, down from 200 px above and left
        // from 100 px to the right.
        handler.postDelayed(new Runnable() {
            public void run() {
                arrow_up.setVisibility(View.VISIBLE);
                arrow_up.startAnimation(moveAndFade(0, 200, 0, 0));
            }
        }, 2000);

        handler.postDelayed(new Runnable() {
            public void run() {
                arrow_right.setVisibility(View.VISIBLE);
                arrow_right.startAnimation(moveAndFade(-100, 0, 0, 0));
            }
        }, 2450);

        handler.postDelayed(new Runnable() {
            public void run() {
                arrow_down.setVisibility(View.VISIBLE);
                arrow_down.startAnimation(moveAndFade(0, -200, 0, 0));
            }
        }, 2900);

        handler.postDelayed(new Runnable() {
            public void run() {
                arrow_left.setVisibility(View.VISIBLE);
                arrow_left.startAnimation(moveAndFade(100, 0, 0, 0));
            }
        }, 3350);


        // Each of the first three arrows is hidden 750 ms after it appears, when its slide ends.
        handler.postDelayed(new Runnable() {
            public void run() {
                arrow_up.setVisibility(View.GONE);
            }
        }, 2750);

        handler.postDelayed(new Runnable() {
            public void run() {
                arrow_right.setVisibility(View.GONE);
            }
        }, 3200);

        handler.postDelayed(new Runnable() {
            public void run() {
                arrow_down.setVisibility(View.GONE);
            }
        }, 3650);

        // The left arrow is hidden after only 600 ms (3350 to 3950).
        handler.postDelayed(new Runnable() {
            public void run() {
                arrow_left.setVisibility(View.GONE);
            }
        }, 3950);

        // This shares the 3950 ms delay with the left arrow's hide but was posted later, so the
        // Handler runs it after that hide and all four arrows end up visible.
        handler.postDelayed(new Runnable() {
            public void run() {
                arrow_up.setVisibility(View.VISIBLE);
                arrow_up.startAnimation(moveAndFadeIn(0, 200, 0, 0));
                arrow_right.setVisibility(View.VISIBLE);
                arrow_right.startAnimation(moveAndFadeIn(-100, 0, 0, 0));
                arrow_down.setVisibility(View.VISIBLE);
                arrow_down.startAnimation(moveAndFadeIn(0, -200, 0, 0));
                arrow_left.setVisibility(View.VISIBLE);
                arrow_left.startAnimation(moveAndFadeIn(100, 0, 0, 0));
            }
        }, 3950);

        // Although it is posted after the arrows, it has the shortest delay, so the button appears
        // first, sliding up from 200 px below while fading in.
        handler.postDelayed(new Runnable() {
            public void run() {
                btn_next.setVisibility(View.VISIBLE);
                btn_next.startAnimation(moveAndFadeIn(0, 200, 0, 0));
            }
        }, 230);

        // Fades the subheading from transparent to opaque over one second.
        handler.postDelayed(new Runnable() {
            public void run() {
                Animation amAlpha = new AlphaAnimation(0.0f, 1.0f);
                amAlpha.setDuration(1000);
                txt_subheading.setVisibility(View.VISIBLE);
                txt_subheading.startAnimation(amAlpha);
            }
        }, 4600);

        return rootView;
    }

    /**
     * Takes start x, start y, end x, end y and reorders them into TranslateAnimation's fromX, toX,
     * fromY, toY. For example, (0, 200, 0, 0) moves from y 200 to y 0. The set is built with
     * false, so each child keeps its own interpolator. A new main-thread Handler appends a 200 ms
     * fade-out to the set 550 ms after this call.
     */
    private AnimationSet moveAndFade(float x1, float y1, float x2, float y2) {
        Handler handler = new Handler();
        Animation amTranslate = new TranslateAnimation(x1, x2, y1, y2);
        amTranslate.setDuration(750);
        Animation amFadeIn = new AlphaAnimation(0.0f, 1.0f);
        amFadeIn.setDuration(550);
        final Animation amFadeOut = new AlphaAnimation(1.0f, 0.0f);
        amFadeOut.setDuration(200);
        final AnimationSet amSet = new AnimationSet(false);
        amSet.addAnimation(amTranslate);
        amSet.addAnimation(amFadeIn);
        handler.postDelayed(new Runnable() {
            public void run() {
                amSet.addAnimation(amFadeOut);
            }
        }, 550);
        return amSet;
    }

    /**
     * Uses the same coordinate order as moveAndFade, but the fade-in spans the full 750 ms slide
     * and no fade-out is added.
     */
    private AnimationSet moveAndFadeIn(float x1, float y1, float x2, float y2) {
        Animation amTranslate = new TranslateAnimation(x1, x2, y1, y2);
        amTranslate.setDuration(750);
        Animation amFadeIn = new AlphaAnimation(0.0f, 1.0f);
        amFadeIn.setDuration(750);
        final AnimationSet amSet = new AnimationSet(false);
        amSet.addAnimation(amTranslate);
        amSet.addAnimation(amFadeIn);

        return amSet;
    }


}
