/*
 * Plays the transition between the two page views held by the PageCreator singleton:
 * CurrentShownPage leaves and NextPageToShow arrives, with distances taken from the Presentation
 * window size. CreatePageAnimation picks a slide or fade by name. Each variant ends by calling
 * PageCreator.SwapPages with the target page and then resetting position or alpha on both views.
 * NextPageToShow must already be set when an animation is created, since the animators bind to the
 * view objects at that moment.
 */
package com.galletor.galletor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;

import com.galletor.galletor.models.Page;

public class PageAnimations {

    public static void CreatePageAnimation(Context context, Page page, String type) {
        // An unknown type falls back to FadeOutIn; a null type throws NullPointerException from
        // the string switch.
        switch (type) {
            case "SlideDown":
                createSlideDownAnimation(context, page);
                break;
            case "SlideLeft":
                createSlideLeftAnimation(context, page);
                break;
            case "FadeInto":
                createFadeIntoAnimation(context, page);
                break;
            case "FadeOutIn":
                createFadeOutInAnimation(context, page);
                break;
            default:
                createFadeOutInAnimation(context, page);
                break;
        }
    }

    private static void createSlideDownAnimation(final Context context, final Page page) {
        // Both slides run 750 ms in parallel: the next page drops from one window height above to
        // 0 while the current page moves from 0 to one height below, e.g. -1080 to 0 and 0 to 1080
        // on a 1080 px tall window.
        ObjectAnimator mvanimin = ObjectAnimator.ofFloat(PageCreator.get().NextPageToShow, "y", -Presentation.get().WindowHeight, 0);
        mvanimin.setDuration(750);
        // Moved off-screen now so it does not show at its resting place before the first frame.
        PageCreator.get().NextPageToShow.setY(-Presentation.get().WindowHeight);

        ObjectAnimator mvanimout = ObjectAnimator.ofFloat(PageCreator.get().CurrentShownPage, "y", 0, Presentation.get().WindowHeight);
        mvanimout.setDuration(750);

        AnimatorSet mAnimationSetout = new AnimatorSet();
        AnimatorSet mAnimationSetin = new AnimatorSet();

        mAnimationSetin.play(mvanimin);
        mAnimationSetout.play(mvanimout);

        mAnimationSetin.start();
        mAnimationSetout.start();

        // Attached after start() but still called, since the end arrives 750 ms later on a later
        // frame; only the outgoing set triggers the swap.
        mAnimationSetout.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                PageCreator.SwapPages(context, page, true);
                    // Both views return to the origin so neither keeps an off-screen offset, such
                    // as the old page left at y equal to the window height.
                    PageCreator.get().NextPageToShow.setX(0);
                    PageCreator.get().NextPageToShow.setY(0);
                    PageCreator.get().CurrentShownPage.setX(0);
                    PageCreator.get().CurrentShownPage.setY(0);
            }
        });
    }

    private static void createFadeOutInAnimation(final Context context, final Page page) {
        // Sequential fade: the current page fades from 1 to 0 over 750 ms, then the next page
        // fades from 0 to 1 over 750 ms, 1500 ms in all.
        ObjectAnimator mvanimout = ObjectAnimator.ofFloat(PageCreator.get().CurrentShownPage, "alpha", 1, 0);
        mvanimout.setDuration(750);
        // Hidden up front so the next page stays invisible until its own fade starts.
        PageCreator.get().NextPageToShow.setAlpha(0);

        final ObjectAnimator mvanimin = ObjectAnimator.ofFloat(PageCreator.get().NextPageToShow, "alpha", 0, 1);
        mvanimin.setDuration(750);

        AnimatorSet mAnimationSetout = new AnimatorSet();
        final AnimatorSet mAnimationSetin = new AnimatorSet();

        mAnimationSetout.play(mvanimout);
        mAnimationSetin.play(mvanimin);

        mAnimationSetout.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                // Starting the fade-in from this listener is what makes the two fades run one
                // after the other.
                mAnimationSetin.start();


                super.onAnimationEnd(animation);
            }
        });

        mAnimationSetout.start();

        // Attached after the fade-out has started, yet well before the fade-in can begin, since
        // that waits for the fade-out to end.
        mAnimationSetin.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                super.onAnimationEnd(animation);

                PageCreator.SwapPages(context, page, true);
                    // Both alphas go back to 1 so neither view stays transparent after the swap.
                    PageCreator.get().NextPageToShow.setAlpha(1);
                    PageCreator.get().CurrentShownPage.setAlpha(1);
            }
        });
    }

    private static void createFadeIntoAnimation(final Context context, final Page page) {
        // Cross-fade: both fades last 1500 ms and start together, so the two pages overlap for the
        // whole transition.
        ObjectAnimator mvanimout = ObjectAnimator.ofFloat(PageCreator.get().CurrentShownPage, "alpha", 1, 0);
        mvanimout.setDuration(1500);
        PageCreator.get().NextPageToShow.setAlpha(0);

        final ObjectAnimator mvanimin = ObjectAnimator.ofFloat(PageCreator.get().NextPageToShow, "alpha", 0, 1);
        mvanimin.setDuration(1500);

        AnimatorSet mAnimationSetout = new AnimatorSet();
        AnimatorSet mAnimationSetin = new AnimatorSet();

        mAnimationSetout.play(mvanimout);
        mAnimationSetin.play(mvanimin);

        mAnimationSetout.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                super.onAnimationEnd(animation);
            }
        });

        mAnimationSetout.start();

        mAnimationSetin.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                super.onAnimationEnd(animation);

                // Swaps when the fade-in ends; with equal durations that is about when the
                // fade-out ends too.
                PageCreator.SwapPages(context, page, true);
                    PageCreator.get().NextPageToShow.setAlpha(1);
                    PageCreator.get().CurrentShownPage.setAlpha(1);
            }
        });

        mAnimationSetin.start();
    }

    private static void createSlideLeftAnimation(final Context context, final Page page) {
        // Horizontal slide: the next page enters from one window width to the right while the
        // current page leaves to the left, e.g. 1920 to 0 and 0 to -1920 over 750 ms.
        ObjectAnimator mvanimin = ObjectAnimator.ofFloat(PageCreator.get().NextPageToShow, "x", Presentation.get().WindowWidth, 0);
        mvanimin.setDuration(750);
        PageCreator.get().NextPageToShow.setX(Presentation.get().WindowWidth);

        ObjectAnimator mvanimout = ObjectAnimator.ofFloat(PageCreator.get().CurrentShownPage, "x", 0, -Presentation.get().WindowWidth);
        mvanimout.setDuration(750);

        AnimatorSet mAnimationSetout = new AnimatorSet();
        AnimatorSet mAnimationSetin = new AnimatorSet();

        mAnimationSetin.play(mvanimin);
        mAnimationSetout.play(mvanimout);

        mAnimationSetin.start();
        mAnimationSetout.start();

        mAnimationSetout.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                super.onAnimationEnd(animation);

                // As in the slide down, only the outgoing set's end triggers the swap and the
                // reset of both views to the origin.
                PageCreator.SwapPages(context, page, true);
                    PageCreator.get().NextPageToShow.setX(0);
                    PageCreator.get().NextPageToShow.setY(0);
                    PageCreator.get().CurrentShownPage.setX(0);
                    PageCreator.get().CurrentShownPage.setY(0);
            }
        });
    }
}
