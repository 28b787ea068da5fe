package com.company.ahxinterface;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.company.ahxhost.Engine;
import com.company.ahxhost.HostActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the host stand-in as a new game process would, and waits for what the engine gets. */
final class TestHost {
    /** The config that the start hands to the engine: every FEATURE_ bit set. */
    static JSONObject config() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/config.json")), StandardCharsets.UTF_8));
    }

    /**
     * AHXInterface keeps its helpers for the life of the process; they are dropped first so that
     * each test starts like a new process, whose helpers hold this test's Activity.
     */
    static void newProcess() throws Exception {
        for (String name : new String[] {"networkObject", "storeObject", "fileObject", "guiObject", "gsObject"}) {
            Field field = AHXInterface.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static ActivityController<HostActivity> start(JSONObject config) throws Exception {
        newProcess();
        Engine.setConfig(config.toString());
        return Robolectric.buildActivity(HostActivity.class).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work until the engine has received count callbacks of this name. */
    static List<Engine.Call> await(String name, int count) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            List<Engine.Call> calls = Engine.calls(name);
            if (calls.size() >= count) return calls;
            Thread.sleep(10);
        }
        fail("engine got no " + name + " #" + count + ": " + Engine.calls());
        return null;
    }
}
