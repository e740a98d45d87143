/* Stand-in for the NetEase IM UI kit (com.netease.nim.uikit.session): how a chat screen looks and its title-bar buttons. */
package com.netease.nim.uikit.session;

import android.content.Context;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;

public class SessionCustomization implements Serializable {

    public int backgroundColor;
    public ArrayList<Object> actions;
    public boolean withSticker;
    public ArrayList<OptionsButton> buttons;

    public abstract static class OptionsButton implements Serializable {

        public int iconId;

        public abstract void onClick(Context context, View view, String sessionId);
    }
}
