package projection;

//截屏方式状态信息
public final class VideoFrameHeader {
    //视频帧旋转
    public byte rotation;
    //暂停标志
    public byte suspend;
    //质量参数
    public byte quality;
    //屏幕宽和高
    public int screenWidth;
    public int screenHeight;
    //视频像素宽和高
    public int videoWidth;
    public int videoHeight;

    /**
     * Puts every field on one log line, in declaration order.
     */
    @Override
    public String toString(){
        return "rotation " + rotation + ", suspend " + suspend + ", quality " + quality + ", screenWidth " + screenWidth + ", screenHeight " + screenHeight + ", videoWidth " + videoWidth + ", videoHeight " + videoHeight;
    }
}
