package org.cocos2dx.javascript.example;

import java.security.Permission;

/**
 * Lets a run go on past a System.exit, as the device would outlive the game's process: while a call
 * runs, an exit throws instead of ending this JVM (Java 17's SecurityManager, which warns once on
 * stderr that it is deprecated).
 */
public final class ExitTrap {
    private static final class Exited extends SecurityException {
    }

    private ExitTrap() {
    }

    /** Runs the call and tells whether it called System.exit. */
    public static boolean exits(Runnable call) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exited();
            }
        });
        try {
            call.run();
            return false;
        } catch (Exited e) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
