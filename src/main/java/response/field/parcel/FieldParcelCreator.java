package response.field.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.converter.zaa;
import com.google.android.gms.common.server.response.FastJsonResponse;

import fontcompat.AssertionException;

public final class FieldParcelCreator implements android.os.Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = AssertionException.readHeader(parcel);
    int id = 0;
    int type = 0;
    boolean isPrimitive = false;
    int typeOut = 0;
    boolean isOutPrimitive = false;
    String outputFieldName = null;
    int safeParcelFieldId = 0;
    String concreteTypeName = null;
    zaa converterWrapper = null;
    while (parcel.dataPosition() < end) {
      int header = parcel.readInt();
      switch ((char) header) {
        case '\u0001':
          id = AssertionException.readInt(parcel, header);
          break;
        case '\u0002':
          type = AssertionException.readInt(parcel, header);
          break;
        case '\u0003':
          isPrimitive = AssertionException.readBoolean(parcel, header);
          break;
        case '\u0004':
          typeOut = AssertionException.readInt(parcel, header);
          break;
        case '\u0005':
          isOutPrimitive = AssertionException.readBoolean(parcel, header);
          break;
        case '\u0006':
          outputFieldName = AssertionException.readString(parcel, header);
          break;
        case '\u0007':
          safeParcelFieldId = AssertionException.readInt(parcel, header);
          break;
        case '\b':
          concreteTypeName = AssertionException.readString(parcel, header);
          break;
        case '\t':
          converterWrapper = (zaa) AssertionException.readParcelable(parcel, header, zaa.CREATOR);
          break;
        default:
          AssertionException.skipUnknownField(parcel, header);
          break;
      }
    }
    AssertionException.finishHeader(parcel, end);
    return new FastJsonResponse.Field<>(id, type, isPrimitive, typeOut, isOutPrimitive, outputFieldName, safeParcelFieldId, concreteTypeName, converterWrapper);
  }

  @Override
  public final Object[] newArray(int i) { return new FastJsonResponse.Field[i]; }
}
