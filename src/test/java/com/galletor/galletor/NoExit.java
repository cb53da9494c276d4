package com.galletor.galletor;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part where the player ends its process with System.exit: the JVM stays alive, the
 * status asked for is recorded and the call throws a SecurityException instead.
 */
class NoExit extends SecurityManager {
    final List<Integer> statuses = new CopyOnWriteArrayList<>();

    static NoExit install() {
        NoExit trap = new NoExit();
        System.setSecurityManager(trap);
        return trap;
    }

    static void uninstall() {
        System.setSecurityManager(null);
    }

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    @Override
    public void checkExit(int status) {
        statuses.add(status);
        throw new SecurityException("System.exit(" + status + ")");
    }
}
