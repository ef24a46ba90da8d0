package app.camera.util;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.internal.play_billing.o1;

/**
 * Kept out of the build: the library members that were merged into CompatUtils, moved out
 * unchanged (the activity-result contract members, Play Billing's byte-string escaping, and the
 * coroutine context combiner). Nothing in the program subclasses or calls them, and they name
 * classes that are missing or not served (render, contract, coroutines, play_billing's o1).
 * Subclasses supply the intent, the result decoding and the transform.
 */
public abstract class LibraryCompatUtils extends CompatUtils {

    public abstract Intent createIntent(Context ctx, Object target);

    public abstract Object decodeResult(int resultCode, Intent data);

    public abstract void applyTransform(render.RenderTarget outInfo, float alpha, float slideDistance);

    /**
     * The default gives no immediate result, so this returns null unless a subclass overrides it.
     */
    public contract.ImmediateResult resolveHandler(Context ctx, Object eventData) {
        return null;
    }

    /** C-style escaping of a byte string; non-printable bytes become three-digit octal escapes. */
    public static String escapeBytes(o1 bytes) {
        // Capacity starts at the input length, and escapes only grow it.
        StringBuilder builder = new StringBuilder(bytes.d());
        for (int i = 0; i < bytes.d(); i++) {
            byte b = bytes.b(i);
            switch (b) {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\'':
                    builder.append("\\'");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case 7:
                    builder.append("\\a");
                    break;
                case 8:
                    builder.append("\\b");
                    break;
                case 9:
                    builder.append("\\t");
                    break;
                case 10:
                    builder.append("\\n");
                    break;
                case 11:
                    builder.append("\\v");
                    break;
                case 12:
                    builder.append("\\f");
                    break;
                case 13:
                    builder.append("\\r");
                    break;
                default:
                    // Bytes are signed, so values 128 to 255 arrive negative. They take the octal
                    // escape, as do 127 and the control bytes not listed above.
                    if (b >= 32 && b <= 126) {
                        builder.append((char) b);
                        break;
                    }
                    builder.append('\\');
                    // Writes three octal digits from bits 7-6, 5-3 and 2-0. Example: 0xFF gives
                    // "\377" and 0x00 gives "\000".
                    builder.append((char) ((b >>> 6 & 3) + 48));
                    builder.append((char) ((b >>> 3 & 7) + 48));
                    builder.append((char) ((b & 7) + 48));
                    break;
            }
        }
        return builder.toString();
    }

    public static coroutines.ExecutionContext combineContexts(coroutines.ExecutionContext parent, coroutines.ExecutionContext ctx) {
        checks.NullChecks.checkParameter(ctx, "context");
        // An empty ctx returns parent itself and skips the fold.
        return ctx == coroutines.EmptyExecutionContext.INSTANCE ? parent : (coroutines.ExecutionContext) ctx.fold(parent, coroutines.ContextCombiner.INSTANCE);
    }
}
