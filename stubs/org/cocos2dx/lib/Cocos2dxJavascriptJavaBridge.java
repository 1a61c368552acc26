package org.cocos2dx.lib;

/**
 * Stand-in for the cocos2d-x JS bridge. There is no JS engine here: it prints the script it is
 * given.
 */
public class Cocos2dxJavascriptJavaBridge {

    public static int evalString(String value) {
        System.out.println("evalString: " + value);
        return 1;
    }
}
