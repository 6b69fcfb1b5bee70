package com.ixdevex.notificationhistorylog.custom;

/**
 * Glide module for the app.
 */
@com.bumptech.glide.annotation.GlideModule
public final class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
