package com.ixdevex.notificationhistorylog.custom;

import V0.a_2;

/**
 * Has no members of its own; everything it does is inherited.
 */
public final class GlideModule extends a_2 {
}
