package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cocos2d-x engine's JavaScript bridge. There is no script engine here: each
 * script handed to evalString is kept in order and printed.
 */
public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> evaluated = new ArrayList<String>();

    public static void evalString(String script) {
        evaluated.add(script);
        System.out.println("JS: " + script);
    }
}
