// Stand-in for the Facebook SDK's FacebookCallback (com.facebook): how a share ended.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();
}
