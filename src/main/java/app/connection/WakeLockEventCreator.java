/*
 * Rebuilds a WakeLockEvent from a Parcel written as a sequence of tagged fields. validateHeader
 * yields the end position, and the loop reads one header int per field. It dispatches on that
 * header's field id to the matching typed reader and skips ids it does not handle, such as 3, 7
 * and 9. Fields that never appear keep their defaults of 0, false or null, and ensureAtEnd then
 * checks the parcel ends at the expected position.
 */
package app.connection;

import android.os.Parcel;
import android.os.Parcelable;

import app.fontcompat.ParcelReader;

import com.google.android.gms.common.stats.WakeLockEvent;

import java.util.ArrayList;

public final class WakeLockEventCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = ParcelReader.validateHeader(parcel);
    String stringField4 = null;
    ArrayList listField6 = null;
    String stringField12 = null;
    String stringField10 = null;
    String stringField13 = null;
    String stringField17 = null;
    long longField2 = 0;
    long longField16 = 0;
    long longField8 = 0;
    float floatField15 = 0.0f;
    int intField5 = 0;
    int intField14 = 0;
    int intField11 = 0;
    int intField1 = 0;
    boolean booleanField18 = false;
    while (parcel.dataPosition() < end) {
      int readInt = parcel.readInt();
      // The char cast keeps only the low 16 bits as the field id, so header 0x00040005 selects
      // case 5; each reader still receives the whole header int.
      switch ((char) readInt) {
        case 1:
          intField1 = ParcelReader.readInt(parcel, readInt);
          break;
        case 2:
          longField2 = ParcelReader.readLong(parcel, readInt);
          break;
        case 4:
          stringField4 = ParcelReader.readString(parcel, readInt);
          break;
        case 5:
          intField5 = ParcelReader.readInt(parcel, readInt);
          break;
        case 6:
          listField6 = ParcelReader.readStringList(parcel, readInt);
          break;
        case 8:
          longField8 = ParcelReader.readLong(parcel, readInt);
          break;
        case 10:
          stringField10 = ParcelReader.readString(parcel, readInt);
          break;
        case 11:
          intField11 = ParcelReader.readInt(parcel, readInt);
          break;
        case 12:
          stringField12 = ParcelReader.readString(parcel, readInt);
          break;
        case 13:
          stringField13 = ParcelReader.readString(parcel, readInt);
          break;
        case 14:
          intField14 = ParcelReader.readInt(parcel, readInt);
          break;
        case 15:
          floatField15 = ParcelReader.readFloat(parcel, readInt);
          break;
        case 16:
          longField16 = ParcelReader.readLong(parcel, readInt);
          break;
        case 17:
          stringField17 = ParcelReader.readString(parcel, readInt);
          break;
        case 18:
          booleanField18 = ParcelReader.readBoolean(parcel, readInt);
          break;
        default:
          ParcelReader.skipField(parcel, readInt);
          break;
      }
    }
    ParcelReader.ensureAtEnd(parcel, end);
    // The constructor order differs from the field ids: field 11 comes third, ahead of fields 4
    // and 5, and field 10 follows field 14. Reordering these arguments would silently swap values
    // of the same type.
    return new WakeLockEvent(
        intField1,
        longField2,
        intField11,
        stringField4,
        intField5,
        listField6,
        stringField12,
        longField8,
        intField14,
        stringField10,
        stringField13,
        floatField15,
        longField16,
        stringField17,
        booleanField18);
  }

  @Override
  public final Object[] newArray(int i) {
    // Returns a typed array, so array reads yield a WakeLockEvent[] of the requested length.
    return new WakeLockEvent[i];
  }
}
