/*
 * Lets a caller watch a fragment's enter and exit animations. When a transaction supplies an
 * animator resource and a listener is set, onCreateAnimator inflates the animator and forwards its
 * start, end, cancel and repeat events to the listener.
 */
package com.cyrelor.base;

import android.animation.Animator;
import android.animation.AnimatorInflater;

import androidx.fragment.app.Fragment;

/**
 * A fragment that tells a listener how its enter and exit animations (animator resources set on
 * the fragment transaction) go.
 */
public class TransitionFragment extends Fragment {

    public interface TransitionListener {
        void onCancel();

        void onStart();

        void onRepeat();

        void onEnd();
    }

    private TransitionListener transitionListener;

    /**
     * Set this before the transaction runs: the check is made when the animator is created, so a
     * later listener hears nothing from an animation already built.
     */
    public void setTransitionListener(TransitionListener transitionListener) {
        this.transitionListener = transitionListener;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // A zero resource means the transaction set no animation for this direction; both cases
        // fall back to the framework's default.
        if (nextAnim == 0 || transitionListener == null) {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                transitionListener.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                transitionListener.onEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                transitionListener.onCancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                transitionListener.onRepeat();
            }
        });
        return animator;
    }
}
