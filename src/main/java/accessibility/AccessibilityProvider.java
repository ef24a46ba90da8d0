package accessibility;

/**
 * A billing query builder: kind 10 builds the product-details query (payload = product list),
 * kind 11 the purchases query (payload = product type "inapp").
 */
public class AccessibilityProvider {
    public final int kind;
    public Object payload;

    public AccessibilityProvider(int kind, boolean unused) {
        this.kind = kind;
    }

    public Object build() {
        if (payload == null) {
            throw new IllegalArgumentException(kind == 11 ? "Product type must be set" : "Product list must be set");
        }
        return payload;
    }
}
