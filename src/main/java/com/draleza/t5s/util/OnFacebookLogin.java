package com.draleza.t5s.util;

import com.sromku.simple.fb.listeners.OnLoginListener;

/**
 * The app's sign-in listener; callers override onLogin() and onFail(String).
 */
public abstract class OnFacebookLogin implements OnLoginListener {
}
