/*
 * Defines a policy that grants a permission to code loaded by SandboxClassLoader only when that
 * loader's permission set implies it, and grants every permission to code from any other loader;
 * initialize has an empty body.
 */
package net.dorneto.inceptus.scripting;

import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

public class Sandbox {
    private static class SandboxPolicy extends Policy {
        @Override
        public boolean implies(ProtectionDomain domain, Permission permission) {
            if (domain.getClassLoader() instanceof SandboxClassLoader) {
                return ((SandboxClassLoader)domain.getClassLoader()).
                        getPermissions(domain.getCodeSource()).
                        implies(permission);
            }
            return true;
        }
    }

    public static void initialize() {
    }
}
