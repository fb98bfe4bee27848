// Stand-in for Simple Facebook's OnProfileListener: the outcome of SimpleFacebook.getProfile.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public interface OnProfileListener {
    void onComplete(Profile profile);

    void onFail(String reason);
}
