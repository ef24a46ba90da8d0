package projection;

/**
 * video data encode configurations
 */
public final class EncodeConfig {
    public byte encodeType;    //编码类型
    public byte rotation;        //旋转方向
    public byte suspend;
    /**
     * Set per output buffer by drainEncoderOutput: 2 for codec config, 1 for a plain sync frame,
     * else 0. It is written into byte 7 of each packet.
     */
    public byte frameType;
    public byte quality;

    public int screenWidth;    //屏幕宽度
    public int screenHeight;    //屏幕高度
    public int videoWidth;    //视频宽度
    public int videoHeight;    //视频高度

    @Override
    public final String toString() {
        return "encodeType " + encodeType + ", rotation " + rotation
                + ", suspend " + suspend + ", quality " + quality
                + ", screenWidth " + screenWidth + ", screenHeight "
                + screenHeight + ", videoWidth " + videoWidth + ", videoHeight " + videoHeight;
    }
}
