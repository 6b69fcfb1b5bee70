package com.ixdevex.notificationhistorylog.custom;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Has no members of its own; everything it does is inherited.
 */
public final class GlideModule extends AppGlideModule {
}
