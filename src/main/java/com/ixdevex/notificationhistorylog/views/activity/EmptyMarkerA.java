/*
 * Empty final class with no members.
 */
package com.ixdevex.notificationhistorylog.views.activity;

public final class EmptyMarkerA {
}
