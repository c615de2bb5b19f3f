/*
 * Receives the text produced by a request. onResult declares crypto and JSON checked exceptions,
 * so an implementation may throw them straight back to its caller.
 */
package com.fentalix.http;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

interface ResponseCallback {
    /**
     * 结果回调
     */
    void onResult(CharSequence content) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException;
}
