/*
 * Stand-in for the Aliyun video player SDK: the address of the media to play.
 */
package com.aliyun.player.source;

public class UrlSource {

    private String mUri;

    public void setUri(String uri) {
        mUri = uri;
    }

    public String getUri() {
        return mUri;
    }
}
