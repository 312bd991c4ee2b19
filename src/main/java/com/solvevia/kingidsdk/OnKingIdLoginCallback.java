/*
 * Receives the outcome of one sign-in attempt: a token on success, a coded exception on failure,
 * or a cancel from the user.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.AccessToken;

public interface OnKingIdLoginCallback {
    void onSuccess(AccessToken accessToken);

    void onFailed(KingIdException exception);

    void onCancel();
}
