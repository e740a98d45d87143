package com.melvaren.lib.httprequest;

import android.support.v4.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

/**
 * Starts the stand-in server (stubs/server) on a free port and points ServerConfig at it through
 * its one setting, the melvaren.server property; stops it after the test. Then it also drops the
 * app-wide LocalBroadcastManager and default EventBus: the screens a test leaves open stay
 * registered on them and would answer the next test's broadcasts and events (a left LoginActivity
 * wrote its store type into the next test's new store; a left inventory tab queried the stores of
 * later tests). As those screens stay alive, a later sync restarts more of their loaders at once than
 * the support library's loader pool takes (128 threads): a full pool runs the load on the caller.
 */
public class StubServerRule extends ExternalResource {

    private final String version;
    private StubServer server;

    public StubServerRule() {
        this(null);
    }

    /** version: what upgrade/version answers, CODE:NAME:URL, or null for none. */
    public StubServerRule(String version) {
        this.version = version;
    }

    public StubServer getServer() {
        return server;
    }

    @Override
    protected void before() throws Throwable {
        server = new StubServer(null, version).start(0);
        System.setProperty(ServerConfig.LOCAL_SERVER_PROPERTY, "127.0.0.1:" + server.getPort());
        ServerConfig.init("device", "1.0", "test", "app");
        ServerConfig.setEnvironment(ServerConfig.ENV_ONLINE);
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty(ServerConfig.LOCAL_SERVER_PROPERTY);
        forgetScreens();
    }

    /** Drops the app-wide LocalBroadcastManager and default EventBus, for tests that start their own server. */
    public static void forgetScreens() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            Field loaders = Class.forName("android.support.v4.content.ModernAsyncTask").getDeclaredField("THREAD_POOL_EXECUTOR");
            loaders.setAccessible(true);
            ((ThreadPoolExecutor) loaders.get(null)).setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
