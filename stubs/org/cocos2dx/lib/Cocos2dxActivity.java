// Stand-in for the Cocos2d-x engine's activity: no renderer, only the GL thread that the Lua
// scripts run on, played by a plain handler thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

public class Cocos2dxActivity extends Activity {
    private HandlerThread _glThread;
    private Handler _glHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _glThread = new HandlerThread("GLThread");
        _glThread.start();
        _glHandler = new Handler(_glThread.getLooper());
    }

    public void runOnGLThread(Runnable runnable) {
        // A handler thread here; Cocos2d-x queues on its GL view's render thread.
        _glHandler.post(runnable);
    }

    @Override
    protected void onDestroy() {
        _glThread.quitSafely();
        super.onDestroy();
    }
}
