/*
 * reset writes each listed static field directly and bypasses access checks. Tests call it first
 * in setUp, and again wherever a test needs a second fresh start within one run.
 */
package com.lenovo.lsf.push;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new Application, but static state stays: drops the per-process
 * instances the tests' code keeps, so each test starts as a new process would.
 */
public final class Singletons {

    public static void reset() throws Exception {
        set("com.lenovo.lsf.push.stat.FeedBackDataImpl", "instance", null);
        set("com.lenovo.lsf.push.stat.PushDataReportImpl", "instance", null);
        set("com.lenovo.lsf.push.message.MessageManager", "instance", null);
        set("com.lenovo.lsf.push.config.PushConfig", "instance", null);
        set("com.lenovo.lsf.util.DeviceInfo", "instance", null);
        set("com.lenovo.lsf.push.stat.vo.EngineDescription", "header", null);
        set("com.lenovo.lsf.push.reg.PushReg", "filterState", -1);
        set("com.lenovo.lsf.push.reg.UdpUtil", "udpFlag", -1);
    }

    /**
     * Each name must be a field declared by that exact class; after a rename, reset throws and
     * every test's setUp fails instead of keeping old state.
     */
    private static void set(String className, String name, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
