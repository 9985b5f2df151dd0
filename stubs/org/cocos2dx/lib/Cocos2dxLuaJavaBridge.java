// Stand-in for the Cocos2d-x Lua bridge: it plays the Lua VM. A Lua function is a Java callback
// registered under an id, as a Lua script hands a function id to Java.
package org.cocos2dx.lib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Cocos2dxLuaJavaBridge {
    public interface LuaFunction {
        void call(String value);
    }

    private static final Map<Integer, LuaFunction> FUNCTIONS = new ConcurrentHashMap<Integer, LuaFunction>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** What a Lua script does when it hands a function to Java: the function gets an id. */
    public static int registerLuaFunction(LuaFunction function) {
        int funcId = NEXT_ID.getAndIncrement();
        FUNCTIONS.put(funcId, function);
        return funcId;
    }

    /** Calls the Lua function; returns 0 when no function is registered under the id. */
    public static int callLuaFunctionWithString(int funcId, String value) {
        LuaFunction function = FUNCTIONS.get(funcId);
        if (function == null) {
            return 0;
        }
        function.call(value);
        // Returns a fixed 1, whereas the real bridge returns the Lua function's result.
        return 1;
    }

    public static int releaseLuaFunction(int funcId) {
        return FUNCTIONS.remove(funcId) == null ? 0 : 1;
    }
}
