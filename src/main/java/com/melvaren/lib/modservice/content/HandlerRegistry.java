/*
 * Keeps the UriHandlers and picks the one that serves a URI by asking each in turn.
 */
package com.melvaren.lib.modservice.content;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 用于注册UriHandler
 */
public class HandlerRegistry {

    /**
     * Created on the first addHandler call and null until then, so findHandler returns null before
     * any registration.
     */
    private List<UriHandler> handlers;

    public HandlerRegistry() {
    }

    public UriHandler findHandler(Uri uri) {
        if (handlers == null) {
            return null;
        }
        int size = handlers.size();
        UriHandler handler;
        // Checks handlers in registration order, and the first whose match is not NO_MATCH wins.
        // An earlier handler therefore takes any URI that two handlers both match.
        for (int i = 0; i < size; i++) {
            handler = handlers.get(i);
            if (handler.match(uri) != UriMatcher.NO_MATCH) {
                return handler;
            }
        }
        return null;
    }

    public void addHandler(UriHandler handler) {
        if (handlers == null) {
            handlers = new ArrayList<>();
        }
        handlers.add(handler);
    }
}
