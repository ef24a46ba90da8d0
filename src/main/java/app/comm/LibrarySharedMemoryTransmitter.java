package app.comm;

import app.base.SlotStyle;
import app.data.ActionCode;
import app.data.DataHolder;
import app.data.DefaultSlotStyle;
import app.data.FixedSlotValue;
import app.data.SlotValue;

/**
 * Kept out of the build: the members of a library state holder that were merged into
 * SharedMemoryTransmitter (its no-arg constructor, toDataHolder and resetFloats), moved out
 * unchanged with the fields they fill. Nothing in the program calls them, and the slot classes
 * they name (app.base.SlotStyle, app.data.*) are missing.
 */
public final class LibrarySharedMemoryTransmitter {

    public Object control1File;
    public Object control2File;
    public Object data1File;
    public Object data2File;
    public Object control1Channel;
    public Object control2Channel;
    public Object data1Channel;
    public Object data2Channel;
    public Object control1Buffer;
    public Object control2Buffer;
    public Object data1Buffer;
    public Object data2Buffer;

    public LibrarySharedMemoryTransmitter() {
        this.control1File = new DefaultSlotStyle();
        this.control2File = new DefaultSlotStyle();
        this.data1File = new DefaultSlotStyle();
        this.data2File = new DefaultSlotStyle();
        this.control1Channel = new FixedSlotValue(0.0f);
        this.control2Channel = new FixedSlotValue(0.0f);
        this.data1Channel = new FixedSlotValue(0.0f);
        this.data2Channel = new FixedSlotValue(0.0f);
        this.control1Buffer = new ActionCode(0);
        this.control2Buffer = new ActionCode(0);
        this.data1Buffer = new ActionCode(0);
        this.data2Buffer = new ActionCode(0);
    }

    public DataHolder toDataHolder() {
        DataHolder holder = new DataHolder(0);
        holder.style1 = (SlotStyle) this.control1File;
        holder.style2 = (SlotStyle) this.control2File;
        holder.style3 = (SlotStyle) this.data1File;
        holder.style4 = (SlotStyle) this.data2File;
        holder.value1 = (SlotValue) this.control1Channel;
        holder.value2 = (SlotValue) this.control2Channel;
        holder.value3 = (SlotValue) this.data1Channel;
        holder.value4 = (SlotValue) this.data2Channel;
        holder.code1 = (ActionCode) this.control1Buffer;
        holder.code2 = (ActionCode) this.control2Buffer;
        holder.code3 = (ActionCode) this.data1Buffer;
        holder.code4 = (ActionCode) this.data2Buffer;
        return holder;
    }

    public void resetFloats(float initialValue) {
        this.control1Channel = new FixedSlotValue(initialValue);
        this.control2Channel = new FixedSlotValue(initialValue);
        this.data1Channel = new FixedSlotValue(initialValue);
        this.data2Channel = new FixedSlotValue(initialValue);
    }
}
