/*
 * Holds this package's custom permission name as a string constant.
 */
package net.renretix.fdtodolist;

public final class Manifest {

    public static final class permission {
        public static final String fdtodolist = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.net.renretix.fdtodolist";
    }
}
