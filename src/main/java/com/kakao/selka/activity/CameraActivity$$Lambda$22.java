/*
 * Consumer that passes the force flag fixed at creation, together with each received Boolean, to
 * the activity's _lambda$syncStickers$19.
 */
package com.kakao.selka.activity;

import io.reactivex.functions.Consumer;

final class CameraActivity$$Lambda$22 implements Consumer {

    private final CameraActivity activity;
    private final boolean force;

    private CameraActivity$$Lambda$22(CameraActivity activity, boolean force) {
        this.activity = activity;
        this.force = force;
    }

    public static Consumer lambdaFactory$(CameraActivity activity, boolean force) {
        return new CameraActivity$$Lambda$22(activity, force);
    }

    @Override
    public void accept(Object object) throws Exception {
        // The cast means a value that is not a Boolean throws ClassCastException.
        activity._lambda$syncStickers$19(force, (Boolean) object);
    }

}
