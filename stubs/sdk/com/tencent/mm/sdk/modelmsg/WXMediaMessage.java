// Stand-in for the WeChat SDK's WXMediaMessage: the shared message (title, text, thumbnail, content).
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    /** The content of a message, e.g. a web page. */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
