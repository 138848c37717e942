/*
 * Loads classes from a list of URLs under a parent loader and reports one fixed, read-only
 * permission set for every code source it loads.
 */
package net.dorneto.inceptus.scripting;

import assets.Logging;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.List;

final class SandboxClassLoader extends URLClassLoader {
    private final PermissionCollection permissions;

    public SandboxClassLoader(List<Permission> permissions, List<URL> classpath,
            ClassLoader parent) {
        super(classpath.toArray(new URL[]{}), parent);
        this.permissions = new Permissions();
        Logging.log("Sandbox", "Sandbox permissions:");
        for (Permission permission : permissions) {
            Logging.log("Sandbox", "  %s", permission);
            this.permissions.add(permission);
        }
        // Sealed after the copy so the set handed out by getPermissions cannot gain permissions
        // later; adding to it then throws SecurityException.
        this.permissions.setReadOnly();
    }

    @Override
    protected PermissionCollection getPermissions(CodeSource codeSource) {
        return permissions;
    }
}
