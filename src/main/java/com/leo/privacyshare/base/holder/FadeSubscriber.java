/*
 * Main-thread subscriber that, after a player release has run, marks the video holder unselected
 * and puts the still picture back in front of the hidden texture view.
 */
package com.leo.privacyshare.base.holder;

import rx.Subscriber;

final class FadeSubscriber extends Subscriber<Object> {
    final VideoHolder holder;

    FadeSubscriber(final VideoHolder vh) {
        super();
        this.holder = vh;
    }

    @Override
    public final void onCompleted() {
        unsubscribe();
    }

    @Override
    public final void onError(final Throwable e) {
    }

    @Override
    public final void onNext(Object aVoid) {

        holder.selected = false;
        holder.textureView.setAlpha(0);
        holder.picture.setAlpha(1);
    }
}
