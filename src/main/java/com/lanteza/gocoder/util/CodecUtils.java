package com.lanteza.gocoder.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;

/**
 * Looks up the device's media codecs.
 */
public class CodecUtils {

    /**
     * Returns the encoders that take the given MIME type, in the order the device lists them.
     */
    public static MediaCodecInfo[] findEncoders(String mimeType) {
        ArrayList<MediaCodecInfo> encoders = new ArrayList<MediaCodecInfo>();

        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (codecInfo.isEncoder()) {
                for (String type : codecInfo.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        encoders.add(codecInfo);
                        break;
                    }
                }
            }
        }

        return encoders.toArray(new MediaCodecInfo[encoders.size()]);
    }
}
