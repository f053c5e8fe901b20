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

    void onProgress(int code);

    void onMessage(String message);

    void onError(String sku, Globals.RedeemResult result);

    void onItemsLoaded(List<InventoryItem> items);

    void onCompleted();

    void onCategoriesLoaded(List<Purchase> purchases);

    void onCancelled();
}
