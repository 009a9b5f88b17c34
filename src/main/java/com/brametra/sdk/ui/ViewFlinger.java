/*
 * Animates a group of views by one shared scroll, moving each by the same offsets every frame with
 * offsetLeftAndRight and offsetTopAndBottom rather than through layout. startScroll creates a
 * ScrollerCompat and posts scrollRunnable on the first view. Each run reads the scroller's
 * position, moves every view and reposts, until the scroller finishes or stop() aborts it. The
 * listener hears onScrollStart, then onScroll for each frame that moved, then onStop or onFinish.
 * Views must be set before startScroll.
 */
package com.brametra.sdk.ui;

import android.support.v4.widget.ScrollerCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class ViewFlinger {
    public interface ScrollListener {
        void onScrollStart(View[] views);

        void onScroll(View[] views, int dx, int dy);

        void onStop(View[] views);

        void onFinish(View[] views);
    }

    private View[] views;
    private Interpolator interpolator = new DecelerateInterpolator(2F);
    private ScrollerCompat scroller;
    private ScrollListener listener;

    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            final ScrollerCompat current = scroller;
            boolean running = current.computeScrollOffset();
            if (running) {
                View v = views[0];
                // The first view is the reference: its current left and top are compared with the
                // scroller's position. For example, left 20 and currX 50 give dx 30, and every
                // view shifts 30 pixels right.
                final int dx = scroller.getCurrX() - v.getLeft();
                final int dy = scroller.getCurrY() - v.getTop();
                for (View view : views) {
                    boolean needrequestlayout = false;
                    if (dx != 0) {
                        if (dx > 0) {
                            // Moving right, a view whose right edge was at or left of the parent's
                            // left edge and now passes it becomes visible, so it is laid out
                            // again. For example, right -10 with dx 30 ends at 20.
                            if (view.getRight() <= 0 && view.getRight() + dx > 0) {
                                needrequestlayout = true;
                            }
                        } else {
                            ViewGroup parent = (ViewGroup) view.getParent();
                            int parentWidth = parent.getRight() - parent.getLeft();
                            // Moving left, the same test against the parent's width catches a view
                            // entering from beyond the right edge.
                            if (view.getLeft() - parentWidth >= 0 && view.getLeft() + dx - parentWidth < 0) {
                                needrequestlayout = true;
                            }
                        }
                        view.offsetLeftAndRight(dx);
                    }
                    if (dy != 0) {
                        if (dy > 0) {
                            if (view.getBottom() <= 0 && view.getBottom() + dy > 0) {
                                needrequestlayout = true;
                            }
                        } else {
                            ViewGroup parent = (ViewGroup) view.getParent();
                            int parentHeight = parent.getBottom() - parent.getTop();
                            if (view.getTop() - parentHeight >= 0 && view.getTop() + dy - parentHeight < 0) {
                                needrequestlayout = true;
                            }
                        }
                        view.offsetTopAndBottom(dy);
                    }
                    if (needrequestlayout) {
                        view.requestLayout();
                    }
                }
                if (listener != null && (dx != 0 || dy != 0)) {
                    listener.onScroll(views, dx, dy);
                }
                // Reposts until the scroller reports done or is stopped or replaced.
                if (scroller == current) {
                    v.post(scrollRunnable);
                }
            } else {
                scroller = null;
                if (listener != null) {
                    listener.onFinish(views);
                }
            }
        }
    };

    public ViewFlinger() {
    }

    public ViewFlinger(View[] views) {
        setViews(views);
    }

    public void startScroll(int dx, int dy, int duration) {
        // Aborting any running scroll first means a restart reports onStop before the new
        // onScrollStart.
        stop();
        View v = views[0];
        scroller = ScrollerCompat.create(v.getContext(), interpolator);
        scroller.startScroll(v.getLeft(), v.getTop(), dx, dy, duration);
        v.post(scrollRunnable);
        if (listener != null) {
            listener.onScrollStart(views);
        }
    }

    public void stop() {
        // Only a running scroll is aborted and reported, so stop() on an idle flinger does
        // nothing.
        if (scroller != null) {
            scroller.abortAnimation();
            scroller = null;
            views[0].removeCallbacks(scrollRunnable);
            if (listener != null) {
                listener.onStop(views);
            }
        }
    }

    public void setViews(View[] views) {
        if (views == null || views.length == 0) {
            throw new IllegalArgumentException("views can not be null or empty.");
        }

        for (int i = 0; i < views.length; i++) {
            View v = views[i];
            if (v == null) {
                throw new IllegalArgumentException("array item in views can not be null.");
            }
            // The run loop casts each parent to ViewGroup to read its size, so any other kind of
            // parent is refused here.
            if (v.getParent() instanceof ViewGroup == false) {
                throw new IllegalStateException("the " + i + " view's parent is not ViewGroup.");
            }
        }
        this.views = views;
    }

    public void setOnScrollListener(ScrollListener listener) {
        this.listener = listener;
    }
}
