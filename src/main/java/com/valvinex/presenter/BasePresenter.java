/*
 * Common start hook for presenters; ValvinexSdk calls it once, right after creating the billing
 * presenter.
 */
package com.valvinex.presenter;

public interface BasePresenter {
    void start();
}
