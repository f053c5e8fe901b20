// Stands in for the obfuscated Picasso RequestCreator `com.a.a.y`: hands on to com.squareup.picasso.RequestCreator.
// Field a = fit() (applied at into), c() centerCrop, a(int) placeholder, b(int) error, a(int,int) resize,
// a() noPlaceholder, b() centerInside, a(ImageView, Callback) into.
package com.a.a;

import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

public final class y {

    public boolean a;
    private final RequestCreator request;

    y(RequestCreator request) {
        this.request = request;
    }

    public y c() {
        request.centerCrop();
        return this;
    }

    public y a(int placeholderId) {
        request.placeholder(placeholderId);
        return this;
    }

    public y b(int errorId) {
        request.error(errorId);
        return this;
    }

    public y a(int width, int height) {
        request.resize(width, height);
        return this;
    }

    public y a() {
        request.noPlaceholder();
        return this;
    }

    public y b() {
        request.centerInside();
        return this;
    }

    public void a(ImageView target, Callback callback) {
        if (a) {
            request.fit();
        }
        request.into(target, callback);
    }
}
