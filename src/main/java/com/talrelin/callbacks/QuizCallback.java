package com.talrelin.callbacks;

import com.talrelin.billing.util.Purchase;
import com.talrelin.billing.util.InventoryItem;
import com.talrelin.classes.Globals;

import java.util.List;

/**
 * Receives lifecycle, progress, error and loaded-data events from a quiz loading task.
 */
// PurchaseManager reports: onStarted = billing ready, onProgress = inventory query failed (code), onMessage = purchase failed,
// onError = purchase verified, onCompleted = purchase not verified, onCancelled = purchase invalid, onCategoriesLoaded = owned ad purchases.
public interface QuizCallback {

    void onStarted();

    void onProgress(int paramInt);

    void onMessage(String paramString);

    void onError(String paramString, Globals.RedeemResult paramRedeemResult);

    void onItemsLoaded(List<InventoryItem> paramList);

    void onCompleted();

    void onCategoriesLoaded(List<Purchase> paramList);

    void onCancelled();
}
