package reveal;

import android.animation.TypeEvaluator;

import com.google.android.gms.internal.play_billing.v1_2;

public final class RevealInfoEvaluator implements TypeEvaluator {
    public static final RevealInfoEvaluator EVALUATOR = new RevealInfoEvaluator();

    public final RevealInfo info = new RevealInfo();

    @Override
    public final Object evaluate(float progress, Object from, Object to) {
        RevealInfo fromInfo = (RevealInfo) from;
        RevealInfo toInfo = (RevealInfo) to;
        float centerX = v1_2.w(fromInfo.centerX, toInfo.centerX, progress);
        float centerY = v1_2.w(fromInfo.centerY, toInfo.centerY, progress);
        float radius = v1_2.w(fromInfo.radius, toInfo.radius, progress);
        RevealInfo result = info;
        result.centerX = centerX;
        result.centerY = centerY;
        result.radius = radius;
        return result;
    }
}
