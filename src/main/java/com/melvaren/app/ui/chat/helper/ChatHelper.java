package com.melvaren.app.ui.chat.helper;

import com.melvaren.app.ui.chat.session.ChatUiHelper;

/**
 * Sets up the chat screens of the IM kit once the kit is initialised (SplashActivity.initNim).
 */
public class ChatHelper {

    public static void setup() {
        ChatUiHelper.init();
    }
}
