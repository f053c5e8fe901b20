// Stands in for the Facebook SDK's LoginButton: a click while signed out signs in the stand-in account and calls the
// registered callback's onSuccess; a click while signed in signs out.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StubAccount;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
    }

    /**
     * Ignored in this stub; the SDK asks for these permissions at sign-in.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    /**
     * The manager is ignored in this stub; in the SDK, results arrive through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (AccessToken.getCurrentAccessToken() != null) {
            AccessToken.setCurrentAccessToken(null);
        } else {
            AccessToken token = new AccessToken(StubAccount.get("id"));
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) {
                callback.onSuccess(new LoginResult(token));
            }
        }
        return true;
    }
}
