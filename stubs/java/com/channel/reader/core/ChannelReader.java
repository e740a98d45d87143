/* Stand-in for the APK channel reader (com.channel.reader.core, a renamed Walle): no APK is signed with a channel here, so there is none. */
package com.channel.reader.core;

import android.content.Context;

public class ChannelReader {

    public static ChannelInfo get(Context context) {
        return null;
    }
}
