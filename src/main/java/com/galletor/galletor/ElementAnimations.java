/*
 * Starts the entry animation of each placed element on the page currently shown, chosen by the
 * Element's TransitionEffect and shaped by the AnimationProperties that Element.ProcessElement
 * parsed. PlayAllElementAnimations walks PageCreator's CurrentPlacedElements, finds each view in
 * CurrentShownPage by CurrentPlacedId, and hands it to CreateElementAnimation, which dispatches to
 * a move, fade-out or fade-in builder. Durations are read in seconds and converted to
 * milliseconds, defaulting to one second.
 */
package com.galletor.galletor;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ElementAnimations
{
    public static void CreateElementAnimation(Context context, Element tdmElem, View element)
    {
        // Matching is exact and case-sensitive, so "move" or any other text falls to the default
        // and leaves the view as it is.
        switch (tdmElem.TransitionEffect)
        {
            case "Move":
                createMoveAnimation(context, tdmElem, element);
                break;
            case "FadeOut":
                createFadeOutAnimation(context, tdmElem, element);
                break;
            case "FadeIn":
                createFadeInAnimation(context, tdmElem, element);
                break;
            default:
                createNoAnimation(context, tdmElem, element);
                break;
        }
    }

    public static void PlayAllElementAnimations(Context context)
    {
        for (int i = 0; i < PageCreator.get().CurrentPlacedElements.size(); i++)
        {
            Element elem = PageCreator.get().CurrentPlacedElements.get(i);
            // This is the same filter ProcessElement uses before parsing Animation tags, so each
            // element passed on has had its AnimationProperties read; elements whose view is not
            // found are skipped.
            if (!elem.TransitionEffect.isEmpty() && !elem.TransitionEffect.toLowerCase().equals("geen effect") && !elem.TransitionEffect.toLowerCase().equals("moveleftcontinuous"))
            {
                View placedElement = PageCreator.get().CurrentShownPage.findViewById(elem.CurrentPlacedId);
                if (placedElement != null)
                    CreateElementAnimation(context, elem, placedElement);
            }
        }
    }

    private static void createMoveAnimation(Context context, Element tdmElem, View element)
    {
        int animationDeltaX = 0;
        int animationDeltaY = 0;
        double animationDuration = 1.0;

        for (int i = 0; i < tdmElem.AnimationProperties.size(); i++)
        {
            // When several Left or Top properties exist, the last one read sets the duration.
            if (tdmElem.AnimationProperties.get(i).TargetProperty.equals("Left"))
            {
                // Subtract the TO value from the FROM value to get negative or positive values (left or right)
                animationDeltaX = -(tdmElem.AnimationProperties.get(i).From - tdmElem.AnimationProperties.get(i).To);
                animationDuration = tdmElem.AnimationProperties.get(i).Duration;
            }
            if (tdmElem.AnimationProperties.get(i).TargetProperty.equals("Top"))
            {
                // Subtract the TO value from the FROM value to get negative or positive values (up or down)
                animationDeltaY = -(tdmElem.AnimationProperties.get(i).From - tdmElem.AnimationProperties.get(i).To);
                animationDuration = tdmElem.AnimationProperties.get(i).Duration;
            }
        }

        // Offsets are in pixels relative to the current position: From 100 and To 400 on Left give
        // 300, a move right by 300. A Duration of 2.5 seconds becomes 2500 ms.
        Animation anim = new TranslateAnimation(0, animationDeltaX, 0, animationDeltaY);
        anim.setDuration(Double.valueOf(animationDuration * 1000).intValue()); // Double value in seconds
        // Fill-after keeps the view drawn at its end offset; a TranslateAnimation moves only the
        // drawing, not the view's layout position or touch area.
        anim.setFillAfter(true);
        anim.setFillEnabled(true);

        element.startAnimation(anim);
    }

    private static void createFadeOutAnimation(Context context, Element tdmElem, View element)
    {
        double animationDuration = 1.0;

        for (int i = 0; i < tdmElem.AnimationProperties.size(); i++)
        {
            if (tdmElem.AnimationProperties.get(i).TargetProperty.equals("Opacity"))
                animationDuration = tdmElem.AnimationProperties.get(i).Duration;
        }

        // Starts from the view's current alpha, so a partly transparent view fades from where it
        // is; afterwards the view has alpha 0 but keeps its visibility state.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(element, "alpha", element.getAlpha(), 0.0f);
        fadeOut.setDuration(Double.valueOf(animationDuration * 1000).intValue());
        AnimatorSet set = new AnimatorSet();
        set.play(fadeOut);
        set.start();
    }

    private static void createFadeInAnimation(Context context, Element tdmElem, View element)
    {
        double animationDuration = 1.0;
        for (int i = 0; i < tdmElem.AnimationProperties.size(); i++)
        {
            if (tdmElem.AnimationProperties.get(i).TargetProperty.equals("Opacity"))
                animationDuration = tdmElem.AnimationProperties.get(i).Duration;
        }

        // Always starts from alpha 0, whatever the view's current alpha.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(element, "alpha", 0.0f, 1.0f);
        fadeIn.setDuration(Double.valueOf(animationDuration * 1000).intValue());
        AnimatorSet set = new AnimatorSet();
        set.play(fadeIn);
        set.start();
        // Forcing VISIBLE lets a view that was INVISIBLE or GONE show during the fade.
        element.setVisibility(View.VISIBLE);
    }

    /**
     * Effects without a builder, including an empty one, leave the view untouched.
     */
    private static void createNoAnimation(Context context, Element tdmElem, View element)
    {
    }
}
