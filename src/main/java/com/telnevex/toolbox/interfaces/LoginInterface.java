/*
 * Callback that code calls once a login has finished.
 */
package com.telnevex.toolbox.interfaces;

public interface LoginInterface {
    public void onLogInComplete();
}
