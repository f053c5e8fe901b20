package com.talrelin.callbacks;

import com.talrelin.billing.util.Purchase;
import com.talrelin.billing.util.InventoryItem;
import com.talrelin.classes.Globals;

import java.util.List;

/**
 * Receives lifecycle, progress, error and loaded-data events from a quiz loading task.
 */
public interface QuizCallback {

    void onStarted();

    void onProgress(int paramInt);

    void onMessage(String paramString);

    void onError(String paramString, Globals.ErrorInfo paramErrorInfo);

    void onItemsLoaded(List<InventoryItem> paramList);

    void onCompleted();

    void onCategoriesLoaded(List<Purchase> paramList);

    void onCancelled();
}
