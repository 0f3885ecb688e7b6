package android.databinding;

/**
 * Holds the instance binding adapters of an app. Every binding adapter in this app is static, so
 * the component has no methods and bindings are created with a null component.
 */
public interface DataBindingComponent {
}
