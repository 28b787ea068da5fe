package com.company.ahxhost;

import android.util.Log;

import com.company.ahxinterface.AHXInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native engine: a Robolectric shadow of AHXInterface's native methods.
 * getAppConfig answers the config text the host gave; each callback is recorded as one entry (its
 * name and arguments, in order) and logged. Every getAppConfig, which each host start makes,
 * begins a new record, so one test's entries do not carry into the next.
 */
@Implements(AHXInterface.class)
public class Engine {
    private static final String TAG = "Engine";
    private static final List<Call> calls = new CopyOnWriteArrayList<Call>();
    private static String config = "";

    /** One callback the engine received. */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        public Object arg(int index) {
            return args.get(index);
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    public static void setConfig(String text) {
        config = text;
    }

    public static List<Call> calls() {
        return new ArrayList<Call>(calls);
    }

    /** The entries with this name, in the order received. */
    public static List<Call> calls(String name) {
        List<Call> found = new ArrayList<Call>();
        for (Call c : calls) if (c.name.equals(name)) found.add(c);
        return found;
    }

    private static void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        Log.i(TAG, call.toString());
    }

    @Implementation
    protected static String getAppConfig() {
        calls.clear();
        return config;
    }

    @Implementation
    protected static void onNetworkStateChange(int state, long callback_address) {
        record("onNetworkStateChange", state, callback_address);
    }

    @Implementation
    protected static void onNetworkRequestResponse(String requestId, int code, String headers, String data, String responseInfo, long callback_address) {
        record("onNetworkRequestResponse", requestId, code, headers, data, responseInfo, callback_address);
    }

    @Implementation
    protected static void onNetworkRequestProgress(String requestId, int code, int total, long callback_address) {
        record("onNetworkRequestProgress", requestId, code, total, callback_address);
    }

    @Implementation
    protected static void onUnzipFileProgress(String zipMessage, int code, int total, long callback_address) {
        record("onUnzipFileProgress", zipMessage, code, total, callback_address);
    }

    @Implementation
    protected static void onUnzipFileResponse(String zipMessage, int code, String responseInfo, long callback_address) {
        record("onUnzipFileResponse", zipMessage, code, responseInfo, callback_address);
    }

    @Implementation
    protected static void onDialogButtonClick(String dialogId, int code, String input_string, long callback_address) {
        record("onDialogButtonClick", dialogId, code, input_string, callback_address);
    }

    @Implementation
    protected static void onStoreResponse(String productId, int code, String data, long callback_address) {
        record("onStoreResponse", productId, code, data, callback_address);
    }

    @Implementation
    protected static void onGameServiceResponse(String requestId, int code, String data, long callback_address) {
        record("onGameServiceResponse", requestId, code, data, callback_address);
    }
}
