package app.callbacks;

import android.animation.Animator;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.l0_2;
import androidx.appcompat.widget.c1_2;
import androidx.appcompat.widget.q3_2;
import androidx.appcompat.widget.t0_2;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProxyBillingActivityV2;
import com.google.android.gms.internal.play_billing.w_2;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.internal.j0_2;

import coding.GaloisField;
import coding.ReedSolomonException;

import java.util.concurrent.ExecutorService;

import l2.q_2;

import p0.n1;
import p0.r1_2;

/**
 * Kept out of the build: the library roles that were merged into CallbackHost, moved out
 * unchanged (ExtendedFloatingActionButton sizes, CoordinatorLayout, AppBarLayout and BottomAppBar
 * insets, profile-installer results, a search view's font, a factory, RecyclerView item removal,
 * the Play Billing activity result, Reed-Solomon decode, and close() with its ExecutorService
 * branch). Nothing in the program makes a CallbackHost with these targets, and they name library
 * interfaces and members that are not on the class path under these names.
 */
public class LibraryCallbackHost extends CallbackHost implements c1_2, t0_2, p0.o_2, androidx.activity.result.a_2, com.google.android.material.internal.i0_2, s5.a_2, i1.e, junit.framework.b_2, f3.a_2, m0.b_2, m5.h_2, p0.f_2 {

    public LibraryCallbackHost(Object target, int kind) {
        super(target, kind);
    }

    public int o() {
        return ((ExtendedFloatingActionButton) target).getCollapsedSize();
    }

    public int f() {
        return ((ExtendedFloatingActionButton) target).getCollapsedPadding();
    }

    public int d() {
        return ((ExtendedFloatingActionButton) target).getCollapsedSize();
    }

    public int i() {
        return ((ExtendedFloatingActionButton) target).getCollapsedPadding();
    }

    public p0.r1_2 b(View view, final p0.r1_2 insets) {
        switch (this.kind) {
            case 10: {
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) target;
                final n1 windowInsets = insets.a;
                // Equal insets return early, so repeated dispatches of the same insets cause no
                // relayout.
                if (!java.util.Objects.equals(coordinatorLayout.u, insets)) {
                    coordinatorLayout.u = insets;
                    boolean z = insets.d() > 0;
                    coordinatorLayout.v = z;
                    coordinatorLayout.setWillNotDraw(!z && coordinatorLayout.getBackground() == null);
                    if (!windowInsets.n()) {
                        final int childCount = coordinatorLayout.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            final View childAt = coordinatorLayout.getChildAt(i);
                            if (childAt.getFitsSystemWindows() && ((androidx.coordinatorlayout.widget.c_2) childAt.getLayoutParams()).a != null && windowInsets.n()) {
                                break;
                            }
                        }
                    }
                    coordinatorLayout.requestLayout();
                }
                return insets;
            }
            default: {
                AppBarLayout appBarLayout = (AppBarLayout) target;
                // Insets are stored only while the bar fits system windows; otherwise null is
                // stored. Toggling that flag therefore also triggers a relayout.
                p0.r1_2 r1 = appBarLayout.getFitsSystemWindows() ? insets : null;
                if (!java.util.Objects.equals(appBarLayout.n, r1)) {
                    appBarLayout.n = r1;
                    appBarLayout.setWillNotDraw(!(appBarLayout.C != null && appBarLayout.getTopInset() > 0));
                    appBarLayout.requestLayout();
                }
                return insets;
            }
        }
    }

    public r1_2 h(View view, r1_2 insets, j0_2 padding) {
        BottomAppBar bottomAppBar = (BottomAppBar) target;
        // t0 is refreshed here but does not set changed. Only the values gated by o0 and p0_3 can
        // trigger the update below.
        if (bottomAppBar.n0) {
            bottomAppBar.t0 = insets.a();
        }
        boolean changed = false;
        if (bottomAppBar.o0) {
            if (bottomAppBar.v0 != insets.b()) {
                changed = true;
            }
            bottomAppBar.v0 = insets.b();
        }
        if (bottomAppBar.p0_3) {
            if (bottomAppBar.u0 != insets.c()) {
                changed = true;
            }
            bottomAppBar.u0 = insets.c();
        }
        if (!changed) {
            return insets;
        }
        // Both animators are cancelled before G() and F() run.
        Animator e0 = bottomAppBar.e0;
        if (e0 != null) {
            e0.cancel();
        }
        Animator d0 = bottomAppBar.d0;
        if (d0 != null) {
            d0.cancel();
        }
        bottomAppBar.G();
        bottomAppBar.F();
        return insets;
    }

    public void m(int i, Object o) {
        String str = "";
        switch (i) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // For codes 6, 7 and 8, o is cast to Throwable, so it must be a Throwable or null. Code 9
        // and unknown codes log an empty message.
        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", str, (Throwable) o);
        } else {
            Log.d("ProfileInstaller", str);
        }
        ((androidx.profileinstaller.ProfileInstallReceiver) target).setResultCode(i);
    }

    public void s(Typeface typeface) {
        final com.google.android.material.internal.c_2 searchViewWrapper = (com.google.android.material.internal.c_2) target;
        if (searchViewWrapper.m(typeface)) {
            searchViewWrapper.i(false);
        }
    }

    public Object create() {
        return new q_2((o2.e) ((q3_2) target).b, (o2.e) ((q3_2) target).c, (o2.e) ((q3_2) target).d, (o2.e) ((q3_2) target).e, (l2.m_2) ((q3_2) target).f, (l2.m_2) ((q3_2) target).a, (l0_2) ((q3_2) target).g);
    }

    public void removeItemAt(int position) {
        RecyclerView recyclerView = (RecyclerView) target;
        View o = recyclerView.getChildAt(position);
        if (o != null) {
            recyclerView.o(o);
            o.clearAnimation();
        }
        // removeViewAt runs whether or not a child was found at position.
        recyclerView.removeViewAt(position);
    }

    public void g(Object result) {
        ProxyBillingActivityV2 _billActivity = (ProxyBillingActivityV2) target;
        Intent intent = ((ActivityResult) result).i;
        int r = w_2.e(intent, "ProxyBillingActivityV2").a;
        if (_billActivity.E != null)
            _billActivity.E.send(r, intent == null ? null : intent.getExtras());
        // -1 is Activity.RESULT_OK. Anything else, or a nonzero billing response, is logged. The
        // activity finishes in every case.
        if (((ActivityResult) result).h != -1 || r != 0) {
            w_2.h("ProxyBillingActivityV2", "Alternative billing only dialog finished with resultCode " + ((ActivityResult) result).h + " and billing's responseCode: " + r);
        }
        _billActivity.finish();
    }

    // Reed-Solomon error correction of received in place, using twoS check symbols.
    public void decode(int[] received, int twoS) throws ReedSolomonException {
        GaloisField field = (GaloisField) target;
        // An empty array is rejected before any coefficient is read.
        if (received.length == 0) {
            throw new IllegalArgumentException();
        }
        int[] coefficients = received;
        int i = 0;
        int length = coefficients.length;
        // Leading zeros are stripped before the syndromes are computed. An all-zero word becomes
        // {0}, every syndrome is then zero, and the method returns with received unchanged.
        if (length > 1 && coefficients[0] == 0) {
            for (i = 1; i < length && coefficients[i] == 0; i++) {
            }
            if (i == length) {
                coefficients = new int[]{0};
            } else {
                coefficients = new int[length - i];
                System.arraycopy(received, i, coefficients, 0, coefficients.length);
            }
        }
        final int[] syndromeCoefficients = new int[twoS];
        boolean noError = true;
        // Each syndrome is the word evaluated at expTable[generatorBase + i], using Horner's rule
        // with coefficients[0] as the highest-degree term.
        for (i = 0; i < twoS; i++) {
            final int eval = field.expTable[field.generatorBase + i];
            int tmp = 0;
            // At 0 only the constant term survives. At 1 every power is 1, so the value is the XOR
            // sum of the coefficients, since field addition is XOR.
            if (eval == 0) {
                tmp = coefficients[coefficients.length - 1];
            } else if (eval == 1) {
                for (int coefficient : coefficients) {
                    tmp ^= coefficient;
                }
            } else {
                tmp = coefficients[0];
                for (int k = 1; k < coefficients.length; k++) {
                    tmp = field.multiply(eval, tmp) ^ coefficients[k];
                }
            }
            // Syndromes are stored in reverse, so the last one computed ends up at index 0.
            syndromeCoefficients[twoS - 1 - i] = tmp;
            if (tmp != 0) {
                noError = false;
            }
        }
        // If all syndromes are zero there is nothing to correct.
        if (noError) {
            return;
        }
        final junit.framework.e syndrome = new junit.framework.e(field, syndromeCoefficients);


        //region Euclidean algo
        junit.framework.e zero = field.zero;
        if (twoS < 0)
            throw new IllegalArgumentException();
        // Seed polynomial for the Euclidean loop: a 1 followed by twoS zeros. With twoS = 4 this
        // is {1,0,0,0,0}.
        int[] aCoefficients = new int[twoS + 1];
        aCoefficients[0] = 1;
        junit.framework.e rLast = syndrome;
        junit.framework.e r = new junit.framework.e(field, aCoefficients);
        // The operands are swapped if needed so that rLast starts as the larger operand.
        if (r.x() >= rLast.x()) {
            junit.framework.e temp = r;
            r = rLast;
            rLast = temp;
        }
        junit.framework.e sigma = field.one;
        junit.framework.e sigmaLast = zero;
        // twoS / 2 is integer division; twoS = 10 gives a bound of 5.
        while (r.x() >= (twoS / 2)) {
            if (r.F()) {
                throw new ReedSolomonException("r_{i-1} was zero");
            }
            int dltInverse = field.inverse(r.w(r.x()));
            junit.framework.e q = zero;
            junit.framework.e product;
            for (; rLast.x() >= r.x() && !rLast.F(); rLast = rLast.h(product)) {
                int degreeDiff = rLast.x() - r.x();
                int scale = field.multiply(rLast.w(rLast.x()), dltInverse);
                if (degreeDiff < 0)
                    throw new IllegalArgumentException();
                junit.framework.e monomial;
                if (scale == 0) {
                    monomial = zero;
                } else {
                    int[] monomialCoefficients = new int[degreeDiff + 1];
                    monomialCoefficients[0] = scale;
                    monomial = new junit.framework.e(field, monomialCoefficients);
                }
                q = q.h(monomial);
                int[] rCoefficients = (int[]) r.j;
                GaloisField rField = (GaloisField) r.i;
                if (degreeDiff < 0)
                    throw new IllegalArgumentException();
                if (scale == 0) {
                    product = rField.zero;
                } else {
                    int numCoefficients = rCoefficients.length;
                    int[] shifted = new int[numCoefficients + degreeDiff];
                    for (int k = 0; k < numCoefficients; k++) {
                        shifted[k] = rField.multiply(rCoefficients[k], scale);
                    }
                    product = new junit.framework.e(rField, shifted);
                }
            }
            GaloisField qField = (GaloisField) q.i;
            // Both polynomials must share one GaloisField instance, or the product below would be
            // meaningless.
            if (!qField.equals((GaloisField) sigma.i)) {
                throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
            }
            junit.framework.e qTimesSigma;
            if (!q.F() && !sigma.F()) {
                int[] aCoefficients2 = (int[]) q.j;
                int aLength = aCoefficients2.length;
                int[] bCoefficients = (int[]) sigma.j;
                int bLength = bCoefficients.length;
                // The product of polynomials with 3 and 2 coefficients has 3 + 2 - 1 = 4
                // coefficients. Cross terms are summed with XOR.
                int[] coefficientProduct = new int[aLength + bLength - 1];
                for (int k = 0; k < aLength; k++) {
                    int aCoeff = aCoefficients2[k];
                    for (int m = 0; m < bLength; m++) {
                        coefficientProduct[k + m] ^= qField.multiply(aCoeff, bCoefficients[m]);
                    }
                }
                qTimesSigma = new junit.framework.e(qField, coefficientProduct);
            } else {
                qTimesSigma = qField.zero;
            }
            junit.framework.e nextSigma = qTimesSigma.h(sigmaLast);
            // The remainder must shrink on every pass, otherwise the loop could run forever.
            if (rLast.x() >= r.x()) {
                throw new IllegalStateException("Division algorithm failed to reduce polynomial?");
            }
            junit.framework.e temp = rLast;
            rLast = r;
            r = temp;
            sigmaLast = sigma;
            sigma = nextSigma;
        }
        //endregion

        int sigmaTildeAtZero = sigma.w(0);
        // A zero here leaves no inverse to scale by, so the word cannot be corrected.
        if (sigmaTildeAtZero == 0) {
            throw new ReedSolomonException("sigmaTilde(0) was zero");
        }

        int inverse = field.inverse(sigmaTildeAtZero);
        junit.framework.e[] sigmaAndOmega = {sigma.G(inverse), r.G(inverse)};
        junit.framework.e _errorLocator = sigmaAndOmega[0];
        junit.framework.e _errorEvalutor = sigmaAndOmega[1];

        // Find roots
        int numErrors = _errorLocator.x();
        final int[] errorLocations;
        // With one error the root is read directly from a coefficient, so no search is needed.
        switch (numErrors) {
            case 1:
                errorLocations = new int[]{_errorLocator.w(1)};
                break;
            default:
                errorLocations = new int[numErrors];
                int _e = 0;
                // Every nonzero field element is tried as a root, and the inverse of each root is
                // stored as an error location. The search stops early once numErrors roots have
                // been found.
                for (i = 1; i < field.size && _e < numErrors; i++) {
                    if (_errorLocator.s(i) == 0) {
                        errorLocations[_e] = field.inverse(i);
                        _e++;
                    }
                }
                // Fewer roots than the locator's degree means the errors exceed what twoS check
                // symbols can correct.
                if (_e != numErrors) {
                    throw new ReedSolomonException("Error locator degree does not match number of roots");
                }
                break;
        }

        final int $errorLocatorDegree = errorLocations.length;
        final int[] errorCount = new int[$errorLocatorDegree];
        // Computes the error value at each location from the evaluator and the product of the
        // other locations' terms.
        for (i = 0; i < $errorLocatorDegree; i++) {
            int location = errorLocations[i];
            int xiInverse = field.inverse(location);
            int denominator = 1;
            for (int j = 0; j < $errorLocatorDegree; j++) {
                if (i != j) {

                    int numerator = field.multiply(errorLocations[j], xiInverse);
                    // This is 1 + numerator in a field of characteristic 2, which flips bit 0. For
                    // example 6 becomes 7 and 7 becomes 6.
                    int term = ((numerator & 1) == 0) ? (numerator | 1) : (numerator & ~1);
                    denominator = field.multiply(denominator, term);
                }
            }
            errorCount[i] = field.multiply(_errorEvalutor.s(xiInverse), field.inverse(denominator));
            // A nonzero generatorBase needs one extra factor of xiInverse.
            if (field.generatorBase != 0) {
                errorCount[i] = field.multiply(errorCount[i], xiInverse);
            }
        }
        for (i = 0; i < errorLocations.length; i++) {
            // Zero has no logarithm, so a zero location cannot be mapped to an index.
            if (errorLocations[i] == 0) {
                throw new IllegalArgumentException();
            }
            // Indexes count from the end of the original received array, not the stripped copy.
            // With length 26 and a log of 3, the index is 22.
            int position = received.length - 1 - field.logTable[errorLocations[i]];
            if (position < 0) {
                throw new ReedSolomonException("Bad error location");
            }
            // Correcting a symbol means XORing the error value into it in place.
            received[position] = received[position] ^ errorCount[i];
        }
    }

    public void close() {
        ContentProviderClient cpc = (ContentProviderClient) this.target;
        // acquireUnstableContentProviderClient returns null when no provider matches the URI, and
        // that case is skipped.
        if (cpc != null) {
            if (cpc instanceof AutoCloseable) {
                cpc.close();
            } else if (cpc instanceof ExecutorService) {
                com.google.android.material.timepicker.a_2.t((ExecutorService) cpc);
            } else {
                cpc.release();
            }
        }
    }

    public android.view.ViewGroup.LayoutParams q() {
        ExtendedFloatingActionButton _fab = (ExtendedFloatingActionButton) this.target;
        // Builds square layout params, both sides equal to the collapsed size.
        return new android.view.ViewGroup.LayoutParams(_fab.getCollapsedSize(), _fab.getCollapsedSize());
    }
}
