package com.ixdevex.notificationhistorylog.custom;

/**
 * Glide module for the app.
 * Has no members of its own; everything it does is inherited.
 */
@com.bumptech.glide.annotation.GlideModule
public final class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
