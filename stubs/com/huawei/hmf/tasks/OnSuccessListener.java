// Stand-in for Huawei's com.huawei.hmf.tasks.OnSuccessListener (HMS is not available here).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
