/*
 * Receives broadcasts and, only when the action is MY_PACKAGE_REPLACED (sent after this app is
 * updated in place), passes the context to ApkUpdates.onPackageReplaced; other actions are
 * ignored.
 */
package fr.pelroza.le_pigeonnier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import unnamed.ApkUpdates;

/**
 * fr.pelroza.le_pigeonnier.MiseAJourFaite — réagit à la mise à jour de l'appli (MY_PACKAGE_REPLACED).
 */
public final class MiseAJourFaite extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            ApkUpdates.onPackageReplaced(context);
        }
    }
}
