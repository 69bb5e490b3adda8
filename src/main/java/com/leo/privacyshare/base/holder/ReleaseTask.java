/*
 * Observable source that stops, resets and releases the video holder's player and clears the
 * field, then emits one null item and completes.
 */
package com.leo.privacyshare.base.holder;

import rx.Observable;
import rx.Subscriber;

final class ReleaseTask implements Observable.OnSubscribe {
    final VideoHolder holder;

    ReleaseTask(final VideoHolder vh) {
        holder = vh;
    }

    @Override
    public final void call(final Object o) {
        Subscriber<? super Object> subscriber = (Subscriber<? super Object>) o;
        try {
            if (holder.mediaPlayer == null) {
                // With no player it returns without emitting, so FadeSubscriber never runs.
                return;
            }
            holder.mediaPlayer.stop();
            holder.mediaPlayer.reset();
            holder.mediaPlayer.release();
            holder.mediaPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        subscriber.onNext(null);
        subscriber.onCompleted();
    }
}
