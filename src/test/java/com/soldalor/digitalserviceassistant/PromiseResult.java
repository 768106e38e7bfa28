package com.soldalor.digitalserviceassistant;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The JavaScript side of a module call: records how its promise was settled. */
class PromiseResult implements Promise {
    /**
     * Count 1: the first settle releases waiters. Later settles overwrite the fields, but the
     * latch stays at zero.
     */
    private final CountDownLatch settled = new CountDownLatch(1);
    /**
     * Written by the modules' background threads and read by the test thread.
     */
    volatile Object value;
    volatile String errorCode;

    @Override
    public void resolve(Object value) {
        this.value = value;
        settled.countDown();
    }

    @Override
    public void reject(String code, Throwable throwable) {
        // Keeps only the throwable's text. A null throwable gives "null".
        reject(code, String.valueOf(throwable));
    }

    @Override
    public void reject(String code, String message) {
        this.errorCode = code;
        this.value = message;
        settled.countDown();
    }

    boolean isSettled() {
        return settled.getCount() == 0;
    }

    /** Waits for a task of a background thread to settle the promise. */
    PromiseResult await() throws InterruptedException {
        // The timeout result is ignored: after 10 s this returns unsettled, with null fields.
        settled.await(10, TimeUnit.SECONDS);
        return this;
    }

    @Override
    public String toString() {
        return errorCode == null ? "resolved " + value : "rejected " + errorCode + ": " + value;
    }
}
