// Stand-in for Simple Facebook's OnLoginListener: the outcome of SimpleFacebook.login.
package com.sromku.simple.fb.listeners;

public interface OnLoginListener {
    void onLogin();

    void onFail(String reason);
}
